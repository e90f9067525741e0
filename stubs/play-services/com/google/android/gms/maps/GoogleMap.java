/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google's device services and map
 * renderer that Robolectric lacks. Only the members Llave Digital calls; the map draws nothing and keeps
 * what is added to it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    public UiSettings getUiSettings() { return uiSettings; }
    public void setMapType(int mapType) { this.mapType = mapType; }
    public void setMyLocationEnabled(boolean enabled) { this.myLocationEnabled = enabled; }
    public CameraPosition getCameraPosition() { return cameraPosition; }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public void clear() {
        circles.clear();
        polygons.clear();
    }

    /** What the map shows now; the real map has no such list. */
    public List<Circle> getCircles() { return new ArrayList<>(circles); }
    public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }
}
