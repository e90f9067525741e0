/*
 * Drives a home screen that lets the user open a Bluetooth link to a device through ArduinoService
 * only while the current location is not flagged as mock and lies inside one of the geofences the
 * server returns for this user. Fused location updates feed HomePresenter and the geofence checks,
 * which set isGpsValid and isInGeofence; updateConnectButtonUI turns those two flags into the
 * connect button's visibility. Once connected, iniciarProceso asks the device for a code, the
 * presenter is handed that code with the selected mode, and the code that comes back through
 * onCodeReceivedFromServer is sent to the device. A non-empty token in the device's reply inflates
 * the panel for the chosen mode, whose buttons send JSON orders carrying that token. JSON arrays
 * of events from the device go into a local database, and status frames refresh the Estatus panel.
 */
package com.app.llavedigital.home;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.llavedigital.R;
import com.app.llavedigital.bluetooth.ArduinoService;
import com.app.llavedigital.bluetooth.DeviceListActivity;
import com.app.llavedigital.db.DatabaseManager;
import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.login.LoginActivity;
import com.app.llavedigital.maps.MapsHelper;
import com.app.llavedigital.models.ArduinoResponse;
import com.app.llavedigital.models.EstatusData;
import com.app.llavedigital.models.GeofenceRequest;
import com.app.llavedigital.models.GeofenceResponse;
import com.app.llavedigital.network.ApiClient;
import com.app.llavedigital.services.TrackingService;
import com.app.llavedigital.utils.AlertManager;
import com.app.llavedigital.utils.MockLocationDetector;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the presenter's view and as the map-ready callback. Location, map and Retrofit
 * callbacks reach it on the main thread, and ArduinoService callbacks post their view work with
 * runOnUiThread, so the state fields below are mostly touched from the main thread.
 */
public class HomeActivity extends AppCompatActivity implements HomeContract.View, OnMapReadyCallback {
    
    /**
     * Receives this activity as its view in onCreate and is detached in onDestroy; this class asks
     * it for the connection state, the user id and the last coordinates it holds.
     */
    private HomePresenter presenter;
    
    // UI Components
    private TextView tvUserName, tvUserEmail, tvBluetoothStatus, tvDeviceName, tvDeviceAddress, tvLockStatus;
    /**
     * updateConnectButtonUI shows at most one of these two warnings at a time, and hides both when
     * GPS is valid and the phone is inside a geofence.
     */
    private TextView tvGeofenceWarning, tvGpsSpoofingWarning;
    /**
     * Its background resource comes from the color resource that updateBluetoothStatus is given,
     * and showBluetoothError replaces it with the red error color.
     */
    private View viewBluetoothStatus;
    /**
     * Hidden at start; only updateConnectButtonUI makes it visible, and only while GPS is valid,
     * the phone is inside a geofence and no link is up. updateUIState hides it again once
     * connected.
     */
    private Button btnConnectBluetooth;
    /**
     * Visible only while connected, with a mode other than 0 selected and no token yet; a click
     * sends the code request to the device.
     */
    private MaterialButton btnComenzar;
    private BottomNavigationView bottomNavigationView;
    /**
     * Mode picker whose entries map to selectedOpcion; it is shown while connected and hidden as
     * soon as a token is held, so the mode cannot change mid-session.
     */
    private Spinner spinnerOperationMode;
    /**
     * Holds the single panel inflated by cargarInterfaz; updateEstatusUI reads its first child, so
     * it must contain that panel and nothing else.
     */
    private FrameLayout containerInterfaces;
    
    // Maps
    private GoogleMap googleMap;
    
    // Utilities
    private AlertManager alertManager;
    /**
     * Gives both the cached fix used to center the map and the stream of updates that drives the
     * geofence checks.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Created once and reused, so requestLocationUpdates and removeLocationUpdates refer to the
     * same callback object and a repeated request replaces the earlier one.
     */
    private LocationCallback fusedLocationCallback;
    /**
     * Stays null when the hardware lacks Bluetooth or has no adapter; enableBluetooth checks for
     * that before use.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * A new instance is built for each connection in connectToBluetoothDevice; it stays null until
     * the user first picks a device, and every sender checks for that.
     */
    private ArduinoService arduinoService;
    /**
     * Built in onMapReady; setupMap and updateMapLocation do nothing with the map until it exists.
     */
    private MapsHelper mapsHelper;
    /**
     * Bound to the main thread in onCreate; it runs the one delayed geofence load, and onDestroy
     * removes anything still pending.
     */
    private Handler locationUpdateHandler;
    
    // Geofence - marcadores dibujados en el mapa
    private List<Circle> geofenceCircles = new ArrayList<>();
    /**
     * Shapes drawn for geofences are kept here so a later redraw can remove just these instead of
     * clearing the whole map.
     */
    private List<Polygon> geofencePolygons = new ArrayList<>();
    /**
     * The first draw clears the whole map; after that only the tracked shapes are removed.
     */
    private boolean isFirstDraw = true;
    
    // Estado
    private boolean isInGeofence = false;
    /**
     * Starts true and becomes false as soon as MockLocationDetector flags the location;
     * updateConnectButtonUI hides the connect button whenever it is false.
     */
    private boolean isGpsValid = true;
    /**
     * Set while a first geofence load is in flight, so a delayed load and location-driven calls
     * cannot start a second one at the same time.
     */
    private boolean isLoadingGeofences = false;
    /**
     * Geofences from the server around the first fix; the list is replaced only by the first
     * successful load and is then tested locally on each fix.
     */
    private List<GeofenceResponse.Geofence> nearbyGeofences = new ArrayList<>();
    /**
     * Set once after the first successful load and never cleared in this class, so later fixes are
     * tested against that same list.
     */
    private boolean hasLoadedGeofences = false;
    // Geocerca actual donde está el usuario
    private GeofenceResponse.Geofence currentGeofence = null;
    // Estado de opciones
    private int selectedOpcion = 0;
    private boolean isEstatusMode = false;
    /**
     * Becomes true when the device returns a non-empty token; it gates every order sender and
     * switches updateUIState from the picker and start button to the panel.
     */
    private boolean hasValidToken = false;
    /**
     * Sent back to the device inside every order; it is cleared together with hasValidToken.
     */
    private String tokenFromArduino = "";
    /**
     * Set when a token arrives in Estatus mode; status frames only reach the panel while it is
     * true.
     */
    private boolean isReceivingEstatusData = false;

   /**
    * Running sum of rows that guardarEventosEnBD reports as inserted since this activity was
    * created; it is shown as the session total.
    */
   private int contadorEventosRecibidos = 0;

   /**
    * Name of the last geofence found to contain the phone; it keeps that value after the phone
    * leaves the zone.
    */
   private String insideGeofenceName = "";

    
    /**
     * Delay in milliseconds before onMapReady's one geofence load; if a location update has
     * already started or finished a load by then, the delayed run returns early.
     */
    private static final long GEOFENCE_LOAD_DELAY = 2000;
    /**
     * Activity result codes: 1 answers the system enable-Bluetooth request, 2 answers the bulk
     * permission request and 101 answers the device picker.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_PERMISSIONS = 2;
     private static final int REQUEST_SELECT_DEVICE = 101;

    /**
     * The order matters: the location client and alertManager exist before anything that uses
     * them, initViews runs before initBluetooth (which may disable the connect button) and before
     * updateUIState, and the presenter is attached before loadUserData and initBluetooth call into
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        alertManager = new AlertManager(this);
        
        presenter = new HomePresenter(this);
        presenter.attachView(this);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        initViews();
        setupSpinner();
        setupBottomNavigation();
        presenter.loadUserData();
        initBluetooth();
        setupMapFragment();
        // A Handler made with no looper binds to the calling thread, here the main thread, so the
        // delayed geofence load runs there.
        locationUpdateHandler = new Handler();
        setupListeners();
        updateUIState();
        updateConnectButtonUI();
        //inicializa tracking

         checkAndStartService();
    }

    /**
     * Starts TrackingService as a foreground service only for a logged-in session that holds
     * BLUETOOTH_CONNECT and has no instance already running. onRequestPermissionsResult calls it
     * again once permissions are granted, so a first run without permission is retried there.
     */
    private void checkAndStartService() {
    SessionManager session = new SessionManager(this);
    if (session.isLoggedIn()) {
        // Verificar permisos antes de iniciar el servicio
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) 
                != PackageManager.PERMISSION_GRANTED) {
            Log.w("HomeActivity", "⏸️ Sin BLUETOOTH_CONNECT, no se arranca TrackingService");
            return;
        }
        
