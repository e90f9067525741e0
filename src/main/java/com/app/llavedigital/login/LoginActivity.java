/*
 * Chooses at launch between the home screen and the login form: when SessionManager finds a stored
 * token, HomeActivity opens at once and the form is never inflated. Otherwise the button checks
 * both fields and sends mail and password through ApiClient, reading the answer from the success
 * body or, on an HTTP error, from the error body parsed as the same LoginResponse. A successful
 * answer with a user replaces any stored openers with this user and token and opens home; anything
 * else shows an error alert.
 */
package com.app.llavedigital.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.app.llavedigital.R;
import com.app.llavedigital.db.DatabaseManager;
import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.models.LoginResponse;
import com.app.llavedigital.models.User;
import com.app.llavedigital.network.ApiClient;
import com.app.llavedigital.utils.AlertManager;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher. With a stored session it goes straight home; otherwise the server checks mail and
 * password, and the user and its token are stored in openers.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etEmail;
    private EditText etPassword;
    private AlertManager alertManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so etEmail, etPassword and alertManager stay null on this
        // path.
        if (new SessionManager(this).isLoggedIn()) {
            openHome();
            return;
        }
        setContentView(R.layout.login_keysecure);
        alertManager = new AlertManager(this);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        findViewById(R.id.btnLogin).setOnClickListener(v -> login());
    }

    private void login() {
        // The mail is trimmed but the password is sent exactly as typed, so spaces around it
        // count.
        String mail = etEmail.getText().toString().trim();
        String pass = etPassword.getText().toString();
        if (mail.isEmpty()) {
            etEmail.setError("Ingresa tu correo");
            return;
        }
        if (pass.isEmpty()) {
            etPassword.setError("Ingresa tu contraseña");
            return;
        }
        ApiClient.getApiService(this).loginUser(new User(mail, pass)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                LoginResponse body = response.body();
                // On a non-2xx status body() is null, so the server's JSON error, which can carry
                // a message, is parsed from errorBody instead; text Gson cannot parse leaves body
                // null and falls through to the generic message.
                if (!response.isSuccessful() && response.errorBody() != null) {
                    try {
                        body = new Gson().fromJson(response.errorBody().charStream(), LoginResponse.class);
                    } catch (RuntimeException e) {
                        body = null;
                    }
                }
                // Success needs all three: a parsed body, its success flag and a user; a success
                // answer without a user is still shown as an error.
                if (body != null && body.isSuccess() && body.getUser() != null) {
                    saveSession(body, pass);
                    openHome();
                } else {
                    // For example a 500 with an empty error body makes Gson return null, so the
                    // alert reads "Error del servidor (500)".
                    String message = body != null && body.getMessage() != null ? body.getMessage()
                            : "Error del servidor (" + response.code() + ")";
                    alertManager.showAlert("No se pudo iniciar sesión", message, AlertManager.AlertType.ERROR);
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // Transport failures, and a success body Gson cannot convert, end here; nothing is
                // retried.
                alertManager.showAlert("Error de conexión", "No se pudo conectar con el servidor",
                        AlertManager.AlertType.ERROR);
            }
        });
    }

    /** One session per device: earlier openers go, the new one holds the token. */
    private void saveSession(LoginResponse body, String pass) {
        User user = body.getUser();
        // One timestamp, in the device's local time, fills both date columns of the new row.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        DatabaseManager databaseManager = new DatabaseManager(this);
        databaseManager.open();
        // Clearing first leaves a single opener, so SessionManager's first-token lookup finds this
        // user.
        databaseManager.deleteAllUsers();
        databaseManager.insertOpener(user.getId(), user.getIdAdministrador(), user.getNombres(),
                user.getApellidos(), user.getMail(), pass, "", body.getToken(), now, now);
        databaseManager.close();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // finish drops the login screen, so Back from home does not return to the form.
        finish();
    }
}
