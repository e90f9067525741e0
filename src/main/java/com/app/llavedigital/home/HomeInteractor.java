/*
 * Supplies the home screen's data work: it builds a display name from the stored session, asks the
 * server for a lock code, and clears the session on logout. Every method is void and reports only
 * through the listener passed in. loadUserData and logout call their listener before returning,
 * and turn any exception into a generic Spanish error. requestCodeFromServer passes the request to
 * the API repository and relays that repository's callback to the listener. Both repositories are
 * built once in the constructor from the same context and reused by every call.
 */
package com.app.llavedigital.home;

import android.content.Context;
import android.util.Log;

import com.app.llavedigital.models.CodigoRequest;
import com.app.llavedigital.models.CodigoResponse;
import com.app.llavedigital.repository.ApiRepository;
import com.app.llavedigital.repository.SessionRepository;

/**
 * Interactor de la pantalla principal
 * Maneja lógica de datos y comunicación con el servidor
 */
public class HomeInteractor implements HomeContract.Interactor {

    private Context context;
    private SessionRepository sessionRepository;
    private ApiRepository apiRepository;

    public HomeInteractor(Context context) {
        this.context = context;
        this.sessionRepository = new SessionRepository(context);
        this.apiRepository = new ApiRepository(context);
    }

    @Override
    public void loadUserData(OnUserDataLoadedListener listener) {
        try {
            // Cargar datos del usuario desde la sesión
            String userName = sessionRepository.getUserName();
            String userFullName = sessionRepository.getUserFullName();
            String userEmail = sessionRepository.getUserEmail();
            String userId = sessionRepository.getUserId();

            // Usar el nombre completo si está disponible
            String displayName = !userFullName.isEmpty() ? userFullName :
                               (!userName.isEmpty() ? userName : "Usuario");

            // The name shown prefers the full name, then the user name, then the literal
            // "Usuario". For example, an empty full name with the user name "ana" yields "ana". A
            // null from either getter makes isEmpty throw, which falls into the catch below.
            listener.onUserDataLoaded(displayName, userEmail, userId);

        } catch (Exception e) {
            Log.e("HomeInteractor", "Error loading user data: " + e.getMessage());
            listener.onUserDataError("Error al cargar datos del usuario");
        }
    }

    @Override
    public void requestCodeFromServer(String lockId, int option, String localTimestamp, String mac,
                                     Double latitude, Double longitude, String geofenceId,
                                     OnCodeReceivedListener listener) {
        Log.d("HomeInteractor", "Solicitando código al servidor: " + lockId + ", opción: " + option +
                                ", MAC: " + mac + ", Lat: " + latitude + ", Lng: " + longitude +
                                ", GeofenceId: " + geofenceId);

        // Crear objeto CodigoRequest con todos los datos requeridos
        CodigoRequest request = new CodigoRequest(lockId, option, localTimestamp, mac, latitude, longitude, geofenceId);

        // The listener runs from inside this callback, so it may fire after this method has
        // already returned.
        apiRepository.generarCodigo(request, new ApiRepository.CodigoCallback() {
            @Override
            public void onSuccess(CodigoResponse response) {
                // Only status 1 counts as success. Any other status goes to onCodeError with the
                // server's message, even if a code came back.
                if (response.getStatus() == 1) {
                    String code = response.getCodigo();
                    // The code itself is never written to the log.
                    Log.i("HomeInteractor", "Código recibido del servidor: <oculto>");
                    listener.onCodeReceived(code);
                } else {
                    Log.e("HomeInteractor", "Error del servidor: " + response.getMessage());
                    listener.onCodeError("Error del servidor: " + response.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                Log.e("HomeInteractor", "Error de conexión: " + error);
                listener.onCodeError("Error de conexión: " + error);
            }
        });
    }

    @Override
    public void logout(OnLogoutListener listener) {
        try {
            // Cerrar sesión
            sessionRepository.logout();

            listener.onLogoutSuccess();

        } catch (Exception e) {
            // If the session cannot be cleared, the caller gets onLogoutError instead of
            // onLogoutSuccess.
            Log.e("HomeInteractor", "Error during logout: " + e.getMessage());
            listener.onLogoutError("Error al cerrar sesión");
        }
    }
}