        // The running check keeps repeat calls from onCreate and from the permission result from
        // issuing a second start request.
        if (!isServiceRunning(TrackingService.class)) {
            Log.i("HomeActivity", "🔄 Iniciando servicio de tracking");
            Intent serviceIntent = new Intent(this, TrackingService.class);
            startForegroundService(serviceIntent);
        }
    }
}

    /**
     * Matches on the fully qualified class name of each entry that getRunningServices returns; the
     * Integer.MAX_VALUE limit means no entry is cut off by the count.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Must run before any method that touches these views; the find calls are tied to the ids in
     * activity_home.
     */
    private void initViews() {
        tvUserName = findViewById(R.id.tvUserName);
        tvUserEmail = findViewById(R.id.tvUserEmail);
        tvBluetoothStatus = findViewById(R.id.tvBluetoothStatus);
        viewBluetoothStatus = findViewById(R.id.viewBluetoothStatus);
        btnConnectBluetooth = findViewById(R.id.btnConnectBluetooth);
        btnComenzar = findViewById(R.id.btnComenzar);
        tvDeviceName = findViewById(R.id.tvDeviceName);
        tvDeviceAddress = findViewById(R.id.tvDeviceAddress);
        tvLockStatus = findViewById(R.id.tvLockStatus);
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        spinnerOperationMode = findViewById(R.id.spinnerOperationMode);
        containerInterfaces = findViewById(R.id.container_interfaces);
        tvGeofenceWarning = findViewById(R.id.tvGeofenceWarning);
        tvGpsSpoofingWarning = findViewById(R.id.tvGpsSpoofingWarning);
        
        // ✅ BOTÓN SIEMPRE OCULTO AL INICIO
        btnConnectBluetooth.setVisibility(View.GONE);
        // Start state: the geofence warning reads as still verifying until the first geofence
        // check settles it, and the spoofing warning stays hidden.
        tvGeofenceWarning.setVisibility(View.VISIBLE);
        tvGpsSpoofingWarning.setVisibility(View.GONE);
        tvGeofenceWarning.setText("Verificando ubicación...");
        tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
    }
    
    /**
     * Fills the picker from R.array.operation_modes and turns the chosen entry's text into
     * selectedOpcion: 0 for the placeholder, 4 for opening, 3 for configuration and 2 for status.
     */
    private void setupSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
            this,
            R.array.operation_modes,
            R.layout.spinner_item
        );
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerOperationMode.setAdapter(adapter);
        
        spinnerOperationMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The switch matches exact entry text, so an entry whose text matches no case
                // leaves selectedOpcion as it was.
                String selectedOption = parent.getItemAtPosition(position).toString();
                
                switch (selectedOption) {
                    // Going back to the placeholder drops any token and hides the panel, so a new
                    // code exchange is needed before more orders.
                    case "Modo de Operación":
                        selectedOpcion = 0;
                        isEstatusMode = false;
                        hasValidToken = false;
                        tokenFromArduino = "";
                        containerInterfaces.setVisibility(View.GONE);
                        break;
                    // Choosing a real mode keeps any token already held; the numbers feed
                    // cargarInterfaz and the server code request.
                    case "Abrir Chapa":
                        selectedOpcion = 4;
                        isEstatusMode = false;
                        break;
                    case "Configuración":
                        selectedOpcion = 3;
                        isEstatusMode = false;
                        break;
                    case "Estatus":
                        selectedOpcion = 2;
                        isEstatusMode = true;
                        break;
                }
                // The buttons and panel follow the new selection at once.
                updateUIState();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Only the option is reset here; token state is left as it is.
                selectedOpcion = 0;
                updateUIState();
            }
        });
    }
    
    /**
     * Derives visibility from the connection state and the token. For example, connected with
     * option 4 and no token shows the picker and the start button and hides the panel; once a
     * token arrives the picker and the start button go and the panel shows.
     */
    private void updateUIState() {
        runOnUiThread(() -> {
            boolean isConnected = presenter.isBluetoothConnected();
            
            if (isConnected && !hasValidToken) {
                spinnerOperationMode.setVisibility(View.VISIBLE);
            } else {
                spinnerOperationMode.setVisibility(View.GONE);
            }
            
            if (isConnected && selectedOpcion != 0 && !hasValidToken) {
                btnComenzar.setVisibility(View.VISIBLE);
            } else {
                btnComenzar.setVisibility(View.GONE);
            }
            
            if (hasValidToken && selectedOpcion != 0) {
                containerInterfaces.setVisibility(View.VISIBLE);
            } else {
                containerInterfaces.setVisibility(View.GONE);
            }
            
            // When connected the connect button is hidden here; when not connected only its text
            // changes, because its visibility also depends on the GPS and geofence checks in
            // updateConnectButtonUI.
            if (isConnected) {
                btnConnectBluetooth.setText("DESCONECTAR BLUETOOTH");
                btnConnectBluetooth.setVisibility(View.GONE);
            } else {
                btnConnectBluetooth.setText("CONECTAR BLUETOOTH");
            }
        });
    }
    
    /**
     * Puts the geofence label back to the verifying text; the device error callback calls it
     * before disconnecting.
     */
    public void resetGeofenceStatus() {
        runOnUiThread(() -> {
            tvGeofenceWarning.setVisibility(View.VISIBLE);
            tvGeofenceWarning.setText("Verificando ubicación...");
            tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
        });
    }
    
    /**
     * Only logout has an effect; the other known items consume the click, and an unknown id
     * returns false so the selection does not change.
     */
    private void setupBottomNavigation() {
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                
                if (id == R.id.navigation_home) {
                    return true;
                } else if (id == R.id.navigation_dashboard) {
                    Log.i("NAVIGATION", "Dashboard seleccionado");
                    return true;
                } else if (id == R.id.navigation_notifications) {
                    Log.i("NAVIGATION", "Notificaciones seleccionado");
                    return true;
                } else if (id == R.id.navigation_logout) {
                    logout();
                    return true;
                }
                return false;
            }
        });
        // Selecting home here fires the listener once, and that branch just returns true.
        bottomNavigationView.setSelectedItemId(R.id.navigation_home);
    }
    
    /**
     * The confirm action stops the tracking service and closes the device link before
     * presenter.logout; navigateToLogin is the view callback that then leaves this screen.
     */
    private void logout() {
        alertManager.showConfirmWithLayout(
            "Cerrar Sesión",
            "¿Estás seguro de que deseas cerrar sesión?",
            () -> {
                stopService(new Intent(this, TrackingService.class));
                if (arduinoService != null) {
                    arduinoService.disconnect();
                }
                presenter.logout();
            },
            null
        );
    }
    
    /**
     * Gives up with an alert and a disabled connect button when the hardware lacks Bluetooth or no
     * adapter is returned; otherwise it requests permissions and starts the presenter's Bluetooth
     * setup.
     */
    private void initBluetooth() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            alertManager.showAlert("Bluetooth no soportado", "Tu dispositivo no soporta Bluetooth", AlertManager.AlertType.ERROR);
            btnConnectBluetooth.setEnabled(false);
            return;
        }
        
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        
        if (bluetoothAdapter == null) {
            alertManager.showAlert("Bluetooth no disponible", "El adaptador Bluetooth no está disponible", AlertManager.AlertType.ERROR);
            btnConnectBluetooth.setEnabled(false);
            return;
        }
        
        // presenter.initBluetooth runs at once even if permissions are still pending;
        // onRequestPermissionsResult runs it again after a full grant.
        checkPermissions();
        presenter.initBluetooth(this);
    }
    
    /**
     * Asks for all three permissions in one dialog as soon as any one is missing; the return stops
     * the loop from issuing the same request again.
     */
    private void checkPermissions() {
        String[] permissions = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        };
        
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                return;
            }
        }
    }
    
    private void setupListeners() {
        btnConnectBluetooth.setOnClickListener(v -> {
            // Not connected leads to enabling Bluetooth or the device picker; connected
            // disconnects and drops the token.
            if (!presenter.isBluetoothConnected()) {
                enableBluetooth();
            } else {
                presenter.disconnectBluetooth();
                resetAllStates();
            }
        });
        
        btnComenzar.setOnClickListener(v -> iniciarProceso());
    }
    
  
    
    /**
     * Clears the token and hides the panel but keeps selectedOpcion, so after reconnecting the
     * same mode can request a code again.
     */
    private void resetAllStates() {
        hasValidToken = false;
        tokenFromArduino = "";
        containerInterfaces.setVisibility(View.GONE);
        updateUIState();
    }
    
    /**
     * Needs a connection according to the presenter, a service instance and a chosen mode. It
     * sends {"solicitud":1}, and the device's answer comes back through the ArduinoService
     * callback set up in connectToBluetoothDevice.
     */
    private void iniciarProceso() {
        if (presenter.isBluetoothConnected() && arduinoService != null && selectedOpcion != 0) {
            Log.i("PROCESO", "Solicitando código al Arduino...");
            tvLockStatus.setText("Solicitando código...");
            tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
            arduinoService.sendStringToArduino("{\"solicitud\":1}");
            Log.d("ARDUINO_ENVIADO", "{\"solicitud\":1}");
        } else {
            alertManager.showAlert("Acción requerida", "Primero conecta el dispositivo Bluetooth y selecciona un modo", AlertManager.AlertType.WARNING);
        }
    }

    private void setupMapFragment() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // If the layout has no map fragment, onMapReady never runs and neither the map nor the
            // delayed geofence load is set up.
            mapFragment.getMapAsync(this);
        }
    }
    
    /**
     * Stores the map and helper and tells the presenter first; the rest needs fine location
     * permission and is skipped without it, leaving setupMap and requestLocationPermission to the
     * presenter.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        mapsHelper = new MapsHelper(googleMap);
        presenter.onMapReady();
        
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            
            // The cached fix centers the map right away, while the update stream takes over once
            // fixes arrive.
            centerMapOnLastKnownLocation();
            getRealTimeLocation();
            
            // One-shot load; if checkLocationRequirements has already started or finished a load,
            // the flags make it a no-op.
            locationUpdateHandler.postDelayed(() -> {
                if (!hasLoadedGeofences && !isLoadingGeofences) {
                    loadNearbyGeofences();
                }
            }, GEOFENCE_LOAD_DELAY);
        }
    }
    
    /**
     * Animates to the cached fix at zoom 18; with no cached fix it uses a fixed fallback
     * coordinate pair at the same zoom.
     */
    private void centerMapOnLastKnownLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        
        fusedLocationClient.getLastLocation()
            .addOnSuccessListener(this, location -> {
                // The task completes later, so the map reference is checked again inside the
                // listener.
                if (googleMap != null) {
                    if (location != null) {
                        LatLng lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLocation, 18f));
                        Log.d("MAP_CENTER", "📍 Última ubicación: " + location.getLatitude() + ", " + location.getLongitude());
                    } else {
                        LatLng defaultLocation = new LatLng(-33.4489, -70.6693);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(defaultLocation, 18f));
                        Log.d("MAP_CENTER", "📍 Ubicación por defecto");
                    }
                }
            });
    }
    
    /**
     * Starts the first geofence load at most once at a time and not after a success; it returns
     * early when loaded, already loading, or when the presenter has no user id. The flag is set
     * before the asynchronous location call so a second caller in the meantime backs off.
     */
    private void loadNearbyGeofences() {
        if (hasLoadedGeofences || isLoadingGeofences || presenter.getUserId() == null) {
            Log.d("GEOFENCE", "Geocercas ya cargadas o cargando, ignorando solicitud");
            return;
        }
        
        isLoadingGeofences = true;
        Log.d("GEOFENCE", "Cargando geocercas del servidor (única vez)...");
        getRealTimeLocationForGeofences();
    }
    
    /**
     * Takes one high-accuracy fix and passes it to the server check as an initial load. The
     * no-permission, null-fix and failure paths clear isLoadingGeofences so a later call can try
     * again.
     */
    private void getRealTimeLocationForGeofences() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isLoadingGeofences = false;
            return;
        }
        
        fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener(this, location -> {
                if (location != null) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    // On this path the flag is cleared by the Retrofit callback in
                    // checkGeofenceWithServer.
                    checkGeofenceWithServer(lat, lng, true);
                } else {
                    isLoadingGeofences = false;
                    showLocationError("No se pudo obtener ubicación");
                }
            })
            .addOnFailureListener(this, e -> {
                isLoadingGeofences = false;
                Log.e("GEOFENCE", "Error: " + e.getMessage());
            });
    }
    
    /**
     * Tries the cached fix first because it costs nothing; when it is absent or the call fails, it
     * falls back to a fresh high-accuracy fix.
     */
    private void getLastKnownLocationForGeofence() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        
        fusedLocationClient.getLastLocation()
            .addOnSuccessListener(this, location -> {
                if (location != null) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    checkGeofenceWithServer(lat, lng, true);
                } else {
                    getRealTimeLocationForGeofences();
                }
            })
            .addOnFailureListener(this, e -> {
                Log.e("GEOFENCE", "Error getLastLocation: " + e.getMessage());
                getRealTimeLocationForGeofences();
            });
    }
    
    @Override
    public void showUserData(String name, String email) {
        runOnUiThread(() -> {
            tvUserName.setText("👤 " + name);
            tvUserEmail.setText(email);
        });
    }
    
    /**
     * Also reruns updateUIState so the picker, start button and connect button follow the new
     * connection state.
     */
    @Override
    public void updateBluetoothStatus(String status, int colorResId) {
        runOnUiThread(() -> {
            tvBluetoothStatus.setText(status);
            viewBluetoothStatus.setBackgroundResource(colorResId);
            updateUIState();
        });
    }
    
    /**
     * Shows the error and marks the indicator red; it does not change the token or any connection
     * flag.
     */
    @Override
    public void showBluetoothError(String error) {
        runOnUiThread(() -> {
            alertManager.showAlert("Error Bluetooth", error, AlertManager.AlertType.ERROR);
            tvBluetoothStatus.setText("Error");
            viewBluetoothStatus.setBackgroundResource(android.R.color.holo_red_light);
        });
    }
    
    @Override
    public void updateDeviceInfo(String name, String address) {
        runOnUiThread(() -> {
            tvDeviceName.setText(name);
            tvDeviceAddress.setText(address);
        });
    }
    
    /**
     * Shows the message in the status label in blue; hideProgress only logs, so that text stays
     * until something else overwrites it.
     */
    @Override
    public void showProgress(String message) {
        runOnUiThread(() -> {
            Log.i("PROGRESO", message);
            tvLockStatus.setText(message);
            tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
        });
    }
    
    @Override
    public void hideProgress() {
        runOnUiThread(() -> {
            Log.i("PROGRESO", "Operación completada");
        });
    }
    
    /**
     * Same label as showProgress, in green; the geofence code also uses it for zone entry and exit
     * notices.
     */
    @Override
    public void showMessage(String message) {
        runOnUiThread(() -> {
            Log.i("MENSAJE", message);
            tvLockStatus.setText(message);
            tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
        });
    }
    
    /**
     * Hands the device's code and the current mode to the presenter; the server's answer returns
     * through onCodeReceivedFromServer.
     */
    @Override
    public void onCodeReceivedFromArduino(String code) {
        runOnUiThread(() -> {
            tvLockStatus.setText("Código Arduino: " + code);
            tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
            Log.i("ARDUINO_RECIBIDO", "Código: " + code);
            Log.d("SERVIDOR_ENVIADO", "Enviando código al servidor: " + code);
            presenter.requestCodeFromServerWithOption(code, selectedOpcion);
        });
    }
    
    /**
     * The label shows the server code while the log prints a placeholder; the code is then sent on
     * to the device as a codigo message.
     */
    @Override
    public void onCodeReceivedFromServer(String code) {
        runOnUiThread(() -> {
            tvLockStatus.setText("Código Servidor: " + code);
            tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
            Log.i("SERVIDOR_RECIBIDO", "Código: <oculto>");
            sendJsonCodeToArduino(code);
        });
    }
    
    /**
     * CLEAR_TASK together with NEW_TASK removes this activity and the rest of its task, so Back
     * from the login screen cannot return here.
     */
    @Override
    public void navigateToLogin() {
        runOnUiThread(() -> {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | 
                           Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
    }
    
    @Override
    public void updateLockStatus(String status, int colorResId) {
        runOnUiThread(() -> {
            tvLockStatus.setText(status);
            tvLockStatus.setTextColor(ContextCompat.getColor(this, colorResId));
        });
    }
    
    /**
     * Called by the presenter; moveCamera jumps to zoom 12 at once, and the updates started here
     * then animate to zoom 18 around each fix.
     */
    @Override
    public void setupMap() {
        runOnUiThread(() -> {
            if (mapsHelper != null && googleMap != null) {
                mapsHelper.setupMap();
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    googleMap.getUiSettings().setZoomControlsEnabled(true);
                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(12));
                    getRealTimeLocation();
                }
            }
        });
    }
    
    /**
     * Asks for fine location through Dexter and reports the outcome to the presenter; on a
     * rationale prompt the request simply goes on.
     */
    @Override
    public void requestLocationPermission() {
        runOnUiThread(() -> {
            Dexter.withContext(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        presenter.onLocationPermissionGranted();
                    }
                    
                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        presenter.onLocationPermissionDenied();
                    }
                    
                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
        });
    }
    
    @Override
    public void showLocationError(String error) {
        runOnUiThread(() -> {
            alertManager.showAlert("Error de Ubicación", error, AlertManager.AlertType.ERROR);
        });
    }
    
    /**
     * Each call animates the camera to zoom 18 on the point; the geofence test runs only once a
     * non-empty list has been loaded.
     */
    @Override
    public void updateMapLocation(double latitude, double longitude) {
        runOnUiThread(() -> {
            if (mapsHelper != null && googleMap != null) {
                LatLng currentLocation = new LatLng(latitude, longitude);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 18f));
            }
            
            if (hasLoadedGeofences && !nearbyGeofences.isEmpty()) {
                checkIfInAnyGeofence(latitude, longitude);
                updateConnectButtonUI();
            }
        });
    }
    
    @Override
    public void centerMapOnLocation(double latitude, double longitude) {
        runOnUiThread(() -> {
            if (googleMap != null) {
                LatLng location = new LatLng(latitude, longitude);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 18f));
            }
        });
    }
    
    /**
     * Asks for high-accuracy updates every 3000 ms that are delivered only after at least 5 m of
     * movement, on the main looper so the callback can touch views and fields directly.
     */
    private void getRealTimeLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        
        if (fusedLocationCallback == null) {
            fusedLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(@NonNull LocationResult locationResult) {
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        // The presenter gets the fix first; checkLocationRequirements reads
                        // coordinates back through the presenter rather than from this fix.
                        presenter.updateLocation(latitude, longitude);
                        checkLocationRequirements();
                        
                        if (hasLoadedGeofences) {
                            checkIfInAnyGeofence(latitude, longitude);
                            updateConnectButtonUI();
                        }
                    }
                }
            };
        }
        
        LocationRequest locationRequest = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 3000)
                .setMinUpdateDistanceMeters(5)
                .build();
        
        fusedLocationClient.requestLocationUpdates(
                locationRequest,
                fusedLocationCallback,
                Looper.getMainLooper()
        );
    }
    
    /**
     * Does nothing if updates were never requested, since the callback is created only by
     * getRealTimeLocation.
     */
    private void stopLocationUpdates() {
        if (fusedLocationClient != null && fusedLocationCallback != null) {
            fusedLocationClient.removeLocationUpdates(fusedLocationCallback);
            Log.d("LOCATION", "Actualizaciones detenidas");
        }
    }
    
    /**
     * With the adapter off, it asks the system to turn it on and returns; the device picker opens
     * from onActivityResult after RESULT_OK. Without BLUETOOTH_CONNECT the enable request is not
     * sent at all.
     */
    private void enableBluetooth() {
        if (bluetoothAdapter == null) {
            alertManager.showAlert("Bluetooth no disponible", "El adaptador Bluetooth no está disponible", AlertManager.AlertType.ERROR);
            return;
        }
        
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
            return;
        }
        
        startDeviceDiscovery();
    }
    
    /**
     * DeviceListActivity returns the chosen device under SELECTED_DEVICE_NAME and
     * SELECTED_DEVICE_ADDRESS, which onActivityResult reads.
     */
    private void startDeviceDiscovery() {
        Intent intent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_DEVICE);
    }
    
    /**
     * Records the address for stored events and opens a link through a fresh ArduinoService; the
     * callback below routes connection results, raw lines, parsed JSON and status frames back into
     * this activity.
     */
    private void connectToBluetoothDevice(BluetoothDevice device) {
        connectedDeviceMac = device.getAddress();
        arduinoService = new ArduinoService();
        arduinoService.connectToDevice(device, new ArduinoService.ArduinoCallback() {
                @Override
                public void onConnectionSuccess() {
        runOnUiThread(() -> {
            try {
                // 1. Verificar permiso ANTES de cualquier operación Bluetooth
                if (ActivityCompat.checkSelfPermission(HomeActivity.this, 
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // Si no hay permiso, lo pedimos y salimos
                    ActivityCompat.requestPermissions(HomeActivity.this, 
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 
                            102);
                    // Without the permission it stops here, before the presenter is told about the
                    // device or tracking is started.
                    return; // No intentamos más, esperamos el permiso
                }
                
                // 2. Ya tenemos permiso, obtenemos datos del device
                // IMPORTANTE: getName() SOLO funciona con permiso
                String deviceName = (device.getName() != null) ? device.getName() : "Dispositivo";
                String deviceAddress = device.getAddress();
                
                // 3. Conectar al Arduino
                presenter.connectToSelectedDevice(deviceName, deviceAddress);
                // The presenter receives the device details and then this service instance;
                // updateUIState afterwards reads the connection state from the presenter.
                presenter.setArduinoService(arduinoService);
                
                // 4. Iniciar TrackingService (CON PERMISO VERIFICADO)
                Intent trackingIntent = new Intent(HomeActivity.this, TrackingService.class);
                // The same address is put under both extra keys.
                trackingIntent.putExtra("DEVICE_ADDRESS", deviceAddress);
                trackingIntent.putExtra("DEVICE_MAC", deviceAddress);
                
                // Envolver en try-catch para SecurityException
                try {
                    // Caught on its own so a refused service start does not skip the UI updates
                    // that follow.
                    startForegroundService(trackingIntent);
                    Log.i("BLUETOOTH", "📡 Servicio de tracking iniciado");
                } catch (SecurityException e) {
                    Log.e("BLUETOOTH", "❌ No se pudo arrancar servicio: " + e.getMessage());
                }
                
                updateUIState();
                Log.i("BLUETOOTH", "✅ Conectado a: " + deviceName + " (" + deviceAddress + ")");
                
                tvLockStatus.setText("Conectado: " + deviceName);
                tvLockStatus.setTextColor(ContextCompat.getColor(HomeActivity.this, 
                        android.R.color.holo_green_dark));
                
                Toast.makeText(HomeActivity.this, "Conectado a " + deviceName, Toast.LENGTH_SHORT).show();
                
            } catch (Exception e) {
                // Any other failure in the success path is shown as an alert; the link itself is
                // not closed here.
                Log.e("BLUETOOTH", "Error en conexión: " + e.getMessage());
                alertManager.showAlert("Error de Conexión", 
                    "No se pudo completar la conexión: " + e.getMessage(), 
                    AlertManager.AlertType.ERROR);
            }
        });
    }
                
                @Override
                public void onConnectionError(String error) {
                    runOnUiThread(() -> {
                        alertManager.showAlert("Error de conexión", "Error de conexión: " + error, AlertManager.AlertType.ERROR);
                        updateUIState();
                    });
                }
                
                @Override
                public void onDataReceived(String data) {
                    // Each raw line is also scanned by checkForErrorOrTokenNull, separately from
                    // the parsed onJsonReceived path.
                    Log.d("ARDUINO_DATOS", "Datos recibidos: " + data);
                     // Verificar si es error o token null
            checkForErrorOrTokenNull(data);
                }
                
               
// A mensaje that starts with "[" after trimming is a batch of events: it is stored and none of the
// token handling runs. For example, a mensaje of [{"lat":..,"lon":..,"datetime":..}] goes straight
// to guardarEventosEnBD.
@Override
                public void onJsonReceived(ArduinoResponse response) {

                    String mensaje = response.getMensaje();
    if (mensaje != null && mensaje.trim().startsWith("[")) {
        guardarEventosEnBD(mensaje);
        return;
    }
                    Log.d("ARDUINO_RESPONSE", "=== RESPUESTA ARDUINO ===");
                    Log.d("ARDUINO_RESPONSE", "Status: " + response.getStatus());
                    Log.d("ARDUINO_RESPONSE", "Mensaje: " + response.getMensaje());
                    Log.d("ARDUINO_RESPONSE", "Token: " + (response.getToken() != null ? "<oculto>" : "null"));
                    Log.d("ARDUINO_RESPONSE", "Error: " + response.getError());
                    Log.d("ARDUINO_RESPONSE", "Codigo: " + response.getCodigo());
                    
                    runOnUiThread(() -> {
                        // A response with an error stops here, and the presenter does not see it.
                        if (response.hasError()) {
                            alertManager.showAlert("Error Arduino", response.getError(), AlertManager.AlertType.ARDUINO);
                            return;
                        }
                        
                        // Every non-error response reaches the presenter before the token is
                        // looked at.
                        presenter.onArduinoResponseReceived(response);
                        
                        // A non-empty token authorizes the session: orders become possible and the
                        // panel for selectedOpcion is inflated, so mode 4 gets the open, close and
                        // reboot panel.
                        if (response.getToken() != null && !response.getToken().isEmpty()) {
                            tokenFromArduino = response.getToken();
                            hasValidToken = true;
                            Log.i("TOKEN", "Token recibido");
                            
                            tvLockStatus.setText("Token recibido: " + response.getToken());
                            tvLockStatus.setTextColor(ContextCompat.getColor(HomeActivity.this, android.R.color.holo_green_dark));
                            
                            cargarInterfaz();
                            
      // Only mode 2 turns on the flow of status frames into the panel.
      if (selectedOpcion == 2) { // Estatus
    Log.i("ESTATUS", "✅ Modo Estatus activado");
    isReceivingEstatusData = true;
    showMessage("Modo Estatus activado - Recibiendo datos...");
}
                            
                        } else if (response.getToken() == null && response.getError() != null) {
                            alertManager.showAlert("Error Arduino", response.getError(), AlertManager.AlertType.ERROR);
                        }
                    });
                }
                
                // The presenter gets every frame; the panel updates only after a token in Estatus
                // mode. When the counter is a multiple of 10, such as 10 or 20, the label shows
                // the count.
                @Override
                public void onEstatusDataReceived(EstatusData data) {
                    Log.d("ESTATUS_DATA", "Datos #" + data.getContador() + " - Tiempo restante: " + data.getTiempoRestante() + "s");
                    
                    runOnUiThread(() -> {
                        presenter.onEstatusDataReceived(data);
                        
                        if (isReceivingEstatusData) {
                            updateEstatusUI(data);
                            
                            if (data.getContador() % 10 == 0) {
                                tvLockStatus.setText(String.format("Recibidos %d datos", data.getContador()));
                            }
                        }
                    });
                }
                
                // Any service error shows an alert, resets the geofence label, disconnects and
                // drops the token.
                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        alertManager.showAlert("Error", "Error: " + error, AlertManager.AlertType.ERROR);
                        resetGeofenceStatus();
                            presenter.disconnectBluetooth();
                        resetAllStates();
                        updateUIState();
                    });
                }
            });
    }
    /**
     * Set before the link succeeds, so each stored event carries the address picked in the device
     * list; it is empty until a device is chosen.
     */
    private String connectedDeviceMac = "";


