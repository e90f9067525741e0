package com.app.llavedigital.models;

/** GenerarCodigo's answer: status 1 with the code for the lock, or 0 with a message. */
public class CodigoResponse {
    private int status;
    private String codigo;
    private String message;

    public int getStatus() { return status; }
    public String getCodigo() { return codigo; }
    public String getMessage() { return message; }
}
