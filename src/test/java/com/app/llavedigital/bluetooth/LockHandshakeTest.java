/*
 * Drives the home screen's Bluetooth flow end to end under Robolectric, using a stub server and a
 * stub lock. Before each test, a session is stored, a bonded lock is set up, and the home activity
 * is moved inside a zone so the connect button shows. connect() takes the button click through the
 * device list activity and feeds the picked result back to home. startMode() then picks a spinner
 * entry, presses Comenzar and waits for that mode's layout inside container_interfaces. Tests
 * press that layout's buttons and check what the lock recorded, the status text, the log and the
 * database. The last two tests drive ArduinoService and HomePresenter directly.
 */
package com.app.llavedigital.bluetooth;

import static com.app.llavedigital.TestSupport.INSIDE;
import static com.app.llavedigital.TestSupport.LOCK_MAC;
import static com.app.llavedigital.TestSupport.app;
import static com.app.llavedigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.llavedigital.R;
import com.app.llavedigital.TestSupport;
import com.app.llavedigital.db.DatabaseManager;
import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.home.HomePresenter;
import com.app.llavedigital.models.ArduinoRequest;
import com.app.llavedigital.models.ArduinoResponse;
import com.app.llavedigital.models.EstatusData;
import com.app.llavedigital.services.TrackingService;
import com.app.llavedigital.stubs.ArduinoLock;
import com.app.llavedigital.stubs.LlaveServer;
import com.app.llavedigital.stubs.LockCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LockHandshakeTest {
    /**
     * Used in this file only to build the socket whose connect exception aConnectionErrorIsShown
     * sets.
     */
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * A second device is broadcast as found, so the device list holds two rows: the bonded lock
     * first and this one after it.
     */
    private static final String OTHER_MAC = "66:77:88:99:AA:BB";
    private LlaveServer server;
    private ArduinoLock lock;
    private HomeActivity home;

    /**
     * The final wait means every test starts with the connect button already visible, which in
     * turn needs the location fix inside the zone to have been handled.
     */
    @Before
    public void openHomeInsideAZone() throws IOException {
        server = TestSupport.startServer();
        TestSupport.storeSession();
        lock = TestSupport.bondedLock();
        home = TestSupport.openHome(INSIDE, false);
        TestSupport.moveTo(INSIDE, false);
        waitUntil(() -> home.findViewById(R.id.btnConnectBluetooth).getVisibility() == View.VISIBLE);
    }

    @After
    public void stop() throws InterruptedException, IOException {
        // The lock is closed before the server stops.
        lock.close();
        server.stop();
    }

    /**
     * Reads the current text of a TextView in the home activity as a String.
     */
    private String shown(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Connect, the enable check, the device list, and the pick coming back. */
    private void connect() {
        home.findViewById(R.id.btnConnectBluetooth).performClick();
        // The click starts the device list for a result. Its intent is reused to build
        // DeviceListActivity, so the list sees the same extras home sent.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
        ListView devices = list.findViewById(R.id.listViewDevices);
        // Broadcasting ACTION_FOUND adds OTHER_MAC as a discovered device. Idling the main looper
        // delivers it, so the adapter then counts 2 rows, with row 0 being the lock named
        // LLAVE-01.
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OTHER_MAC)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("LLAVE-01", ((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString());
        // Picking row 0 must finish the list with RESULT_OK. Its result intent is then handed back
        // to home as if the system returned it, and that is what starts the connection.
        devices.performItemClick(row, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
    }

    /** Picks the spinner's entry, Comenzar, and waits for the mode's layout. */
    private View startMode(int position, int mode) {
        connect();
        // The spinner is only touched once the status reads Conectado.
        waitUntil(() -> "Conectado".equals(shown(R.id.tvBluetoothStatus)));
        ((Spinner) home.findViewById(R.id.spinnerOperationMode)).setSelection(position);
        waitUntil(() -> home.findViewById(R.id.btnComenzar).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.btnComenzar).performClick();
        // The container is expected to hold exactly one child, the layout inflated for the chosen
        // mode.
        android.widget.FrameLayout container = home.findViewById(R.id.container_interfaces);
        waitUntil(() -> container.getChildCount() == 1);
        // The tests pair spinner positions with lock modes as 1→4, 2→3 and 3→2.
        assertEquals(mode, lock.mode());
        assertEquals(View.VISIBLE, container.getVisibility());
        // The lock's code is taken from the first ARDUINO_RECIBIDO log line with its "Código: "
        // prefix removed. LockCode.derive(code, mode) gives the server's code for that mode, and
        // no log line may contain it.
        String lockCode = ShadowLog.getLogsForTag("ARDUINO_RECIBIDO").get(0).msg.replace("Código: ", "");
        assertNoLogHolds(LockCode.derive(lockCode, mode));
        return container.getChildAt(0);
    }

    /** The server's code opens the lock: no log line may hold it. */
    private static void assertNoLogHolds(String serverCode) {
        // The failure message names the offending log tag and message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertTrue(item.tag + ": " + item.msg, !item.msg.contains(serverCode));
        }
    }

    @Test
    public void connectingShowsTheLockAndStartsTracking() {
        connect();
        waitUntil(() -> "Conectado".equals(shown(R.id.tvBluetoothStatus)));

        assertEquals("LLAVE-01", shown(R.id.tvDeviceName));
        assertEquals(LOCK_MAC, shown(R.id.tvDeviceAddress));
        Intent service;
        // Started services are taken in order until one carries DEVICE_MAC, which skips any
        // service started earlier without that extra.
        do {
            service = shadowOf(app()).getNextStartedService();
        } while (service.getStringExtra("DEVICE_MAC") == null);
        assertEquals(TrackingService.class.getName(), service.getComponent().getClassName());
        assertEquals(LOCK_MAC, service.getStringExtra("DEVICE_MAC"));
    }

    @Test
    public void openCloseAndRebootReachTheLockWithTheToken() {
        // Position 1 opens the layout with the open, close and restart buttons, with the lock in
        // mode 4.
        View abrirChapa = startMode(1, 4);

        int[] buttons = {R.id.btnOpenLock, R.id.btnCloseLock, R.id.btnRestartLock};
        String[] orders = {"open", "close", "reboot"};
        for (int i = 0; i < 3; i++) {
            // Each click waits for the lock's "Orden <order> ejecutada" reply before the next
            // click, so the lock receives open, close, reboot in that order.
            abrirChapa.findViewById(buttons[i]).performClick();
            String answer = "Respuesta de Arduino: Orden " + orders[i] + " ejecutada";
            waitUntil(() -> shown(R.id.tvLockStatus).equals(answer));
        }
        assertEquals(java.util.Arrays.asList(orders), lock.orders());
    }

    @Test
    public void saveNeedsANameAndAVersionAndReachesTheLock() {
        View configuracion = startMode(2, 3);

        // With no name, saving shows the Datos incompletos dialog. With a name but no version, it
        // shows the same dialog. Neither attempt sends anything to the lock.
        configuracion.findViewById(R.id.btnSaveConfig).performClick();
        assertEquals("Datos incompletos", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAlertTitle)).getText().toString());
        ((EditText) configuracion.findViewById(R.id.etDeviceName)).setText("Bodega 1");
        configuracion.findViewById(R.id.btnSaveConfig).performClick();
        assertEquals("Datos incompletos", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAlertTitle)).getText().toString());
        assertTrue(lock.orders().isEmpty());

        // Choosing V4 Mini and ticking GPS completes the form. The lock's config is compared as a
        // JSON string, so key order matters.
        configuracion.findViewById(R.id.radioV4Mini).performClick();
        configuracion.findViewById(R.id.chkGPS).performClick();
        configuracion.findViewById(R.id.btnSaveConfig).performClick();
        waitUntil(() -> lock.config() != null);
        assertEquals("{\"name\":\"Bodega 1\",\"version\":\"V4 Mini\",\"gps\":true}", lock.config().toString());
    }

    @Test
    public void estatusLinesFillTheEstatusLayout() {
        // Position 3 opens the estatus layout, with the lock in mode 2. The lock's status lines
        // are counted in the status text as 10 data, and each one fills its own field.
        View estatus = startMode(3, 2);

        waitUntil(() -> shown(R.id.tvLockStatus).equals("Recibidos 10 datos"));
        assertEquals("CERRADA", ((TextView) estatus.findViewById(R.id.tvEstadoChapa)).getText().toString());
        assertEquals("CONFIRMADO", ((TextView) estatus.findViewById(R.id.tvGpsConfirmacion)).getText().toString());
        assertEquals("INACTIVO", ((TextView) estatus.findViewById(R.id.tvParoMGps)).getText().toString());
        assertEquals("ENCENDIDO", ((TextView) estatus.findViewById(R.id.tvIgn)).getText().toString());
        assertEquals("0", ((TextView) estatus.findViewById(R.id.tvSensorChapa)).getText().toString());
    }

    @Test
    public void anInvalidTokenDisconnectsAndResetsTheScreen() {
        View abrirChapa = startMode(1, 4);
        // The restart is accepted, so the lock holds one order.
        abrirChapa.findViewById(R.id.btnRestartLock).performClick();
        waitUntil(() -> lock.orders().size() == 1);

        // The following open is expected to come back as an invalid token. The screen disconnects,
        // shows the Token Inválido dialog and hides the container, and the lock still holds only
        // one order.
        abrirChapa.findViewById(R.id.btnOpenLock).performClick();
        waitUntil(() -> "Desconectado".equals(shown(R.id.tvBluetoothStatus)));
        assertEquals("Token Inválido", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAlertTitle)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.container_interfaces).getVisibility());
        assertEquals(1, lock.orders().size());
    }

    @Test
    public void aBrokenLinkDisconnectsAndResetsTheScreen() throws InterruptedException {
        startMode(1, 4);

        // Dropping the link from the lock's side resets the screen: the status reads Desconectado,
        // the container is gone and the address reads Desconocida.
        lock.breakLink();
        waitUntil(() -> "Desconectado".equals(shown(R.id.tvBluetoothStatus)));
        assertEquals(View.GONE, home.findViewById(R.id.container_interfaces).getVisibility());
        assertEquals("Desconocida", shown(R.id.tvDeviceAddress));
    }

    @Test
    public void anEventBatchIsStoredWithTheLocksMacAndSummedUp() {
        View abrirChapa = startMode(1, 4);
        abrirChapa.findViewById(R.id.btnOpenLock).performClick();
        waitUntil(() -> lock.orders().size() == 1);
        abrirChapa.findViewById(R.id.btnCloseLock).performClick();
        waitUntil(() -> lock.orders().size() == 2);

        // After two accepted orders, the lock hands over its events. The status line starting with
        // 📦 then reports 2 received, 2 in total, 2 stored and 2 still to send.
        lock.handOverEvents();
        waitUntil(() -> shown(R.id.tvLockStatus).startsWith("📦"));
        assertEquals("📦 Recibidos: 2 | Total: 2 | En BD: 2 | Por enviar: 2", shown(R.id.tvLockStatus));
        DatabaseManager db = new DatabaseManager(app());
        db.open();
        // Up to 10 pending rows are asked for and exactly 2 come back. Each row carries LOCK_MAC
        // and the latitude of INSIDE, the fix the home screen was given.
        try (Cursor rows = db.getPendientesEnviar(10)) {
            while (rows.moveToNext()) {
                assertEquals(LOCK_MAC, rows.getString(rows.getColumnIndexOrThrow("mac")));
                assertEquals(INSIDE[0], rows.getDouble(rows.getColumnIndexOrThrow("latitud")), 0);
            }
            assertEquals(2, rows.getCount());
        }
        db.close();
    }

    @Test
    public void aConnectionErrorIsShown() throws IOException {
        // This socket to LOCK_MAC is created and closed only to reach its shadow and set a connect
        // exception. The test expects the app's own connect attempt to fail with that exception's
        // message, shown in the alert.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK_MAC)
                .createRfcommSocketToServiceRecord(SERIAL);
        socket.close();
        shadowOf(socket).setConnectException(new IOException("Conexión rechazada"));

        connect();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && "Error de conexión: Conexión rechazada".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAlertMessage)).getText().toString()));
        assertEquals("Desconectado", shown(R.id.tvBluetoothStatus));
    }

    /** An ArduinoService on the lock whose callback keeps the codes it answers. */
    private ArduinoService serviceOnTheLock(List<String> codes) {
        // A one-element array lets the anonymous callback set the flag. Only onJsonReceived
        // records anything, and the helper returns only after onConnectionSuccess.
        ArduinoService service = new ArduinoService();
        boolean[] connected = new boolean[1];
        service.connectToDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LOCK_MAC), new ArduinoService.ArduinoCallback() {
            @Override public void onJsonReceived(ArduinoResponse response) { codes.add(response.getCodigo()); }
            @Override public void onEstatusDataReceived(EstatusData estatusData) {}
            @Override public void onDataReceived(String data) {}
            @Override public void onConnectionSuccess() { connected[0] = true; }
            @Override public void onConnectionError(String error) {}
            @Override public void onError(String error) {}
        });
        waitUntil(() -> connected[0]);
        return service;
    }

    @Test
    public void theServiceAndThePresenterAskTheConnectedLockForItsCode() {
        // A synchronized list is used because the callback may add to it from a thread other than
        // the test's.
        List<String> codes = Collections.synchronizedList(new ArrayList<>());
        ArduinoService service = serviceOnTheLock(codes);
        ArduinoRequest request = new ArduinoRequest();
        // Request 1 makes the lock answer with a four-digit code.
        request.setSolicitud(1);
        service.sendJsonToArduino(request);
        waitUntil(() -> codes.size() == 1);
        assertTrue(codes.get(0).matches("\\d{4}"));

        // The presenter reuses the already connected service, so openLock makes the lock answer a
        // second code and the status shows the sending text.
        HomePresenter presenter = new HomePresenter(home);
        presenter.attachView(home);
        presenter.connectToSelectedDevice("LLAVE-01", LOCK_MAC);
        presenter.setArduinoService(service);
        presenter.openLock();
        waitUntil(() -> codes.size() == 2);
        assertEquals("Enviando solicitud a Arduino...", shown(R.id.tvLockStatus));
        // Once the service is disconnected, openLock asks for a device first. connectToBluetooth
        // then reports Dispositivo desconectado, because a device was already selected; compare
        // Selecciona un dispositivo in the next test, where none was.
        service.disconnect();
        presenter.openLock();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Conecta primero un dispositivo Bluetooth", shown(R.id.tvLockStatus));

        presenter.connectToBluetooth();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dispositivo desconectado", shown(R.id.tvLockStatus));
        assertTrue(!service.isConnected());
    }

    @Test
    public void thePresenterTellsWhatIsMissing() {
        // A fresh presenter with no service and no selected device.
        HomePresenter presenter = new HomePresenter(home);
        presenter.attachView(home);
        presenter.openLock();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Conecta primero un dispositivo Bluetooth", shown(R.id.tvLockStatus));
        presenter.connectToBluetooth();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Selecciona un dispositivo Bluetooth", shown(R.id.tvLockStatus));

        // For lock code 1234 the status shows LockCode.derive("1234", 4), and that value must
        // appear in no log line.
        presenter.requestCodeFromServer("1234");
        waitUntil(() -> shown(R.id.tvLockStatus).startsWith("Código Servidor"));
        assertEquals("Código Servidor: " + LockCode.derive("1234", 4), shown(R.id.tvLockStatus));
        assertNoLogHolds(LockCode.derive("1234", 4));
        // After logout, the same request fails. The server's token message comes wrapped twice, as
        // "Error: Error del servidor: …".
        new SessionManager(app()).logout();
        presenter.requestCodeFromServer("1234");
        waitUntil(() -> shown(R.id.tvLockStatus).startsWith("Error"));
        assertEquals("Error: Error del servidor: Token inválido", shown(R.id.tvLockStatus));
    }
}
