/*
 * Helpers the Robolectric tests use to set up each scene: LlaveServer from its data file on its
 * fixed port, a login stored straight into the database, simulated GPS fixes, HomeActivity opened
 * with permissions granted, and a bonded Bluetooth lock whose socket streams are connected to
 * ArduinoLock. Several helpers idle the main looper themselves, since Robolectric runs posted work
 * only when the looper is idled. storeSession needs the server running, because it makes a real
 * login call.
 */
package com.app.llavedigital;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.llavedigital.db.DatabaseManager;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.models.LoginResponse;
import com.app.llavedigital.models.User;
import com.app.llavedigital.network.ApiClient;
import com.app.llavedigital.stubs.ArduinoLock;
import com.app.llavedigital.stubs.LlaveServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the server stand-in, a session, location, the lock stand-in. */
public final class TestSupport {
    /**
     * Credentials storeSession sends; the server's data must hold this user for the login to
     * return one.
     */
    public static final String MAIL = "ana@llave.test";
    public static final String PASSWORD = "clave123";
    /**
     * Address bondedLock gives the bonded device.
     */
    public static final String LOCK_MAC = "00:11:22:33:44:55";
    /** Inside zone z1 (a circle), and a point outside every zone but near them. */
    public static final double[] INSIDE = {-33.4489, -70.6693};
    public static final double[] OUTSIDE = {-33.4460, -70.6650};

    private TestSupport() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Uses LlaveServer's own data file and port constants; callers stop it in a finally block.
     */
    public static LlaveServer startServer() throws IOException {
        return new LlaveServer(LlaveServer.DATA_FILE, LlaveServer.PORT);
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        // 1000 rounds of idling plus a 10 ms sleep cap the wait at about ten seconds; idling runs
        // main-thread work such as Retrofit callbacks, and the sleep leaves time for OkHttp's
        // worker threads.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Logs in at the server and stores the session as LoginActivity does. */
    public static void storeSession() throws IOException {
        // execute() is synchronous on the test thread and goes through ApiClient's interceptor, so
        // no looper idling is needed.
        LoginResponse login = ApiClient.getApiService(app()).loginUser(new User(MAIL, PASSWORD)).execute().body();
        DatabaseManager db = new DatabaseManager(app());
        db.open();
        // Unlike LoginActivity it does not clear existing openers first, and it passes "1" as the
        // administrator id.
        db.insertOpener(login.getUser().getId(), "1", login.getUser().getNombres(), login.getUser().getApellidos(),
                MAIL, PASSWORD, "", login.getToken(), "2026-01-01 00:00:00", "2026-01-01 00:00:00");
        db.close();
    }

    /**
     * Accuracy, time and elapsed realtime are set so the Location counts as complete; setMock sets
     * the flag MockLocationDetector reads.
     */
    public static Location location(double[] point, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        return location;
    }

    public static void moveTo(double[] point, boolean mock) {
        LocationManager manager = app().getSystemService(LocationManager.class);
        // Moves the main looper's clock three seconds forward before the fix is delivered, then
        // idles so location listeners run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(manager).simulateLocation(location(point, mock));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens HomeActivity with every permission granted and the phone at the point: the map gets
     * ready, Dexter grants location, and after the 2 s delay the zones load from the server.
     */
    public static HomeActivity openHome(double[] point, boolean mock) {
        // Permissions and the Bluetooth feature are set before the activity is built, so its
        // onCreate checks already see them.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // MockLocationDetector reads this cached fix, so the mock argument decides its answer.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(point, mock));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Started activities are popped until Dexter's own one turns up; any others started on the
        // way are discarded.
        Intent dexter = shadowOf(app()).getNextStartedActivity();
        while (dexter != null && !DexterActivity.class.getName().equals(dexter.getComponent().getClassName())) {
            dexter = shadowOf(app()).getNextStartedActivity();
        }
        if (dexter != null) {
            // Setting up DexterActivity lets Dexter finish its permission request; when it was
            // never started, nothing runs.
            Robolectric.buildActivity(DexterActivity.class, dexter).setup();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Drawn circles show the zones have arrived, so the server's data needs at least one
        // circle zone or this times out.
        waitUntil(() -> !map(controller.get()).getCircles().isEmpty());
        return controller.get();
    }

    public static GoogleMap map(HomeActivity home) {
        // The one-element array lets the lambda store the map; getMapAsync's callback runs on the
        // main looper, so idling fills it, and null comes back if it has not run yet.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** A bonded lock whose socket is answered by the lock stand-in. */
    public static ArduinoLock bondedLock() throws IOException {
        BluetoothAdapter adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(LOCK_MAC);
        shadowOf(device).setName("LLAVE-01");
        // Only this device is bonded, so DeviceListActivity lists it before any scan.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The socket's output sink carries what the app writes and its input feeder supplies what
        // the app reads, so ArduinoLock answers the app; INSIDE's coordinates are passed to it as
        // well.
        return new ArduinoLock(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(),
                INSIDE[0], INSIDE[1]);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text shown under the view: texts, hints of empty fields. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field contributes its hint instead, so an empty mail field still shows up.
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) texts.add(shown.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first with children in index order, so texts come out in layout order.
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
