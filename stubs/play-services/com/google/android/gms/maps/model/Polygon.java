/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google's device services and map
 * renderer that Robolectric lacks. Only the members Llave Digital calls; the map draws nothing and keeps
 * what is added to it.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final PolygonOptions options;
    private final List<Polygon> onMap;

    /** Made by GoogleMap.addPolygon; onMap is the map's list that remove() takes it from. */
    public Polygon(PolygonOptions options, List<Polygon> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public List<LatLng> getPoints() { return options.points; }
    public void remove() { onMap.remove(this); }
}
