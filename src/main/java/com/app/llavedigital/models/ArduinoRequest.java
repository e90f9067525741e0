package com.app.llavedigital.models;

/**
 * A message to the lock, written as JSON by ArduinoService.sendJsonToArduino. Fields left null
 * are not written, so {"solicitud":1}, {"codigo":"..."} and {"token":"...","orden":"open"} are
 * all this one class.
 */
public class ArduinoRequest {
    private Integer solicitud;
    private String codigo;
    private String token;
    private String orden;

    public void setSolicitud(Integer solicitud) { this.solicitud = solicitud; }
    public void setCodigo(String codigo) { this.codigo = codigo; }
    public void setToken(String token) { this.token = token; }
    public void setOrden(String orden) { this.orden = orden; }
}
