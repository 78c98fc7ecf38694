package com.solnolia.droid.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solnolia.droid.AppTest;
import com.solnolia.droid.stubs.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Base of the screen tests that reach the server stand-in; AsyncTasks run at once on the test's thread. */
public abstract class ScreenTest extends AppTest {
    protected final ApiServer server = new ApiServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs what the main looper holds (e.g. onPostExecute). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the local broadcasts of the given action. */
    static List<Intent> receive(String action) {
        final List<Intent> received = new ArrayList<>();
        // Register before the action under test, because only later broadcasts land in the list.
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so read the list
        // after idle().
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }
}
