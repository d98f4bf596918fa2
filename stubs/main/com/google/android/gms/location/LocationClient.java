/*
 * Stand-in for Google Play services' LocationClient, which is not served: it hands on to Android's
 * LocationManager. Only the members that the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {
    private final Context context;
    private LocationManager manager;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void connect() {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known location of the GPS provider, else of the network provider. */
    public Location getLastLocation() {
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
