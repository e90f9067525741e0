/*
 * Wraps a GoogleMap and, on setupMap, sets it to the normal map type; nothing else is configured.
 */
package com.app.llavedigital.maps;

import com.google.android.gms.maps.GoogleMap;

public class MapsHelper {

    private final GoogleMap googleMap;

    public MapsHelper(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    public void setupMap() {
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }
}