/**
 * Each element needs lat, lon and datetime. A missing one throws, which ends the loop, is logged
 * and closes the database; rows inserted before it stay in the database. evento and estado default
 * to an empty string, and the whole object is stored as text.
 */
private void guardarEventosEnBD(String jsonArray) {
    // Opened only after the JSON parses; both the normal path and the catch close it.
    DatabaseManager dbManager = new DatabaseManager(this);
    try {
        JSONArray array = new JSONArray(jsonArray);
        // Element count of the batch, used as the denominator in the log; for example 5 elements
        // with one row not inserted logs 4/5.
        int nuevos = array.length();
        
        dbManager.open();
        int insertados = 0;
        
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            
            long id = dbManager.insertEvento(
                connectedDeviceMac,
                obj.getDouble("lat"),
                obj.getDouble("lon"),
                obj.getString("datetime"),
                obj.optString("evento", ""),
                obj.optString("estado", ""),
                obj.toString()
            );
            
            // An id of -1 is not counted as inserted.
            if (id != -1) insertados++;
        }
        
        // Obtener estadísticas
        int totalEnBD = dbManager.getTotalCount();
        // Totals are read before close, since the connection is released right after.
        int pendientes = dbManager.getPendientesCount();
        dbManager.close();
        
        // Actualizar contador de sesión
        contadorEventosRecibidos += insertados;
        
        Log.i("GUARDADO_ACTIVITY", "═══════════════════════════════");
        Log.i("GUARDADO_ACTIVITY", "📦 Guardados: " + insertados + "/" + nuevos);
        Log.i("GUARDADO_ACTIVITY", "📊 Total BD: " + totalEnBD + " | Pendientes: " + pendientes);
        Log.i("GUARDADO_ACTIVITY", "📈 Acumulado en esta sesión: " + contadorEventosRecibidos);
        Log.i("GUARDADO_ACTIVITY", "═══════════════════════════════");
        
        // Mostrar feedback visual en la UI
      mostrarResumenRecepcion(insertados, totalEnBD, pendientes);
        
    } catch (Exception e) {
        // On any failure the session counter and the on-screen summary are not updated for this
        // batch.
        Log.e("GUARDADO_ACTIVITY", "❌ Error: " + e.getMessage());
        dbManager.close();
    }
}

