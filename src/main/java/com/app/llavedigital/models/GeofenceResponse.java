/*
 * Gson target for the nearby-zones answer, and the place where a position is tested against a
 * zone. isPointInGeofence picks the test by the type string: the circle types compare a haversine
 * distance with the radius, the polygon types run a ray-casting pass over the points, and any
 * other type, null included, counts as outside. getPolygonLatLngs turns the same points into Maps
 * LatLng values for drawing.
 */
package com.app.llavedigital.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** geofence/nearby's answer: the user's zones near the point. */
public class GeofenceResponse {
    private boolean success;
    private List<Geofence> geofences;

    public boolean isSuccess() { return success; }
    public List<Geofence> getGeofences() { return geofences; }

    /** A zone: a circle (centre and radius in metres) or a polygon (its points). */
    public static class Geofence {
        /**
         * Mean Earth radius in metres; distanceMeters scales linearly with it.
         */
        private static final double EARTH_RADIUS_METERS = 6371000;

        private String id;
        private String name;
        private String type;
        private double latitude;
        private double longitude;
        private double radius;
        private List<Point> points;

        public String getId() { return id; }
        public String getName() { return name; }
        public String getType() { return type; }
        public double getLatitude() { return latitude; }
        public double getLongitude() { return longitude; }
        public double getRadius() { return radius; }

        public List<LatLng> getPolygonLatLngs() {
            List<LatLng> latLngs = new ArrayList<>();
            // A zone sent without points yields an empty list, never null.
            if (points != null) {
                for (Point point : points) latLngs.add(new LatLng(point.lat, point.lng));
            }
            return latLngs;
        }

        public boolean isPointInGeofence(double lat, double lng) {
            if ("circular".equals(type) || "circle".equals(type)) {
                // The boundary counts as inside. Radius is primitive, so a circle sent without one
                // has radius 0 and only its exact centre matches.
                return distanceMeters(latitude, longitude, lat, lng) <= radius;
            }
            if ("polygon".equals(type) || "poligono".equals(type)) {
                return isInsidePolygon(lat, lng);
            }
            return false;
        }

        /** Ray casting: a ray from the point crosses the edges an odd number of times inside. */
        private boolean isInsidePolygon(double lat, double lng) {
            // Fewer than three vertices enclose no area, so such a polygon contains nothing.
            if (points == null || points.size() < 3) return false;
            boolean inside = false;
            // j trails i by one, starting at the last vertex, so each pair (i, j) is an edge,
            // including the closing edge from last to first.
            for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
                Point a = points.get(i);
                Point b = points.get(j);
                // The first test keeps edges that straddle the point's latitude, which also
                // excludes flat edges before the division by b.lat - a.lat; the second checks that
                // the crossing lies east of the point. Example: square (0,0),(0,2),(2,2),(2,0) and
                // point (1,1): only the edges at lng 0 and lng 2 straddle lat 1, only the crossing
                // at 2 lies east, so one flip gives inside.
                if ((a.lat > lat) != (b.lat > lat)
                        && lng < (b.lng - a.lng) * (lat - a.lat) / (b.lat - a.lat) + a.lng) {
                    inside = !inside;
                }
            }
            return inside;
        }

        /**
         * Haversine: h is the squared half-chord, and 2·R·asin(√h) turns it into arc length; one
         * degree of latitude comes to about 111195 m.
         */
        private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
            double dLat = Math.toRadians(lat2 - lat1);
            double dLng = Math.toRadians(lng2 - lng1);
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                    * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(h));
        }
    }

    /** A polygon's vertex. */
    public static class Point {
        /**
         * Set only by Gson from lat and lng keys; there is no constructor or setter.
         */
        private double lat;
        private double lng;
    }
}
