/*
 * Turns latitude and longitude into a postal address off the main thread, and keeps each result as
 * JSON in a private SharedPreferences file. A GeocodeTask must be created from a GeocodeCache
 * instance, because it writes through that instance's prefs. Its result goes to a GeocodeCallback
 * on the main thread. cancelGeocode acts only on whatever task has been stored in the public
 * geocodeTask field. The static clearCache reopens the same preferences file by name, so it needs
 * no instance.
 */
package com.solnolia.droid.util.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.util.Logger.AppLog;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

public final class GeocodeCache {

    public GeocodeTask geocodeTask;
    public SharedPreferences prefs;

    /**
     * Open the preferences backing the cache.
     */
    public GeocodeCache() {
        // The file name must match the one in clearCache; otherwise clearing would empty a
        // different file.
        prefs = YomuApp.getAppContext().getSharedPreferences("com.solnolia.droid.geocache", Context.MODE_PRIVATE);
    }

    /**
     * Removes all cached items.
     */
    public static void clearCache() {
        Context c = YomuApp.getAppContext();
        SharedPreferences prefs = c.getSharedPreferences("com.solnolia.droid.geocache", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        // commit writes synchronously, so the cache is empty before this method returns.
        e.clear().commit();
    }

    /**
     * If there is a geocode currently being resolved, cancel the operation.
     */
    public void cancelGeocode() {
        // A null or finished task needs nothing. cancel(true) may interrupt the running lookup,
        // and then onCancelled runs instead of onPostExecute, so the callback is not told.
        if (geocodeTask != null && geocodeTask.getStatus() != AsyncTask.Status.FINISHED) {
            geocodeTask.cancel(true);
        }
    }

    /**
     * Create a unique key inside preferences for the coordinates.
     *
     * @param latitude The latitude of the coordinates.
     * @param longitude The longitude of the coordinates.
     * @return A string key value for SharedPreferences.
     */
    public static String cacheKey(double latitude, double longitude) {
        // Locale.US forces a '.' decimal separator on every device, and %f keeps six decimals. For
        // example, 48.8584 and -2.5 give "address_48.858400--2.500000", and points that differ
        // only past the sixth decimal share a key.
        return String.format(Locale.US, "address_%f-%f", latitude, longitude);
    }

    // Resolves the geocode in its own thread.
    public final class GeocodeTask extends AsyncTask<Double, Void, Address> {

        private GeocodeCallback listener;
        private Geocoder geocoder;

        public GeocodeTask(GeocodeCallback callback) {
            listener = callback;
            Context c = YomuApp.getAppContext();
            // Addresses come back in the device's current language.
            geocoder = new Geocoder(c, Locale.getDefault());
        }

        @Override
        protected Address doInBackground(Double... params) {
            // Expects latitude then longitude. With fewer than two values, the exception is thrown
            // here, before the try block can log it.
            double lat = params[0];
            double lng = params[1];
            try {
                // This is a blocking lookup asking for one result. Any exception it throws is
                // caught below and turned into a null result.
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

                Address addr = null;
                // On a null or empty list nothing is cached and null is returned.
                if (addresses != null && addresses.size() > 0) {
                    addr = addresses.get(0);
                    // Serialize the address to JSON for the cache.
                    Gson gson = new Gson();
                    String addrJson;
                    // A null first element is cached as the JSON literal null.
                    if (addr == null) {
                        StringWriter writer = new StringWriter();
                        try {
                            JsonWriter jsonWriter = gson.newJsonWriter(writer);
                            // Lenient mode allows a bare top-level value; the HTML-escaping and
                            // null-writing flags follow the Gson instance, and the finally block
                            // restores all three.
                            boolean savedLenient = jsonWriter.isLenient();
                            jsonWriter.setLenient(true);
                            boolean savedHtmlSafe = jsonWriter.isHtmlSafe();
                            jsonWriter.setHtmlSafe(gson.htmlSafe());
                            boolean savedSerializeNulls = jsonWriter.getSerializeNulls();
                            jsonWriter.setSerializeNulls(gson.serializeNulls());
                            try {
                                Streams.write(JsonNull.INSTANCE, jsonWriter);
                            } catch (IOException ioe) {
                                throw new JsonIOException(ioe);
                            } finally {
                                jsonWriter.setLenient(savedLenient);
                                jsonWriter.setHtmlSafe(savedHtmlSafe);
                                jsonWriter.setSerializeNulls(savedSerializeNulls);
                            }
                        } catch (IOException ioe) {
                            throw new JsonIOException(ioe);
                        }
                        addrJson = writer.toString();
                    } else {
                        // Uses the runtime class, so the reflective adapter writes the fields of
                        // whatever Address subtype was returned.
                        Class addrClass = addr.getClass();
                        StringWriter writer = new StringWriter();
                        try {
                            JsonWriter jsonWriter = gson.newJsonWriter(writer);
                            TypeAdapter adapter = gson.getAdapter(TypeToken.get((Type) addrClass));
                            boolean savedLenient = jsonWriter.isLenient();
                            jsonWriter.setLenient(true);
                            boolean savedHtmlSafe = jsonWriter.isHtmlSafe();
                            jsonWriter.setHtmlSafe(gson.htmlSafe());
                            boolean savedSerializeNulls = jsonWriter.getSerializeNulls();
                            jsonWriter.setSerializeNulls(gson.serializeNulls());
                            try {
                                adapter.write(jsonWriter, addr);
                            } catch (IOException ioe) {
                                throw new JsonIOException(ioe);
                            } finally {
                                jsonWriter.setLenient(savedLenient);
                                jsonWriter.setHtmlSafe(savedHtmlSafe);
                                jsonWriter.setSerializeNulls(savedSerializeNulls);
                            }
                        } catch (IOException ioe) {
                            throw new JsonIOException(ioe);
                        }
                        addrJson = writer.toString();
                    }
                    // commit blocks, which is acceptable here because doInBackground runs off the
                    // main thread.
                    SharedPreferences.Editor edits = prefs.edit();
                    edits.putString(cacheKey(lat, lng), addrJson);
                    edits.commit();
                }
                return addr;
            } catch (Exception e) {
                // After logging, the method returns null, so the callback receives success false.
                AppLog.logError("GeoCoderTask", "background", e);
            }
            return null;
        }

        @Override
        protected void onCancelled(final Address address) {
            super.onCancelled(address);
        }

        @Override
        protected void onPostExecute(final Address address) {
            // Success is derived solely from whether an address arrived.
            listener.onAddressResolved(address, address != null);
        }

    }

    public abstract static class GeocodeCallback {

        /**
         * When the address has no lines, getMaxAddressLineIndex is -1 and the street is empty.
         * With a null locality or country, the result would read like ", null, France".
         */
        public static String formatAddress(Address address) {
            if (address != null) {
                String street = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
                return String.format("%s, %s, %s", street, address.getLocality(), address.getCountryName());
            }
            return "";
        }

        public abstract void onAddressResolved(Address address, boolean success);
    }

}
