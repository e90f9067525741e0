package com.app.llavedigital.models;

import com.google.gson.annotations.SerializedName;

/** auth/change-password's body; the user is the one of the token sent with it. */
public class ChangePasswordRequest {
    @SerializedName("current_password") private final String currentPassword;
    @SerializedName("new_password") private final String newPassword;

    public ChangePasswordRequest(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
