/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google's device services and map
 * renderer that Robolectric lacks. Only the members Llave Digital calls; the map draws nothing and keeps
 * what is added to it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Moves a camera position to a target, a zoom, or both. */
public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition position) {
        return new CameraPosition(target != null ? target : position.target, zoom != null ? zoom : position.zoom);
    }
}
