package com.app.llavedigital.models;

/**
 * A JSON object from the lock: a code, a token, a message or an error.
 */
public class ArduinoResponse {
    private String codigo;
    private String mensaje;
    private String token;
    private String error;
    private Integer status;

    public String getCodigo() { return codigo; }
    public String getMensaje() { return mensaje; }
    public void setMensaje(String mensaje) { this.mensaje = mensaje; }
    public String getToken() { return token; }
    public String getError() { return error; }
    public Integer getStatus() { return status; }

    public boolean hasError() {
        return error != null && !error.isEmpty();
    }
}
