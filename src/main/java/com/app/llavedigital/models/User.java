/*
 * One class for both directions: the two-argument constructor builds the login body with mail and
 * password, and Gson fills the other fields when it reads the user out of the login answer. The
 * password has no getter, so it only travels outward.
 */
package com.app.llavedigital.models;

import com.google.gson.annotations.SerializedName;

/** A user: auth/login's body (mail and password) and the user in its answer. */
public class User {
    private String id;
    @SerializedName("id_administrador") private String idAdministrador;
    private String nombres;
    private String apellidos;
    private String mail;
    private String password;

    public User(String mail, String password) {
        this.mail = mail;
        this.password = password;
    }

    public String getId() { return id; }
    public String getIdAdministrador() { return idAdministrador; }
    public String getNombres() { return nombres; }
    public String getApellidos() { return apellidos; }
    public String getMail() { return mail; }
}
