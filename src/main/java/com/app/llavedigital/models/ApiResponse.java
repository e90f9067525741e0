package com.app.llavedigital.models;

/** The server's plain answer: success and a message. */
public class ApiResponse {
    private boolean success;
    private String message;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
}
