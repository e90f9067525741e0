/*
 * Coordinates the home screen's state between the view, a background interactor and a Bluetooth
 * link to an Arduino lock. User data, server code requests and logout go through the interactor
 * asynchronously, and their callbacks push results to whichever view is attached when they arrive.
 * A chosen device marks the link as connected, and the Arduino service is injected separately.
 * Option 2 server responses switch on a status mode that counts incoming status packets until it
 * is stopped. Location fixes, mock-GPS detection and geofence flags combine into the enabled state
 * of the connect button.
 */
package com.app.llavedigital.home;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.app.llavedigital.bluetooth.ArduinoService;
import com.app.llavedigital.models.ArduinoResponse;
import com.app.llavedigital.models.EstatusData;
import com.app.llavedigital.utils.MockLocationDetector;

/**
 * All state lives in fields and nothing is persisted, so a new instance starts disconnected,
 * outside any geofence and with GPS treated as valid.
 */
public class HomePresenter implements HomeContract.Presenter {

    /**
     * Null before attachView and after detachView; every view call below checks it, so async
     * callbacks that arrive after detach are dropped silently.
     */
    private HomeContract.View view;
    private HomeContract.Interactor interactor;
    /**
     * Passed to the interactor and used by MockLocationDetector when checking location validity.
     */
    private Context context;

    /**
     * Injected through setArduinoService and cleared by disconnectBluetooth; sending needs it
     * non-null and reporting isConnected, whatever isBluetoothConnected says.
     */
    private ArduinoService arduinoService;

    /**
     * Set only when loadUserData succeeds; until then server requests carry null and
     * checkGeofenceStatus forces isInGeofence to false.
     */
    private String userId;
    /**
     * Set by connectToSelectedDevice when a device is picked, not by the service, so it can be
     * true while arduinoService is null; openLock checks both.
     */
    private boolean isBluetoothConnected = false;
    private String connectedDeviceName = "";
    /**
     * Sent to the server as the MAC by getConnectedMac; empty string until a device has been
     * selected.
     */
    private String connectedDeviceAddress = "";

    // Estado del mapa
    private boolean isMapReady = false;
    private boolean hasLocationPermission = false;

    /**
     * 0.0 doubles as no fix: with lat 0.0 and lng -99.1 the server request carries lat null and
     * lng -99.1.
     */
    private double currentLatitude = 0.0;
    private double currentLongitude = 0.0;

    // Modo estatus
    private boolean isEstatusModeActive = false;
    /**
     * Reset by startEstatusMode, incremented per packet only while the mode is active, and
     * reported when it stops.
     */
    private int estatusDataCount = 0;

    // Validación de ubicación
    private boolean isInGeofence = false;
    /**
     * Starts true while isInGeofence starts false, so the connect button stays disabled until a
     * geofence status is set.
     */
    private boolean isGpsValid = true;

    /**
     * Set by setCurrentGeofence; only the id is sent to the server, and in this class the
     * coordinates below are just stored and logged.
     */
    private String currentGeofenceId = null;
    private Double geofenceLatitud = null;
    private Double geofenceLongitud = null;

    public HomePresenter(Context context) {
        this.context = context;
        this.interactor = new HomeInteractor(context);
    }

