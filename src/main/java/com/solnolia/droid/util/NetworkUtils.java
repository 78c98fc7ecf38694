/*
 * Performs blocking HTTP GET requests for file downloads and JSON documents, plus URL helpers and
 * a connectivity check, turning failures into NetworkException. downloadToFile parses a string and
 * hands off to downloadUrlToFile. Both request methods send the same User-Agent, accept only
 * status 200, and close the stream and disconnect in finally blocks. Android refuses network I/O
 * on the main thread, so callers need a background thread.
 */
package com.solnolia.droid.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.solnolia.droid.YomuApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public final class NetworkUtils {

    public static final class NetworkException extends Exception {
        public NetworkException() {
        }

        public NetworkException(String message) {
            super(message);
        }

    }

    /**
     * Only a malformed URL is reported with this message; every other failure comes from
     * downloadUrlToFile.
     */
    public static boolean downloadToFile(String urlString, File file) throws NetworkException {
        try {
            URL url = new URL(urlString);
            return downloadUrlToFile(url, file);
        } catch (MalformedURLException exception) {
            throw new NetworkException(String.format(Locale.US, "Could not download data from malformed url <%s>.", urlString));
        }
    }

    /**
     * Streams the response body into file, replacing its content. A NetworkException thrown inside
     * the try, such as for a bad status, is caught by the general handler and rethrown with the
     * generic download message.
     */
    public static boolean downloadUrlToFile(URL url, File file) throws NetworkException {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;

        try {
            if (url == null) {
                throw new NetworkException("Invalid download url.");
            }

            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("User-Agent", "Yomu/1.0");
            connection.setRequestMethod("GET");
            connection.connect();

            // Any status other than 200 is a failure, including 204 and any redirect the
            // connection did not follow by itself.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new NetworkException(String.format(Locale.US, "Invalid response for download request <%s>.", url.toString()));
            }

            if (connection.getInputStream() == null) {
                throw new NetworkException(String.format(Locale.US, "No content for download request <%s>.", url.toString()));
            }

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(file);

            byte data[] = new byte[1024];
            // total counts the bytes written, so the result can tell an empty body from a real
            // download.
            int count, total = 0;
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
                total += count;
            }

            // An empty 200 response returns false instead of throwing, and its empty file is
            // deleted.
            if (total == 0) file.delete();
            return total > 0;
        } catch (Exception exception) {
            // A failed download, cut short or refused, leaves no file behind.
            file.delete();
            throw new NetworkException(String.format(Locale.US,
                    "Could not download data from url <%s>.", url != null ? url.toString() : "null"));
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception exception) {
                // pass
            }

            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception exception) {
                // pass
            }

            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception exception) {
                // pass
            }
        }
    }

    /**
     * Reads the body line by line and parses it as one JSON object, decoding with the platform
     * default charset. Line breaks are dropped when the lines are joined, which does not change
     * the parse, because valid JSON cannot hold raw line breaks inside strings. A top-level array
     * or invalid text fails in the JSONObject constructor.
     */
    public static JSONObject fetchJson(String urlString) throws NetworkException {
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(urlString);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "Yomu/1.0");
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new NetworkException(String.format(Locale.US, "Invalid response for json request <%s>.", url.toString()));
            }

            if (urlConnection.getInputStream() == null) {
                throw new NetworkException(String.format(Locale.US, "No content for json request <%s>.", url.toString()));
            }

            StringBuilder stringBuilder = new StringBuilder();
            bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            String jsonSource = stringBuilder.toString();
            return new JSONObject(jsonSource);
        } catch (Exception exception) {
            throw new NetworkException(String.format(Locale.US, "Could not get json for request <%s>.", urlString));
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception exception) {
                // pass
            }

            try {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception exception) {
                // pass
            }
        }
    }

    /**
     * Works only for schemes that java.net.URL has a handler for, such as http, https and file; a
     * content URI fails and raises NetworkException.
     */
    public static URL uriToUrl(Uri uri) throws NetworkException {
        try {
            return new URL(uri.toString());
        } catch (Exception exception) {
            throw new NetworkException(String.format(Locale.US, "Could not create url from uri <%s>.", uri.toString()));
        }
    }

    /**
     * path replaces the base's path rather than being appended to it, while the scheme and host of
     * baseUrl are kept. A base ending in /api with path /v2/items gives the same host with
     * /v2/items.
     */
    public static String buildUrl(String baseUrl, String path) throws NetworkException {
        try {
            Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
            builder.path(path);
            return builder.build().toString();
        } catch (Exception exception) {
            throw new NetworkException(String.format(Locale.US, "Could not create url from base <%s> and path <%s>.",
                    baseUrl, path));
        }
    }

    /**
     * True only when an active network exists and reports itself both available and connected.
     * getActiveNetworkInfo is queried again for each test, and the null check comes first so the
     * later calls are never made on null. The call needs the ACCESS_NETWORK_STATE permission.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) YomuApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivityManager.getActiveNetworkInfo() != null)
                && (connectivityManager.getActiveNetworkInfo().isAvailable())
                && (connectivityManager.getActiveNetworkInfo().isConnected());
    }

}
