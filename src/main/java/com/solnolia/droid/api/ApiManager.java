/*
 * Keeps three JSON endpoints (links, release notes, help) cached as serialized ApiData files under
 * files/API, and refreshes them in the background. refresh first hands any cached copy to the
 * callback and then starts a FetchTask if there is no cache or it is too old. On the main thread,
 * FetchTask parses the JSON into the matching ApiData subclass, persists it, and reports it only
 * if it is newer than what was cached. At most one FetchTask is tracked at a time; a new fetch
 * cancels the previous one.
 */
package com.solnolia.droid.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.NetworkUtils;
import com.solnolia.droid.util.Logger.AppLog;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class ApiManager
{
    /**
     * Holds the most recent fetch; refresh replaces it only after cancelling the one before.
     */
    private FetchTask fetchTask;


    public final void refresh(Endpoint ep, Callback callback)
        throws ApiException
    {
        ApiData cached = null;

        // Send cached content back as soon as possible.
        if (ep.cacheFile().exists())
        {
            cached = restoreData(ep);
            if (cached != null)
                callback.onResult(cached, true);
        }

        // Make the download decision based on api type and freshness.
        boolean fetch = cached == null;
        Date now = new Date();
        if (cached != null)
        {
            // Age is measured from when the cached object was built at fetch time. For example, a
            // RELEASE cache 30 hours old is 108,000,000 ms, which exceeds the 86,400,000 ms
            // one-day cutoff, so it is fetched again. Seven days is 604,800,000 ms, which still
            // fits the int arithmetic.
            long timePast = now.getTime() - cached.getCreated().getTime();
            long cutoff = -1;
            switch (ep)
            {
                case LINKS:
                    cutoff = 7 * 24 * 60 * 60 * 1000;  // 7 days
                    break;
                case RELEASE:
                    cutoff = 24 * 60 * 60 * 1000;      // 1 day
                    break;
                case HELP:
                    cutoff = 7 * 24 * 60 * 60 * 1000;  // 7 days
                    break;
            }

            // Every endpoint sets a cutoff above, so the -1 default is never compared here.
            if (timePast > cutoff)
                fetch = true;
        }

        if (fetch)
        {
            // Cancelling first keeps the earlier task from calling back after the new one has
            // started.
            cancel();
            fetchTask = new FetchTask(callback);
            fetchTask.execute(ep);
        }
    }


    /**
     * Only a task that has not finished is cancelled, with interruption allowed. Calling this with
     * no task is a no-op.
     */
    public final void cancel()
    {
        if (fetchTask != null)
        {
            AsyncTask.Status status = fetchTask.getStatus();
            if (status != AsyncTask.Status.FINISHED)
                fetchTask.cancel(true);
        }
    }


    /**
     * Fills the two placeholders in the bundled api.html template. If the asset cannot be read,
     * readAssetString gives "" and so does this method.
     */
    public static String applyTemplate(String template, String content)
    {
        String html = YomuApp.readAssetString("templates/api.html");
        html = html.replace("$API_TEMPLATE$", template);
        html = html.replace("$API_CONTENT$", content);
        return html;
    }


    /**
     * Downloads a path relative to the ebooks host into a new temp import file. A false result or
     * any exception is logged and turned into an ApiException naming the url; the returned file
     * belongs to the caller.
     */
    public static File download(String url) throws ApiException
    {
        try
        {
            File f = ImportCache.createTempImportFile();
            if (!NetworkUtils.downloadToFile(NetworkUtils.buildUrl(
                    "http://ebooks.bookapp.example", url), f))
                throw new Exception("Download failed.");

            return f;
        }
        catch (Exception ex)
        {
            AppLog.logError("YomuAPI", "download", ex);
            throw new ApiException(String.format(Locale.US, "Could not download %s.", url));
        }
    }


    /**
     * Although it declares ApiException, every failure is caught here and null is returned.
     */
    static ApiData restoreData(Endpoint endpoint) throws ApiException
    {
        try
        {
            return (ApiData) FileUtils.deserializeFromFile(endpoint.cacheFile());
        }
        catch (Exception ex)
        {
            AppLog.logError("YomuAPI", "restore", ex);
            // An unreadable cache counts as none, so it is fetched again and replaced.
            return null;
        }
    }


    /**
     * Removes the whole API directory, so every endpoint must be fetched again. Errors are only
     * logged.
     */
    public static void clearCache()
    {
        try
        {
            Context context = YomuApp.getAppContext();
            File apiDir = new File(context.getFilesDir(), "API");

            if (apiDir.exists())
                FileUtils.deleteFile(apiDir);
        }
        catch (Exception ex)
        {
            AppLog.logError("API", "clear", ex);
        }
    }


    public enum Endpoint
    {
        LINKS, RELEASE, HELP;

        /**
         * Maps an endpoint to its cache file, for example RELEASE to API/release.dta. As a side
         * effect it creates the API directory if needed.
         */
        public final File cacheFile()
        {
            Context context = YomuApp.getAppContext();
            File apiDir = new File(context.getFilesDir(), "API");
            if (!apiDir.isDirectory())
                apiDir.mkdirs();

            String filename = name().toLowerCase(Locale.US) + ".dta";
            return new File(apiDir, filename);
        }
    }


    /**
     * onResult receives data and a success flag, and refresh passes true for cached data. onError
     * receives one of the Outcome codes and a user-facing message.
     */
    public abstract static class Callback
    {
        public abstract void onResult(ApiData data, boolean success);

        public abstract void onError(int outcome, String message);
    }


    /**
     * An inner task, so it can reach restoreData. Its background step fetches JSON, and AsyncTask
     * delivers onPostExecute on the main thread, which does the parsing, persisting and callbacks.
     */
    private final class FetchTask
        extends AsyncTask<Endpoint, Void, JSONObject>
    {
        private Callback callback;

        private Endpoint endpoint;


        public FetchTask(Callback callback)
        {
            this.callback = callback;
        }


        /**
         * Stores the endpoint in a field for onPostExecute to use. It returns null when the
         * network is unavailable or any step throws, and the parse step then treats that as
         * invalid data.
         */
        private JSONObject fetchJson(Endpoint... endpoints)
        {
            JSONObject json = null;

            try
            {
                endpoint = endpoints[0];

                if (NetworkUtils.isNetworkAvailable())
                {
                    String urlStr = null;
                    switch (endpoint)
                    {
                        case LINKS:
                            urlStr = "http://www.bookapp.example/api/links/";
                            break;
                        case RELEASE:
                            urlStr = "http://www.bookapp.example/api/droid/droid-release/";
                            break;
                        case HELP:
                            urlStr = "http://www.bookapp.example/api/droid/droid-help/";
                            break;
                    }

                    Uri uri = Uri.parse(urlStr);
                    Uri.Builder builder = uri.buildUpon();
                    // The rel value sent here is the same one each ApiData subclass checks before
                    // it accepts a response.
                    builder.appendQueryParameter("rel", "tolstoy");
                    String url = builder.build().toString();
                    json = NetworkUtils.fetchJson(url);
                }
            }
            catch (Exception ex)
            {
                AppLog.logError("RequestTask", "background", ex);
            }

            return json;
        }


        @Override
        protected final JSONObject doInBackground(Endpoint... endpoints)
        {
            return fetchJson(endpoints);
        }


        @Override
        protected final void onPostExecute(JSONObject json)
        {
            try
            {
                // Reads the cache as it stood before this fetch, so its modified date can be
                // compared with the new data.
                ApiData cached = restoreData(endpoint);

                ApiData data = null;
                switch (endpoint)
                {
                    case LINKS:
                        // A null json leaves valid false, which leads to the onError branch below.
                        data = new LinksData(json);
                        break;
                    case RELEASE:
                        data = new ReleaseData(json);
                        break;
                    case HELP:
                        data = new HelpData(json);
                        break;
                }

                boolean valid = data.isValid();
                if (valid)
                {
                    try
                    {
                        // The new data is persisted before anyone is notified. If persisting
                        // fails, the exception is caught at the bottom and no callback runs.
                        FileUtils.serializeToFile(data, endpoint.cacheFile());
                    }
                    catch (Exception ex)
                    {
                        AppLog.logError("YomuAPI", "persist", ex);
                        throw new ApiException(String.format(Locale.US,
                                "Could not persist %s data.", endpoint));
                    }

                    // The callback fires only for new content. If the cached modified time is
                    // earlier than the fetched one, onResult runs; if they are equal, nothing is
                    // sent, because refresh already delivered the cached copy.
                    boolean diff = false;
                    if (cached == null)
                        diff = true;
                    else
                    {
                        long cachedModified = cached.getModified().getTime();
                        long fetchedModified = data.getModified().getTime();
                        if (cachedModified < fetchedModified)
                            diff = true;
                    }

                    if (diff)
                        callback.onResult(data, valid);
                }
                else
                {
                    // OK means the caller already has cached data from refresh, while FAILED means
                    // it has nothing to show.
                    int outcome = (cached == null) ? Outcome.FAILED : Outcome.OK;
                    String message = YomuApp.getStringById(R.string.message_backend);
                    callback.onError(outcome, message);
                }
            }
            catch (Exception ex)
            {
                // Parse exceptions thrown by the data constructors also end up here, so in those
                // cases the callback is never called.
                AppLog.logError("RequestTask", "post", ex);
            }
        }


        @Override
        protected final void onCancelled(JSONObject json)
        {
            super.onCancelled(json);
        }
    }


    // Outcome codes passed to Callback.onError.
    public static final class Outcome
    {
        public static final int OK = 1;
        public static final int FAILED = 2;

        /**
         * getCodes returns a clone, so callers cannot change this array.
         */
        private static final int[] codes = {OK, FAILED};


        protected Outcome()
        {
        }


        public static int[] getCodes()
        {
            return codes.clone();
        }
    }


    /**
     * Used for every parse, persist and download failure in this package.
     */
    public static final class ApiException
        extends Exception
    {
        public ApiException()
        {
            super();
        }


        public ApiException(String message)
        {
            super(message);
        }
    }
}
