/*
 * Gson body that pairs one user id with a list of location matches, each MatchData row holding a
 * MAC, a position, a time, an event, a state and Bluetooth text. Only user_id and datos_bluetooth
 * are renamed on the wire; every other key is the Java field name.
 */
package com.app.llavedigital.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A batch of coordenadas_match rows for coordenadas/sync. */
public class CoordenadaMatchRequest {
    @SerializedName("user_id") private final String userId;
    private final List<MatchData> coordenadas;

    public CoordenadaMatchRequest(String userId, List<MatchData> coordenadas) {
        this.userId = userId;
        this.coordenadas = coordenadas;
    }

    public static class MatchData {
        private final String mac;
        /**
         * Position is a primitive double here, so it is always written and can never be null.
         */
        private final double latitud;
        private final double longitud;
        private final String datetime;
        private final String evento;
        private final String estado;
        @SerializedName("datos_bluetooth") private final String datosBluetooth;

        public MatchData(String mac, double latitud, double longitud, String datetime,
                         String evento, String estado, String datosBluetooth) {
            this.mac = mac;
            this.latitud = latitud;
            this.longitud = longitud;
            this.datetime = datetime;
            this.evento = evento;
            this.estado = estado;
            this.datosBluetooth = datosBluetooth;
        }
    }
}
