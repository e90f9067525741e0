package com.app.llavedigital.models;

import com.google.gson.annotations.SerializedName;

/** geofence/nearby's body: the user, the point and the radius in metres. */
public class GeofenceRequest {
    @SerializedName("user_id") private final String userId;
    private final double latitude;
    private final double longitude;
    private final Double radius;

    public GeofenceRequest(String userId, double latitude, double longitude, Double radius) {
        this.userId = userId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
