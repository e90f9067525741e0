package com.app.llavedigital.models;

/** auth/change-password's answer: success and a message, as every plain answer. */
public class ChangePasswordResponse extends ApiResponse {
}
