/*
 * Request body for the code-generation call, filled once through the constructor and written by
 * Gson under the Java field names, since none is renamed.
 */
package com.app.llavedigital.models;

/** GenerarCodigo's body: the lock's code, the option and where the request comes from. */
public class CodigoRequest {
    private final String lockId;
    private final int option;
    private final String localTimestamp;
    private final String mac;
    /**
     * Boxed so a missing position or zone can be passed as null; the default Gson in ApiClient
     * then leaves those keys out.
     */
    private final Double latitude;
    private final Double longitude;
    private final String geofenceId;

    public CodigoRequest(String lockId, int option, String localTimestamp, String mac,
                         Double latitude, Double longitude, String geofenceId) {
        this.lockId = lockId;
        this.option = option;
        this.localTimestamp = localTimestamp;
        this.mac = mac;
        this.latitude = latitude;
        this.longitude = longitude;
        this.geofenceId = geofenceId;
    }
}
