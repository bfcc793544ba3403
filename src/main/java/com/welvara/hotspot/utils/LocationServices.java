/*
 * Reports whether location is usable by asking LocationManager for the best enabled provider under
 * empty criteria and accepting it only when it is GPS or network.
 */
package com.welvara.hotspot.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

public class LocationServices {

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        final String bestProvider = locationManager.getBestProvider(criteria, true);
        // A null result means no provider is enabled, and the passive provider never counts as
        // usable.
        return bestProvider != null && isGpsOrNetworkProvider(bestProvider) && !LocationManager.PASSIVE_PROVIDER.equals(bestProvider);
    }

    // True only for the GPS or network provider
    private static boolean isGpsOrNetworkProvider(String bestProvider) {
        return bestProvider.equals(LocationManager.GPS_PROVIDER) || bestProvider.equals(LocationManager.NETWORK_PROVIDER);
    }
}
