/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google's device services and map
 * renderer that Robolectric lacks. Only the members Llave Digital calls; the map draws nothing and keeps
 * what is added to it.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
