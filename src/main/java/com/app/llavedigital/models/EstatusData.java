/*
 * Gson target for one status line from the lock, mapping its snake_case keys onto fields; it only
 * has getters.
 */
package com.app.llavedigital.models;

import com.google.gson.annotations.SerializedName;

/**
 * One status line of the lock in mode 2: {"tipo":"estatus_datos","contador":n,...}.
 */
public class EstatusData {
    private String tipo;
    /**
     * Primitive ints stay 0 when the key is absent, so a missing counter and a zero counter look
     * the same.
     */
    private int contador;
    @SerializedName("tiempo_restante") private int tiempoRestante;
    @SerializedName("estado_chapa") private String estadoChapa;
    @SerializedName("estado_out_gps") private int estadoOutGps;
    @SerializedName("gps_confirmacion") private String gpsConfirmacion;
    @SerializedName("sensor_chapa") private int sensorChapa;
    @SerializedName("paro_m_gps") private String paroMGps;
    private String ign;

    public String getTipo() { return tipo; }
    public int getContador() { return contador; }
    public int getTiempoRestante() { return tiempoRestante; }
    public String getEstadoChapa() { return estadoChapa; }
    public int getEstadoOutGps() { return estadoOutGps; }
    public String getGpsConfirmacion() { return gpsConfirmacion; }
    public int getSensorChapa() { return sensorChapa; }
    public String getParoMGps() { return paroMGps; }
    public String getIgn() { return ign; }
}
