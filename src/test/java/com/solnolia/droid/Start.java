/*
 * Runs one end-to-end start of the app and prints it: the stub API server is started, the launcher
 * activity is resolved from the manifest, LibraryActivity is set up with that intent, and the main
 * looper is advanced one second. It then prints the visible texts of the window, draws the window
 * into a bitmap saved as a PNG, and names the first screen the activity started. The server is
 * stopped only after all of this.
 */
package com.solnolia.droid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnolia.droid.activity.LibraryActivity;
import com.solnolia.droid.stubs.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README): Robolectric stands in for the device and the server stand-in for the app's
 * servers. Robolectric builds the Application from the manifest, which decides on install, update
 * or launch; the launcher activity is started the way the device does; this prints the texts its
 * window shows and the screen it opens next, and saves the window as target/start.png. Not run by
 * the plain test command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer();
        server.start();
        // The log under the tag Yomu already holds what the Application wrote at start, because
        // Robolectric creates the Application before the test body runs.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Yomu"))
            System.out.println(item.msg);

        // The package manager looks up the launcher activity the manifest declares; that name is
        // only printed, and LibraryActivity is built below whatever it says.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(YomuApp.getAppContext().getPackageName());
        String launcher = YomuApp.getAppContext().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        System.out.println("Launcher: " + launcher);
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, launch).setup().get();
        // Idling the paused main looper for a second runs posted and delayed work due within that
        // time, so the window and any next screen are settled before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View window = activity.getWindow().getDecorView();
        print(window);
        // The bitmap is sized to the laid-out decor view; native graphics mode makes draw produce
        // real pixels. The target directory must exist, or the FileOutputStream throws.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This takes the first intent the activity started, or null if it started none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Opens: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
        server.stop();
    }

    /**
     * Depth-first walk that prints every shown, non-empty TextView in child order; isShown also
     * excludes views inside a hidden ancestor.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
