/*
 * Tests HelpActivity against the stub server. The help text is fetched, put into the page template
 * that is loaded into the WebView, and stored in the cache file of the HELP endpoint. A later
 * start is served from that cache with no network; a cache that cannot be deserialized is fetched
 * again and replaced; an invalid answer with no cache shows the backend warning.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.api.ApiManager;
import com.solnolia.droid.api.HelpData;
import com.solnolia.droid.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpActivityTest extends ScreenTest {

    private HelpActivity start() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String loaded(HelpActivity activity) {
        // Returns the HTML from the last loadDataWithBaseURL call on the WebView, the call the
        // activity uses to fill the page.
        return shadowOf((WebView) activity.findViewById(R.id.help_web)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void loadsHelpFromServerIntoTemplateThenFromCacheOffline() {
        String html = loaded(start());
        assertTrue(html.contains("<body class=\"api_help\">"));
        assertTrue(html.contains("<h2>Importing books</h2>"));
        // A '#' in the page is kept, as is all that follows it.
        assertTrue(html.contains("See <a href=\"#notes\">Notes</a>.</p><h2 id=\"notes\">Notes</h2>"));

        // Within 7 days a second start is served from the cache file, without the network.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the second start can only succeed from the cache file, and it
        // must give the same page.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(html, loaded(start()));
    }

    @Test
    public void corruptCacheIsFetchedAgainAndReplaced() throws Exception {
        // Plain text written over the cache file is not a serialized object, so reading it as the
        // cache fails.
        FileUtils.writeText("not a cache", ApiManager.Endpoint.HELP.cacheFile());
        assertTrue(loaded(start()).contains("<h2>Importing books</h2>"));
        // After the new fetch, the file deserializes to HelpData again.
        assertTrue(FileUtils.deserializeFromFile(ApiManager.Endpoint.HELP.cacheFile()) instanceof HelpData);
    }

    @Test
    public void invalidAnswerWithoutCacheShowsBackendWarning() {
        // A new test starts with no cache file, so after the invalid answer there is nothing to
        // fall back on.
        server.invalidJson = true;
        TextView warning = start().findViewById(R.id.help_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_backend), warning.getText().toString());
    }
}
