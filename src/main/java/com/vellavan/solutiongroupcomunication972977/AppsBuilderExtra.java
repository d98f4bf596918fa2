package com.vellavan.solutiongroupcomunication972977;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Optional services of the app, started by init: the user's location.
 */
public class AppsBuilderExtra {

    /**
     * Starts the location client when the app is set to get GPS locations.
     */
    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication application) {
        if (application.getGpsEnabled()) {
            setUserLocationRetrieve(activity);
        }
    }

    /**
     * Creates and connects the shared location client.
     */
    public void setUserLocationRetrieve(Context context) {
        AppsBuilderApplication.mLocationClient = new LocationClient(context);
        AppsBuilderApplication.mLocationClient.connect();
    }
}
