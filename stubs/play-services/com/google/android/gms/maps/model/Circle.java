/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google's device services and map
 * renderer that Robolectric lacks. Only the members Llave Digital calls; the map draws nothing and keeps
 * what is added to it.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final CircleOptions options;
    private final List<Circle> onMap;

    /** Made by GoogleMap.addCircle; onMap is the map's list that remove() takes it from. */
    public Circle(CircleOptions options, List<Circle> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public LatLng getCenter() { return options.center; }
    public double getRadius() { return options.radius; }
    public void remove() { onMap.remove(this); }
}
