/*
 * Tells whether the phone's last GPS fix came from a mock provider, looking only at
 * LocationManager's cached fix; the build flag makes the answer false.
 */
package com.app.llavedigital.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.app.llavedigital.BuildConfig;

public final class MockLocationDetector {

    private MockLocationDetector() {}

    /** True when the last GPS location came from a mock provider, never with BYPASS_MOCK_LOCATION. */
    public static boolean isUsingFakeGPS(Context context) {
        if (BuildConfig.BYPASS_MOCK_LOCATION) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // No new fix is requested, so with no cached GPS fix the answer is false.
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return last != null && last.isFromMockProvider();
        } catch (SecurityException e) {
            return false;
        }
    }
}
