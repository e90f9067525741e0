package com.app.llavedigital.home;

import android.content.Context;
import android.content.Intent;

import com.app.llavedigital.models.ArduinoResponse;
import com.app.llavedigital.models.EstatusData;

/**
 * Contrato MVP para la pantalla principal
 * Define las interfaces entre View, Presenter e Interactor
 */
public interface HomeContract {

    /**
     * Vista de la pantalla principal
     * Responsable de mostrar información y manejar interacciones del usuario
     */
    interface View {
        // Inicialización de componentes
        void setupMap();
        void showUserData(String userName, String userEmail);

        // Estado de la cerradura
        void updateLockStatus(String status, int statusColor);
        void updateBluetoothStatus(String status, int statusColor);
        void updateDeviceInfo(String deviceName, String macAddress);
        /**
         * enabled is true only when the GPS is valid and the user is inside a geofence.
         */
        void updateConnectButtonState(boolean enabled, boolean isGpsValid, boolean isInGeofence);

        // Mapa y ubicación
        void updateMapLocation(double latitude, double longitude);
        void centerMapOnLocation(double latitude, double longitude);

        // Comunicación con Arduino
        void onCodeReceivedFromServer(String code);
        void onCodeReceivedFromArduino(String code);

        // Estatus Mode
        void onEstatusDataReceived(EstatusData estatusData);
        void showEstatusStarted();
        void showEstatusStopped();

        // UI Controls
        void showLockButton(boolean show);
        void showProgress(String message);
        void hideProgress();
        void showMessage(String message);
        void showLocationError(String message);
        void showBluetoothError(String message);
        void showGeofenceError(String message);

        // Navegación
        void navigateToLogin();

        // ========== Validación GPS ==========
        /**
         * Muestra error de GPS Spoofing detectado
         * @param message Mensaje de error
         */
        void showGpsSpoofingError(String message);

        /**
         * Solicita permisos de ubicación al usuario
         */
        void requestLocationPermission();
    }

    /**
     * Presenter de la pantalla principal
     * Contiene la lógica de presentación
     */
    interface Presenter {
        // Ciclo de vida de la vista
        void attachView(View view);
        void detachView();

        // Inicialización
        void loadUserData();

        // Conexión con servidor
        void requestCodeFromServer(String lockId);
        /**
         * option is passed through unchanged as the option argument of
         * Interactor.requestCodeFromServer.
         */
        void requestCodeFromServerWithOption(String lockId, int option);

        // Mapa y ubicación
        void updateLocation(double latitude, double longitude);
        void requestCurrentLocation();
        void onMapReady();

        // Conexión Bluetooth
        void initBluetooth(Context context);
        void connectToSelectedDevice(String name, String address);
        void connectToBluetooth();
        void disconnectBluetooth();

        // Estatus Mode
        void startEstatusMode();
        void stopEstatusMode();
        /**
         * The View and the Presenter both declare this method with the same EstatusData argument,
         * so an implementation of one does not satisfy the other.
         */
        void onEstatusDataReceived(EstatusData estatusData);
        boolean isEstatusModeActive();

        // Apertura de cerradura
        void openLock();

        // Utilidades
        void onActivityResult(int requestCode, int resultCode, Intent data);
        void logout();

        // Geofence
        void checkLocationValidity(double latitude, double longitude);
        boolean isInGeofence();
        void setGpsValidity(boolean isValid);
        void setGeofenceStatus(boolean isInside);
        boolean isGpsValid();
        void onLocationPermissionGranted();
        void onLocationPermissionDenied();
        /**
         * Boxed Double lets callers pass null coordinates. The interactor also takes boxed
         * latitude and longitude and places them in CodigoRequest.
         */
        void setCurrentGeofence(String geofenceId, Double latitude, Double longitude);

        // Arduino responses
        void onArduinoResponseReceived(ArduinoResponse arduinoResponse);

        // Enviar JSON directamente a Arduino
        void sendJsonToArduino(String json);
    }

    /**
     * Interactor de la pantalla principal
     * Maneja lógica de datos y callbacks
     */
    interface Interactor {
        // Datos de usuario
        void loadUserData(OnUserDataLoadedListener listener);

        // Comunicación con servidor
        void requestCodeFromServer(String lockId, int option, String localTimestamp, String mac, Double latitude, Double longitude, String geofenceId, OnCodeReceivedListener listener);

        interface OnUserDataLoadedListener {
            void onUserDataLoaded(String userName, String userEmail, String userId);
            void onUserDataError(String error);
        }

        /**
         * HomeInteractor calls exactly one of these two methods per request, depending on the
         * response status or a transport error.
         */
        interface OnCodeReceivedListener {
            void onCodeReceived(String code);
            void onCodeError(String error);
        }

        // Logout
        void logout(OnLogoutListener listener);

        /**
         * HomeInteractor reports success only if sessionRepository.logout returned without
         * throwing.
         */
        interface OnLogoutListener {
            void onLogoutSuccess();
            void onLogoutError(String error);
        }
    }
}
