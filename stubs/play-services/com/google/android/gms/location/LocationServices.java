/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs Google's
 * device services that Robolectric lacks. Only the members Llave Digital calls; the fused client hands
 * on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