    @Override
    public void attachView(HomeContract.View view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void loadUserData() {
        // Asynchronous; userId is unusable until onUserDataLoaded runs.
        interactor.loadUserData(new HomeContract.Interactor.OnUserDataLoadedListener() {
            @Override
            public void onUserDataLoaded(String userName, String userEmail, String userId) {
                HomePresenter.this.userId = userId;
                if (view != null) {
                    view.showUserData(userName, userEmail);
                }
            }

            @Override
            public void onUserDataError(String message) {
                // On failure userId stays null and nothing is shown to the user.
                Log.e("HomePresenter", "Error loading user data: " + message);
            }
        });
    }

    @Override
    public void initBluetooth(Context context) {
        // The context argument is ignored; this only refreshes the status label from the current
        // flag.
        updateBluetoothStatus();
    }

    @Override
    public void connectToBluetooth() {
        // Acts as a toggle: when not connected it only prompts, because the real connection
        // arrives later through connectToSelectedDevice.
        if (!isBluetoothConnected) {
            if (view != null) view.showMessage("Selecciona un dispositivo Bluetooth");
        } else {
            disconnectBluetooth();
        }
    }

    @Override
    public void disconnectBluetooth() {
        isBluetoothConnected = false;
        // Closes any running status mode so its stopped message and count reach the view before
        // the device labels reset.
        stopEstatusMode();

        if (arduinoService != null) {
            arduinoService.disconnect();
            // Nulling the service makes later sends no-ops until setArduinoService supplies a new
            // one.
            arduinoService = null;
        }

        updateBluetoothStatus();

        if (view != null) {
            view.updateDeviceInfo("Desconocido", "Desconocida");
            view.showMessage("Dispositivo desconectado");
        }
    }

    @Override
    public void openLock() {
        // The flag, a service and its live link are required; otherwise the user is told to connect.
        if (isBluetoothConnected && arduinoService != null && arduinoService.isConnected()) {
            if (view != null) {
                view.showProgress("Enviando solicitud a Arduino...");
            }
            // Fixed request payload; progress shown above is not hidden here, since the answer
            // arrives through onArduinoResponseReceived.
            sendJsonToArduino("{\"solicitud\":1}");
        } else {
            if (view != null) view.showMessage("Conecta primero un dispositivo Bluetooth");
        }
    }

    @Override
    public void sendJsonToArduino(String json) {
        // Without a live service the string is dropped with no log or message.
        if (arduinoService != null && arduinoService.isConnected()) {
            arduinoService.sendStringToArduino(json);
            Log.d("HomePresenter", "JSON enviado a Arduino: " + json);
        }
    }

    @Override
    public void requestCodeFromServer(String lockId) {
        // Plain code requests use option 4; only option 2 triggers status mode.
        requestCodeFromServerWithOption(lockId, 4);
    }

    @Override
    public void requestCodeFromServerWithOption(String lockId, int opcion) {
        if (view != null) {
            view.showProgress("Solicitando código al servidor...");
            Log.d("HomePresenter", "Solicitando código: " + lockId + ", opción: " + opcion);
        }

        // Address of the last selected device, or an empty string if none was picked.
        String mac = getConnectedMac();
        // Una coordenada en 0.0 se considera sin ubicación y se envía como null
        Double latitud = currentLatitude != 0.0 ? currentLatitude : null;
        Double longitud = currentLongitude != 0.0 ? currentLongitude : null;
        // Null until setCurrentGeofence has been called.
        String geofenceId = currentGeofenceId;

        Log.d("HomePresenter", "MAC enviada al servidor: " + mac);
        Log.d("HomePresenter", "Coordenadas: lat=" + latitud + ", lng=" + longitud);
        Log.d("HomePresenter", "GeofenceId: " + geofenceId);

        interactor.requestCodeFromServer(lockId, opcion, userId, mac, latitud, longitud, geofenceId, new HomeContract.Interactor.OnCodeReceivedListener() {
            @Override
            public void onCodeReceived(String code) {
                if (view != null) {
                    // Progress is hidden only if a view is still attached when the response
                    // arrives.
                    view.hideProgress();

                    // Option 2 starts the estatus mode, with or without a view attached.
                    if (opcion == 2) {
                        view.onCodeReceivedFromServer(code);

                        // Con la opción 2 se inicia además el modo estatus
                        startEstatusMode();
                        Log.i("HomePresenter", "Modo estatus iniciado desde servidor");

                    } else {
                        view.onCodeReceivedFromServer(code);
                    }
                } else if (opcion == 2) {
                    startEstatusMode();
                }
            }

            @Override
            public void onCodeError(String message) {
                if (view != null) {
                    view.hideProgress();
                    Log.e("HomePresenter", "Error getting code: " + message);
                    view.showMessage("Error: " + message);
                }
            }
        });
    }

    @Override
    public void startEstatusMode() {
        // Calling it while already active restarts the count from zero.
        isEstatusModeActive = true;
        estatusDataCount = 0;

        if (view != null) {
            view.showEstatusStarted();
            view.showMessage("Modo estatus activo - Recibiendo datos...");
        }

        Log.d("HomePresenter", "Modo estatus iniciado");
    }

    @Override
    public void stopEstatusMode() {
        // The guard makes stopping idempotent, so disconnectBluetooth and logout can call it
        // unconditionally without duplicate messages.
        if (isEstatusModeActive) {
            isEstatusModeActive = false;

            Log.d("HomePresenter", "Modo estatus detenido - Datos recibidos: " + estatusDataCount);

            if (view != null) {
                view.showEstatusStopped();
                view.showMessage("Modo estatus finalizado - " + estatusDataCount + " datos recibidos");
            }
        }
    }

    @Override
    public void onEstatusDataReceived(EstatusData estatusData) {
        // Packets arriving outside status mode are neither counted nor shown.
        if (isEstatusModeActive) {
            estatusDataCount++;

            Log.d("HomePresenter", "Datos estatus recibidos #" + estatusDataCount +
                    " - Tiempo restante: " + estatusData.getTiempoRestante() + "s");

            if (view != null) {
                view.onEstatusDataReceived(estatusData);
            }
        }
    }

    @Override
    public boolean isEstatusModeActive() {
        return isEstatusModeActive;
    }

    @Override
    public void logout() {
        stopEstatusMode();

        // Disconnects only when both the flag and the service are present; the flag itself is left
        // as it is here.
        if (isBluetoothConnected && arduinoService != null) {
            arduinoService.disconnect();
        }

        interactor.logout(new HomeContract.Interactor.OnLogoutListener() {
            @Override
            public void onLogoutSuccess() {
                if (view != null) {
                    view.navigateToLogin();
                }
            }

            @Override
            public void onLogoutError(String message) {
                // Failure also goes to login, so the user leaves the screen either way.
                Log.e("HomePresenter", "Logout error: " + message);
                if (view != null) {
                    view.navigateToLogin();
                }
            }
        });
    }

    @Override
    public void connectToSelectedDevice(String deviceName, String deviceAddress) {
        // Null values become the same placeholders disconnectBluetooth shows, keeping the labels
        // consistent.
        this.connectedDeviceName = (deviceName != null) ? deviceName : "Desconocido";
        this.connectedDeviceAddress = (deviceAddress != null) ? deviceAddress : "Desconocida";
        // Marked connected without consulting arduinoService, so the status reads Conectado before
        // any live link exists.
        this.isBluetoothConnected = true;

        if (view != null) {
            view.updateBluetoothStatus("Conectado", android.R.color.holo_green_dark);
            view.updateDeviceInfo(this.connectedDeviceName, this.connectedDeviceAddress);
            view.showMessage("Conectado a: " + connectedDeviceName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onArduinoResponseReceived(ArduinoResponse response) {
        if (view != null) {
            // Verificar si la respuesta contiene un código
            if (response.getCodigo() != null && !response.getCodigo().isEmpty()) {
                view.onCodeReceivedFromArduino(response.getCodigo());
            }
            // Mostrar mensajes de error si existen
            else if (response.hasError()) {
                view.showMessage("Error Arduino: " + response.getError());

            }
            // Mostrar mensaje informativo para otros casos
            else {
                view.showMessage("Respuesta de Arduino: " + response.getMensaje());
            }
        }
    }

    private void updateBluetoothStatus() {
        if (view != null) {
            if (isBluetoothConnected) {
                view.updateBluetoothStatus("Conectado", android.R.color.holo_green_dark);
            } else {
                view.updateBluetoothStatus("Desconectado", android.R.color.darker_gray);
            }
        }
    }

    // MÉTODOS PARA EL MAPA
    @Override
    public void onMapReady() {
        // updateLocation only draws on the map once this flag is true.
        isMapReady = true;
        Log.d("HomePresenter", "Mapa listo");

        // Solicitar permisos de ubicación después de que el mapa esté listo
        if (view != null) {
            // Permission is requested only after the map is ready, so setupMap in the grant
            // callback has a map to configure.
            view.requestLocationPermission();
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        hasLocationPermission = true;
        Log.d("HomePresenter", "Permiso de ubicación concedido");

        // Configurar el mapa y obtener ubicación actual
        if (view != null) {
            view.setupMap();
            // requestCurrentLocation here only logs; coordinates enter the presenter through
            // updateLocation.
            requestCurrentLocation();
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        hasLocationPermission = false;
        Log.w("HomePresenter", "Permiso de ubicación denegado");

        if (view != null) {
            view.showLocationError("Se necesita permiso de ubicación para mostrar el mapa");
        }
    }

    @Override
    public void requestCurrentLocation() {
        Log.d("HomePresenter", "Solicitando ubicación actual");
    }

    @Override
    public void updateLocation(double latitude, double longitude) {
        // Stored even when the map is not ready or no view is attached, so server requests still
        // use the latest fix.
        currentLatitude = latitude;
        currentLongitude = longitude;

        if (view != null && isMapReady) {
            view.updateMapLocation(latitude, longitude);
            view.centerMapOnLocation(latitude, longitude);
            Log.d("HomePresenter", "Ubicación actualizada: " + latitude + ", " + longitude);
        }
    }

    // MÉTODOS PARA LA INTEGRACIÓN
    public void setArduinoService(ArduinoService service) {
        // Needed before openLock or sendJsonToArduino can send anything.
        this.arduinoService = service;
    }

    public boolean isBluetoothConnected() {
        return isBluetoothConnected;
    }

    public String getUserId() {
        return userId;
    }

    public double getCurrentLatitude() {
        return currentLatitude;
    }

    public double getCurrentLongitude() {
        return currentLongitude;
    }

    @Override
    public void checkLocationValidity(double latitude, double longitude) {
        // Verificar si está usando GPS falso
        isGpsValid = !MockLocationDetector.isUsingFakeGPS(context);

        // Verificar geocercas
        checkGeofenceStatus(latitude, longitude);

        // Both flags are refreshed first so the button reflects this check, not the previous one.
        updateConnectButtonState();
    }

    /**
     * The coordinates are not used; the result depends only on whether a user id is known.
     */
    private void checkGeofenceStatus(double latitude, double longitude) {
        // Sin usuario asignado no se está en ninguna geocerca;
        // con usuario se conserva el estado establecido con setGeofenceStatus
        if (userId == null || userId.isEmpty()) {
            isInGeofence = false;
        }
    }

    private void updateConnectButtonState() {
        if (view != null) {
            // Example: GPS valid but outside the geofence gives false, and the view receives both
            // flags to explain why.
            boolean canConnect = isGpsValid && isInGeofence;
            view.updateConnectButtonState(canConnect, isGpsValid, isInGeofence);
        }
    }

    @Override
    public boolean isInGeofence() {
        return isInGeofence;
    }

    @Override
    public boolean isGpsValid() {
        return isGpsValid;
    }

    @Override
    public void setGeofenceStatus(boolean isInGeofence) {
        this.isInGeofence = isInGeofence;
        // Each setter pushes the button state at once, so the view never shows a stale
        // combination.
        updateConnectButtonState();
    }

    @Override
    public void setGpsValidity(boolean isValid) {
        this.isGpsValid = isValid;
        updateConnectButtonState();
    }

    @Override
    public void setCurrentGeofence(String geofenceId, Double latitud, Double longitud) {
        // Replaces the previous geofence wholesale; passing null clears the id sent with later
        // code requests.
        this.currentGeofenceId = geofenceId;
        this.geofenceLatitud = latitud;
        this.geofenceLongitud = longitud;
        Log.d("HomePresenter", "Geocerca actualizada: ID=" + geofenceId + ", Lat=" + latitud + ", Lng=" + longitud);
    }

    private String getConnectedMac() {
        // Returns the stored address rather than querying the service, so it reflects the last
        // selection.
        return connectedDeviceAddress;
    }

}