/**
 * Shows this batch, the session sum, the rows in the database and those still pending. For
 * example, 4 new rows after 6 earlier ones in this session reads Recibidos: 4 | Total: 10.
 */
private void mostrarResumenRecepcion(int nuevos, int totalEnBD, int pendientes) {
    runOnUiThread(() -> {
        String mensaje = "📦 Recibidos: " + nuevos + 
                        " | Total: " + contadorEventosRecibidos + 
                        " | En BD: " + totalEnBD + 
                        " | Por enviar: " + pendientes;
        
        tvLockStatus.setText(mensaje);
        tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
        
       
    });
}


/**
 * Plain substring checks on the raw line with no JSON parsing, so only the exact text
 * "token":"null" with no spaces counts as a null token. A line matching both patterns takes the
 * token branch.
 */
private void checkForErrorOrTokenNull(String line) {
    try {
        if (line.contains("\"token\":\"null\"") || line.contains("\"error\":")) {
            runOnUiThread(() -> {
                if (line.contains("\"token\":\"null\"")) {
                    Log.e("TOKEN_NULL", "Token null recibido, cerrando conexión");
                    alertManager.showAlert("Token Inválido", 
                        "El token ha expirado o es inválido", 
                        AlertManager.AlertType.ERROR);
                    // A null token ends the session: the link is closed and the token state is
                    // cleared.
                    presenter.disconnectBluetooth();
                    resetAllStates();
                } else if (line.contains("\"error\":")) {
                    Log.e("ARDUINO_ERROR", "Error recibido: " + line);
                }
            });
        }
    } catch (Exception e) {
        // The block only looks for substrings and posts to the UI thread; anything thrown while
        // doing so is logged.
        Log.e("ERROR_CHECK", "Error al verificar JSON: " + e.getMessage());
    }
}
    /**
     * Inflates the panel for the mode (4 opens abrir_chapa, 3 configuracion, 2 estatus); it does
     * nothing without a token or with mode 0.
     */
    private void cargarInterfaz() {
        runOnUiThread(() -> {
            if (!hasValidToken || selectedOpcion == 0) {
                return;
            }
            
            // Clearing first keeps exactly one child, which updateEstatusUI relies on when it
            // reads the child at index 0.
            containerInterfaces.removeAllViews();
            
            int layoutId = 0;
            switch (selectedOpcion) {
                case 4:
                    layoutId = R.layout.abrir_chapa;
                    break;
                case 3:
                    layoutId = R.layout.configuracion;
                    break;
                case 2:
                    layoutId = R.layout.estatus;
                    break;
            }
            
            if (layoutId != 0) {
                // attachToRoot is false so the container's layout params apply, and addView then
                // attaches the panel once.
                View interfaceView = getLayoutInflater().inflate(layoutId, containerInterfaces, false);
                containerInterfaces.addView(interfaceView);
                setupInterfaceListeners(interfaceView);
                containerInterfaces.setVisibility(View.VISIBLE);
                
                Log.i("INTERFAZ", "Interfaz cargada: " + layoutId);
                tvLockStatus.setText("Interfaz cargada");
            }
            
            // With the token now held, updateUIState hides the picker and the start button.
            updateUIState();
        });
    }
    
    /**
     * Wires the inflated panel's buttons for the current mode; every lookup is null-checked, so a
     * layout without a given button just leaves it unwired. Modes 4 and 2 wire the same three
     * orders.
     */
    private void setupInterfaceListeners(View view) {
        if (selectedOpcion == 4) {
            Button btnOpenLock = view.findViewById(R.id.btnOpenLock);
            Button btnCloseLock = view.findViewById(R.id.btnCloseLock);
            Button btnRestartLock = view.findViewById(R.id.btnRestartLock);
            
            if (btnOpenLock != null) btnOpenLock.setOnClickListener(v -> sendOrderToArduino("open"));
            if (btnCloseLock != null) btnCloseLock.setOnClickListener(v -> sendOrderToArduino("close"));
            if (btnRestartLock != null) btnRestartLock.setOnClickListener(v -> sendOrderToArduino("reboot"));
            
        } else if (selectedOpcion == 3) {
            Button btnSaveConfig = view.findViewById(R.id.btnSaveConfig);
            Button btnRestartLock = view.findViewById(R.id.btnRestartLock);
            
            EditText etDeviceName = view.findViewById(R.id.etDeviceName);
            RadioGroup radioGroupVersion = view.findViewById(R.id.radioGroupVersion);
            CheckBox chkGPS = view.findViewById(R.id.chkGPS);
            
            if (btnSaveConfig != null) {
                btnSaveConfig.setOnClickListener(v -> {
                    // The name is trimmed, so a name of only spaces counts as empty.
                    String name = etDeviceName != null ? etDeviceName.getText().toString().trim() : "";
                    boolean gpsEnabled = chkGPS != null && chkGPS.isChecked();
                    
                    String selectedVersion = "";
                    if (radioGroupVersion != null) {
                        int selectedId = radioGroupVersion.getCheckedRadioButtonId();
                        // -1 means no radio button is checked; the version sent is the checked
                        // button's label text.
                        if (selectedId != -1) {
                            RadioButton radioButton = view.findViewById(selectedId);
                            selectedVersion = radioButton.getText().toString();
                        }
                    }
                    
                    // Both a name and a version are required before anything is sent.
                    if (name.isEmpty() || selectedVersion.isEmpty()) {
                        alertManager.showAlert("Datos incompletos", 
                            "Ingresa el nombre del dispositivo y selecciona la versión", 
                            AlertManager.AlertType.WARNING);
                    } else {
                        sendSaveOrderToArduino(name, selectedVersion, gpsEnabled);
                    }
                });
            }
            if (btnRestartLock != null) btnRestartLock.setOnClickListener(v -> sendOrderToArduino("reboot"));
            
        } else if (selectedOpcion == 2) {
            Button btnOpenLock = view.findViewById(R.id.btnOpenLock);
            Button btnCloseLock = view.findViewById(R.id.btnCloseLock);
            Button btnRestartLock = view.findViewById(R.id.btnRestartLock);
            
            if (btnOpenLock != null) btnOpenLock.setOnClickListener(v -> sendOrderToArduino("open"));
            if (btnCloseLock != null) btnCloseLock.setOnClickListener(v -> sendOrderToArduino("close"));
            if (btnRestartLock != null) btnRestartLock.setOnClickListener(v -> sendOrderToArduino("reboot"));
        }
    }
    
    /**
     * Needs a connection, a service instance and a token. With token abc and the open button it
     * sends {"token":"abc","orden":"open"}.
     */
    private void sendOrderToArduino(String orderType) {
        if (!presenter.isBluetoothConnected() || arduinoService == null || !hasValidToken) {
            alertManager.showAlert("No conectado", "Primero conecta el dispositivo Bluetooth y obtén un token", AlertManager.AlertType.WARNING);
            return;
        }
        
        String jsonOrder = String.format("{\"token\":\"%s\",\"orden\":\"%s\"}", tokenFromArduino, orderType);
        Log.d("ARDUINO_ENVIADO", jsonOrder);
        arduinoService.sendStringToArduino(jsonOrder);
        Log.i("ORDEN", "Orden '" + orderType + "' enviada al Arduino");
        tvLockStatus.setText("Orden enviada: " + orderType);
    }
    
    private void sendSaveOrderToArduino(String name, String version, boolean gpsEnabled) {
        // Same preconditions as sendOrderToArduino: connected, a service instance and a token.
        if (!presenter.isBluetoothConnected() || arduinoService == null || !hasValidToken) {
            alertManager.showAlert("No conectado", "Primero conecta el dispositivo Bluetooth y obtén un token", AlertManager.AlertType.WARNING);
            return;
        }
        
        // %b writes an unquoted true or false, so gps is a JSON boolean while the other fields are
        // strings; the typed name is quoted and escaped by JSONObject.quote.
        String json = String.format(
            "{\"token\":\"%s\",\"mensaje\":\"Token generado exitosamente\",\"orden\":\"save\",\"name\":%s,\"version\":\"%s\",\"gps\":%b}",
            tokenFromArduino, JSONObject.quote(name), version, gpsEnabled
        );
        Log.d("ARDUINO_ENVIADO", json);
        arduinoService.sendStringToArduino(json);
        Log.i("SAVE", "Configuración guardada: " + name + " - " + version + " - GPS: " + gpsEnabled);
        tvLockStatus.setText("Configuración guardada");
    }
    
    /**
     * Checks the service's own connection state rather than the presenter's. The device's reply
     * with the token arrives in onJsonReceived, hence the waiting text.
     */
    private void sendJsonCodeToArduino(String code) {
        if (arduinoService != null && arduinoService.isConnected()) {
            String json = "{\"codigo\":\"" + code + "\"}";
            // The log line masks the code; only the message actually sent contains it.
            Log.d("ARDUINO_ENVIADO", "{\"codigo\":\"<oculto>\"}");
            arduinoService.sendStringToArduino(json);
            Log.i("CODIGO", "Código enviado a Arduino: <oculto>");
            tvLockStatus.setText("Esperando token...");
        } else {
            alertManager.showAlert("No conectado", "⚠️ Arduino no conectado", AlertManager.AlertType.WARNING);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // RESULT_OK after the enable request goes straight on to device selection; any other
        // result only warns.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                Log.i("BLUETOOTH", "Bluetooth activado correctamente");
                startDeviceDiscovery();
            } else {
                alertManager.showAlert("Bluetooth No Activado", "El Bluetooth no fue activado", AlertManager.AlertType.WARNING);
            }
        }
        
        // A picker result without data or without RESULT_OK is ignored.
        if (requestCode == REQUEST_SELECT_DEVICE && resultCode == RESULT_OK && data != null) {
            String deviceName = data.getStringExtra("SELECTED_DEVICE_NAME");
            String deviceAddress = data.getStringExtra("SELECTED_DEVICE_ADDRESS");
            
            Log.i("BLUETOOTH", "Dispositivo seleccionado: " + deviceName + " (" + deviceAddress + ")");
            
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // getRemoteDevice builds the device from the address alone; nothing connects
                // without BLUETOOTH_CONNECT.
                BluetoothDevice selectedDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
                if (selectedDevice != null) {
                    connectToBluetoothDevice(selectedDevice);
                }
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_PERMISSIONS) {
            boolean allGranted = true;
            // An empty results array leaves allGranted true, since the loop never runs.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            
            // On a full grant the Bluetooth setup and the tracking start are retried, because both
            // were skipped or incomplete while permissions were missing.
            if (allGranted) {
                presenter.initBluetooth(this);
                checkAndStartService();
                Log.i("PERMISOS", "Todos los permisos concedidos");
            } else {
                alertManager.showAlert("Permisos Requeridos", "Se necesitan permisos para usar Bluetooth", AlertManager.AlertType.ERROR);
            }
        }
    }
    
    /**
     * Updates resume only once the map exists and location is granted; on the first resume the map
     * may not be ready yet, and onMapReady starts updates itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
        presenter.loadUserData();
        updateUIState();
        
        if (googleMap != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getRealTimeLocation();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updates, hides any alert, detaches the presenter, closes the device link and drops
        // the pending delayed load, so no callback runs against a destroyed activity.
        stopLocationUpdates();
        alertManager.hideAlert();
        presenter.detachView();
        if (arduinoService != null) {
            arduinoService.disconnect();
        }
        if (locationUpdateHandler != null) {
            locationUpdateHandler.removeCallbacksAndMessages(null);
        }
    }
    
/**
 * Writes one status frame into the Estatus panel, only while mode 2 is selected and a panel
 * exists. ABIERTA, CONFIRMADO and ENCENDIDO are shown in green, ACTIVO in red, and any other value
 * in red, or gray for the ACTIVO field.
 */
