package com.solnolia.droid.util.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Listeners use the manager to unregister themselves.
 */
public final class LocationHelper {

    public LocationManager manager;

    public LocationHelper(Context context) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Reports the device's locations to the callback until one is accurate enough; needs the
     * location permission.
     */
    public void requestLocation(LocationCallback callback) {
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationFixListener(this, callback));
    }

    /**
     * Receives every reported location, not just accurate ones.
     */
    public static abstract class LocationCallback {
        public abstract void onLocation(Location location);
    }

}
