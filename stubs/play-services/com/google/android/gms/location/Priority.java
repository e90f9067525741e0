/*
 * Stand-in for Google Play services location (com.google.android.gms.location), which needs Google's
 * device services that Robolectric lacks. Only the members Llave Digital calls; the fused client hands
 * on to android.location.LocationManager.
 */
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
