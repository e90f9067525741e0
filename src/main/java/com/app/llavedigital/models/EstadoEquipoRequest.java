package com.app.llavedigital.models;

/** equipos/estado's body: a lock (by MAC) and its state. */
public class EstadoEquipoRequest {
    private final String mac;
    private final String estado;

    public EstadoEquipoRequest(String mac, String estado) {
        this.mac = mac;
        this.estado = estado;
    }
}
