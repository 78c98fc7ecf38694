/*
 * Passes every location fix to a callback and, once a fix is accurate enough, stops updates
 * through the helper's location manager.
 */
package com.solnolia.droid.util.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

public final class LocationFixListener implements LocationListener {

    /**
     * Its manager is the one this listener is removed from.
     */
    final LocationHelper helper;
    final LocationHelper.LocationCallback callback;

    public LocationFixListener(LocationHelper helper, LocationHelper.LocationCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Every fix reaches the callback. Only a fix under 60 m accuracy stops updates, so coarse
        // fixes may be followed by more calls.
        if (location.getAccuracy() < 60.0F) {
            // Example: a fix accurate to 45 m reaches the callback and ends updates; one of 80 m
            // only reaches the callback.
            callback.onLocation(location);
            try {
                // removeUpdates can throw SecurityException if location permission was revoked.
                // The error is logged and updates are not removed.
                helper.manager.removeUpdates(this);
            } catch(SecurityException e) {
                // The callback has already run, so the caller keeps the fix even when removal
                // fails.
                Log.e("LocationService", "requestLocation - onLocationChanged", e);
            }
        } else {
            callback.onLocation(location);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // Unused
    }

    @Override
    public final void onProviderEnabled(String provider) {
        // Unused
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // Unused
    }
}
