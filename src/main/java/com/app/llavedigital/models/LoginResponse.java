package com.app.llavedigital.models;

/** auth/login's answer: the token and the user, or a message. */
public class LoginResponse {
    private boolean success;
    private String message;
    private String token;
    private User user;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getToken() { return token; }
    public User getUser() { return user; }
}