private void updateEstatusUI(EstatusData data) {
    runOnUiThread(() -> {
        if (containerInterfaces.getChildCount() > 0 && selectedOpcion == 2) {
            // The panel is the container's first and only child, as cargarInterfaz leaves it.
            View interfaceView = containerInterfaces.getChildAt(0);
            
            try {
                // IDs del layout estatus.xml
                TextView tvEstadoChapa = interfaceView.findViewById(R.id.tvEstadoChapa);
                TextView tvEstadoOutGps = interfaceView.findViewById(R.id.tvEstadoOutGps);
                TextView tvGpsConfirmacion = interfaceView.findViewById(R.id.tvGpsConfirmacion);
                TextView tvSensorChapa = interfaceView.findViewById(R.id.tvSensorChapa);
                TextView tvParoMGps = interfaceView.findViewById(R.id.tvParoMGps);
                TextView tvIgn = interfaceView.findViewById(R.id.tvIgn);
                
                // Actualizar cada campo con los datos reales
                if (tvEstadoChapa != null) {
                    tvEstadoChapa.setText(data.getEstadoChapa());
                    // Cambiar color según estado
                    if ("ABIERTA".equals(data.getEstadoChapa())) {
                        tvEstadoChapa.setTextColor(Color.GREEN);
                    } else {
                        tvEstadoChapa.setTextColor(Color.RED);
                    }
                }
                
                if (tvEstadoOutGps != null) {
                    // String.valueOf turns the value into text; an int passed straight to setText
                    // would be read as a resource id.
                    tvEstadoOutGps.setText(String.valueOf(data.getEstadoOutGps()));
                }
                
                if (tvGpsConfirmacion != null) {
                    tvGpsConfirmacion.setText(data.getGpsConfirmacion());
                    if ("CONFIRMADO".equals(data.getGpsConfirmacion())) {
                        tvGpsConfirmacion.setTextColor(Color.GREEN);
                    } else {
                        tvGpsConfirmacion.setTextColor(Color.RED);
                    }
                }
                
                if (tvSensorChapa != null) {
                    tvSensorChapa.setText(String.valueOf(data.getSensorChapa()));
                }
                
                if (tvParoMGps != null) {
                    tvParoMGps.setText(data.getParoMGps());
                    if ("ACTIVO".equals(data.getParoMGps())) {
                        tvParoMGps.setTextColor(Color.RED);
                    } else {
                        tvParoMGps.setTextColor(Color.GRAY);
                    }
                }
                
                if (tvIgn != null) {
                    tvIgn.setText(data.getIgn());
                    if ("ENCENDIDO".equals(data.getIgn())) {
                        tvIgn.setTextColor(Color.GREEN);
                    } else {
                        tvIgn.setTextColor(Color.RED);
                    }
                }
                
                Log.d("ESTATUS_UI", "Datos actualizados: #" + data.getContador());
                
            } catch (Exception e) {
                // A frame that fails part way is logged, and the fields already written keep their
                // new values.
                Log.e("ESTATUS_UI", "Error actualizando UI: " + e.getMessage());
            }
        }
    });
}
    // Implementar métodos de la interfaz View
    @Override
    public void onEstatusDataReceived(EstatusData data) {
        // Solo registra; los datos se procesan en el callback de ArduinoService
        Log.d("HomeActivity", "Datos estatus recibidos: " + data.getContador());
    }
    
    /**
     * Status label in green while frames are expected.
     */
    @Override
    public void showEstatusStarted() {
        runOnUiThread(() -> {
            Log.i("ESTATUS", "Modo estatus iniciado");
            tvLockStatus.setText("Modo Estatus: Recibiendo datos...");
            tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
        });
    }
    
    /**
     * Status label in gray once status mode ends.
     */
    @Override
    public void showEstatusStopped() {
        runOnUiThread(() -> {
            Log.i("ESTATUS", "Modo estatus finalizado");
            tvLockStatus.setText("Modo Estatus: Finalizado");
            tvLockStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
        });
    }

    // ==================== MÉTODOS DE GEOCERCA ====================
    
    private void checkLocationRequirements() {
        // The mock check comes first; a flagged location hides the connect button and skips every
        // geofence step for this fix.
        boolean hasFakeGPS = MockLocationDetector.isUsingFakeGPS(this);
        isGpsValid = !hasFakeGPS;
        
        if (hasFakeGPS) {
            showGpsSpoofingError();
            updateConnectButtonUI();
            return;
        }
        
        // Reads the coordinates the presenter holds, not the fix that triggered this call.
        double lat = presenter.getCurrentLatitude();
        double lng = presenter.getCurrentLongitude();
        
        // A coordinate of exactly 0 on either axis counts as no fix yet.
        if (lat != 0 && lng != 0) {
            // A loaded, non-empty list is tested locally; while nothing has loaded, or the loaded
            // list is empty, each fix asks the server instead.
            if (hasLoadedGeofences && !nearbyGeofences.isEmpty()) {
                checkIfInAnyGeofence(lat, lng);
                updateConnectButtonUI();
            } else {
                checkGeofenceWithServer(lat, lng, true);
            }
        } else {
            // Without coordinates it falls back to the cached or fresh fix path.
            getLastKnownLocationForGeofence();
        }
    }
    
 /**
  * Posts the user id, the point and a radius of 5000.0 to the server; Retrofit delivers the
  * callbacks on the main thread, so the fields and views can be updated directly.
  */
 private void checkGeofenceWithServer(double lat, double lng, boolean isInitialLoad) {
    // Without a user id nothing is sent and the phone is treated as outside every zone.
    if (presenter.getUserId() == null) {
        Log.w("GEOFENCE", "User ID es null, no se puede verificar geocerca");
        isInGeofence = false;
        updateConnectButtonUI();
        return;
    }
    
    Log.d("GEOFENCE", "Verificando geocerca para: " + lat + ", " + lng);
    GeofenceRequest request = new GeofenceRequest(presenter.getUserId(), lat, lng, 5000.0);
    
    Call<GeofenceResponse> call = ApiClient.getApiService(this).getNearbyGeofences(request);
    
    call.enqueue(new Callback<GeofenceResponse>() {
        @Override
        public void onResponse(@NonNull Call<GeofenceResponse> call, @NonNull Response<GeofenceResponse> response) {
            // The request is over, so a load that brought no zones can start again.
            isLoadingGeofences = false;
            if (response.isSuccessful() && response.body() != null) {
                GeofenceResponse geofenceResponse = response.body();
                if (geofenceResponse.isSuccess() && geofenceResponse.getGeofences() != null) {
                    // The list is replaced only by the first successful initial load; for example,
                    // a later call brings back three zones but, with hasLoadedGeofences already
                    // true, only the point is tested, against the list already held.
                    if (isInitialLoad && !hasLoadedGeofences) {
                        nearbyGeofences = geofenceResponse.getGeofences();
                        hasLoadedGeofences = true;
                        drawGeofencesOnMap();
                        centerMapOnGeofencesIfNoLocation();
                        Log.i("GEOFENCE", "✅ " + nearbyGeofences.size() + " geocercas cargadas");
                    }
                    // Tests the point against the loaded list, which may date from an earlier
                    // response.
                    checkIfInAnyGeofence(lat, lng);
                } else {
                    // A reply without success or without a list counts as outside every zone.
                    Log.w("GEOFENCE", "No hay geocercas disponibles");
                    isInGeofence = false;
                }
            } else {
                Log.e("GEOFENCE", "Error en respuesta del servidor");
                isInGeofence = false;
            }
            // Runs on every outcome, so the button always reflects the latest isInGeofence.
            updateConnectButtonUI();
        }
        
        @Override
        public void onFailure(@NonNull Call<GeofenceResponse> call, @NonNull Throwable t) {
            // A network failure also counts as outside every zone, and the load may start again.
            isLoadingGeofences = false;
            Log.e("GEOFENCE", "Error de conexión: " + t.getMessage());
            isInGeofence = false;
            updateConnectButtonUI();
        }
    });
}
    
  /**
   * Tests the point against each loaded geofence in order and keeps the first match; presenter
   * updates and label changes happen only when the inside/outside state flips.
   */
  private void checkIfInAnyGeofence(double lat, double lng) {
    boolean wasInGeofence = isInGeofence;
    isInGeofence = false;
    currentGeofence = null;
    
    // Containment is decided by Geofence.isPointInGeofence; an empty list leaves the phone
    // outside.
    for (GeofenceResponse.Geofence geofence : nearbyGeofences) {
        if (geofence.isPointInGeofence(lat, lng)) {
            isInGeofence = true;
            insideGeofenceName = geofence.getName();
            currentGeofence = geofence; // Guardar datos de la geocerca
            Log.i("GEOFENCE", "✅ Dentro de geocerca: " + insideGeofenceName + " (ID: " + geofence.getId() + ")");
            break;
        }
    }
    
    // For example, outside before and inside Bodega now sends Bodega's id and center to the
    // presenter and shows its name; staying inside on the next fix changes nothing.
    if (wasInGeofence != isInGeofence) {
        updateConnectButtonUI();
        if (isInGeofence && currentGeofence != null) {
            // Entrada a la geocerca
            presenter.setCurrentGeofence(
                currentGeofence.getId(),
                currentGeofence.getLatitude(),
                currentGeofence.getLongitude()
            );
            showMessage("✅ Dentro de zona autorizada: " + insideGeofenceName);
            
            runOnUiThread(() -> {
                tvGeofenceWarning.setText("✅ Zona autorizada: " + insideGeofenceName);
                tvGeofenceWarning.setTextColor(Color.parseColor("#4CAF50"));
            });
        } else if (!nearbyGeofences.isEmpty()) {
            // Salida de la geocerca
            presenter.setCurrentGeofence(null, null, null);
            // The exit notice is shown only when there are zones to be outside of; with an empty
            // list nothing is announced.
            showMessage("⚠️ Fuera de zona autorizada");
            
            runOnUiThread(() -> {
                tvGeofenceWarning.setText("⚠️ Fuera de zona autorizada");
                tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
            });
        }
    }
}
    
    /**
     * Draws each loaded geofence by its type string: circular or circle becomes a circle, polygon
     * or poligono a polygon, and other types are not drawn but still take part in the containment
     * test.
     */
    private void drawGeofencesOnMap() {
        if (googleMap == null || nearbyGeofences.isEmpty()) return;
        
        runOnUiThread(() -> {
            if (isFirstDraw) {
                // The first draw clears everything on the map, including overlays added elsewhere.
                googleMap.clear();
                isFirstDraw = false;
            } else {
                // Later draws remove only the shapes this class drew before drawing again.
                for (Circle circle : geofenceCircles) if (circle != null) circle.remove();
                for (Polygon polygon : geofencePolygons) if (polygon != null) polygon.remove();
                geofenceCircles.clear();
                geofencePolygons.clear();
            }
            
            Log.i("GEOFENCE", "Dibujando " + nearbyGeofences.size() + " geocercas...");
            
            for (GeofenceResponse.Geofence geofence : nearbyGeofences) {
                try {
                    if ("circular".equals(geofence.getType()) || "circle".equals(geofence.getType())) {
                        Circle circle = drawCircleGeofence(geofence);
                        if (circle != null) geofenceCircles.add(circle);
                    } else if ("polygon".equals(geofence.getType()) || "poligono".equals(geofence.getType())) {
                        Polygon polygon = drawPolygonGeofence(geofence);
                        if (polygon != null) geofencePolygons.add(polygon);
                    }
                } catch (Exception e) {
                    Log.e("GEOFENCE_DRAW", "Error: " + e.getMessage());
                }
            }
            
            // Rechecks containment now that the list is known, using the presenter's coordinates
            // when it holds a fix.
            if (presenter.getCurrentLatitude() != 0 && presenter.getCurrentLongitude() != 0) {
                checkIfInAnyGeofence(presenter.getCurrentLatitude(), presenter.getCurrentLongitude());
            }
            
            updateGeofenceStatusText();
        });
    }
    
    private Circle drawCircleGeofence(GeofenceResponse.Geofence geofence) {
        // A center at 0 on either axis or a radius of 0 or less is not drawn; the radius is passed
        // to CircleOptions, which takes meters.
        if (geofence.getLatitude() == 0 || geofence.getLongitude() == 0 || geofence.getRadius() <= 0) return null;
        
        LatLng center = new LatLng(geofence.getLatitude(), geofence.getLongitude());
        double radius = geofence.getRadius();
        
        CircleOptions circleOptions = new CircleOptions()
                .center(center)
                .radius(radius)
                .strokeWidth(3)
                .strokeColor(Color.BLUE)
                .fillColor(Color.argb(30, 0, 0, 255));
        
        return googleMap.addCircle(circleOptions);
    }
    
    private Polygon drawPolygonGeofence(GeofenceResponse.Geofence geofence) {
        List<LatLng> latLngs = geofence.getPolygonLatLngs();
        // A geofence with no vertices gets no polygon, and null is returned so nothing is tracked.
        if (latLngs == null || latLngs.isEmpty()) return null;
        
        PolygonOptions polygonOptions = new PolygonOptions()
                .addAll(latLngs)
                .strokeWidth(3)
                .strokeColor(Color.RED)
                .fillColor(Color.argb(40, 255, 0, 0));
        
        return googleMap.addPolygon(polygonOptions);
    }
    
    /**
     * An empty list gets the no-zones text; outside with a known fix gets the outside text; inside
     * gets the verified text. Outside with latitude 0 leaves the label unchanged.
     */
    private void updateGeofenceStatusText() {
        runOnUiThread(() -> {
            if (nearbyGeofences.isEmpty()) {
                tvGeofenceWarning.setText("No hay zonas autorizadas en esta área");
                tvGeofenceWarning.setTextColor(Color.parseColor("#F44336"));
            } else if (!isInGeofence && presenter.getCurrentLatitude() != 0) {
                tvGeofenceWarning.setText("⚠️ Fuera de zona autorizada");
                tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
            } else if (isInGeofence) {
                tvGeofenceWarning.setText("✅ Zona autorizada verificada");
                tvGeofenceWarning.setTextColor(Color.parseColor("#4CAF50"));
            }
        });
    }
    
   /**
    * Shows the connect button only when GPS is valid and the phone is inside a geofence. For
    * example, a valid GPS outside a loaded, non-empty list hides the button and shows the outside
    * warning; a mock location shows only the spoofing warning.
    */
   private void updateConnectButtonUI() {
    runOnUiThread(() -> {
        Log.d("UI_UPDATE", "GPS válido: " + isGpsValid + ", En geocerca: " + isInGeofence);
        
        // CONDICIÓN PRINCIPAL: Solo mostrar botón si AMBAS son true
        if (isGpsValid && isInGeofence) {
            // ✅ Todo bien - Habilitar botón
            if (!presenter.isBluetoothConnected()) {
                // Already connected keeps the button hidden, but it is still enabled.
                btnConnectBluetooth.setVisibility(View.VISIBLE);
            }
            tvGeofenceWarning.setVisibility(View.GONE);
            tvGpsSpoofingWarning.setVisibility(View.GONE);
            btnConnectBluetooth.setEnabled(true);
            Log.i("UI_UPDATE", "✅ Botón CONECTAR activado");
            
        } else {
            // ❌ NO HABILITAR EL BOTÓN BLUETOOTH
            btnConnectBluetooth.setVisibility(View.GONE); // <--- IMPORTANTE: ocultar el botón
            
            if (!isGpsValid) {
                // ❌ GPS falso detectado
                tvGpsSpoofingWarning.setVisibility(View.VISIBLE);
                tvGeofenceWarning.setVisibility(View.GONE);
                Log.w("UI_UPDATE", "❌ GPS falso detectado");
                
            } else if (!isInGeofence) {
                // ❌ Fuera de geocerca
                tvGeofenceWarning.setVisibility(View.VISIBLE);
                tvGpsSpoofingWarning.setVisibility(View.GONE);
                
                // Before the first load, or with no zones, the warning keeps the verifying text
                // instead of saying outside.
                if (hasLoadedGeofences && !nearbyGeofences.isEmpty()) {
                    tvGeofenceWarning.setText("⚠️ Fuera de zona autorizada");
                    tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
                    Log.w("UI_UPDATE", "❌ Fuera de geocerca");
                } else {
                    tvGeofenceWarning.setText("Verificando ubicación...");
                    tvGeofenceWarning.setTextColor(Color.parseColor("#FF9800"));
                }
            }
        }
    });
}
    
    /**
     * Shows the fixed mock-location alert; the View interface version below ignores its error text
     * and calls this.
     */
    private void showGpsSpoofingError() {
        runOnUiThread(() -> {
            alertManager.showAlert("GPS Falso Detectado", 
                "Se detectó ubicación falsa.\n\n" +
                "Por favor:\n" +
                "1. Desactiva el modo desarrollador\n" +
                "2. Desinstala apps de GPS falso\n" +
                "3. Activa ubicación real", 
                AlertManager.AlertType.ERROR);
            Log.w("GPS", "GPS falso detectado");
        });
    }
    
    @Override
    public void showGpsSpoofingError(String error) {
        showGpsSpoofingError();
    }
    
    /**
     * Runs only after a load when there is no fix yet. It fits the camera around every geofence
     * center that is not 0 on either axis, with 100 px of padding.
     */
    private void centerMapOnGeofencesIfNoLocation() {
        if (googleMap == null || nearbyGeofences.isEmpty()) return;
        if (presenter.getCurrentLatitude() != 0) return;
        
        try {
            LatLngBounds.Builder builder = 
                new LatLngBounds.Builder();
            // build() throws when no point was included, so the flag guards it.
            boolean hasValidPoints = false;
            
            for (GeofenceResponse.Geofence geofence : nearbyGeofences) {
                if (geofence.getLatitude() != 0 && geofence.getLongitude() != 0) {
                    LatLng latLng = new LatLng(geofence.getLatitude(), geofence.getLongitude());
                    builder.include(latLng);
                    hasValidPoints = true;
                }
            }
            
            // Any exception while building the bounds or moving the camera is logged and the
            // camera stays where it was.
            if (hasValidPoints) {
                LatLngBounds bounds = builder.build();
                int padding = 100;
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            }
        } catch (Exception e) {
            Log.e("MAP_CENTER", "Error centrando mapa: " + e.getMessage());
        }
    }
    
    // ==================== MÉTODOS REQUERIDOS POR LA INTERFAZ ====================
    
    @Override
    public void showGeofenceError(String error) {
    }
    
    @Override
    public void showLockButton(boolean enabled) {
    }
    
    @Override
    public void updateConnectButtonState(boolean enabled, boolean isGpsValid, boolean isInGeofence) {
    }
}
