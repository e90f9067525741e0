package com.app.llavedigital.services;

import static com.app.llavedigital.TestSupport.app;
import static com.app.llavedigital.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.app.llavedigital.TestSupport;
import com.app.llavedigital.db.DatabaseManager;
import com.app.llavedigital.stubs.LlaveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackingSyncTest {
    private LlaveServer server;
    /**
     * JUnit builds a new instance per test, so each test gets its own manager, opened in
     * startServer and closed in stopServer.
     */
    private final DatabaseManager db = new DatabaseManager(app());

    @Before
    public void startServer() throws IOException {
        server = TestSupport.startServer();
        // Makes canScheduleExactAlarms() answer true in the shadow, so the service can set its
        // restart alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        db.open();
    }

    @After
    public void stopServer() {
        db.close();
        server.stop();
    }

    /**
     * Inserts one row for the test lock with fixed coordinates, time and state ABIERTA;
     * storedEvent("open") stores the payload {"evento":"open"}. It returns the row id that
     * column() takes.
     */
    private long storedEvent(String evento) {
        return db.insertEvento(TestSupport.LOCK_MAC, -33.4489, -70.6693, "2026-12-17 10:00:00", evento, "ABIERTA",
                "{\"evento\":\"" + evento + "\"}");
    }

    /**
     * getColumnIndexOrThrow fails the test on a wrong column name instead of reading index -1; the
     * cursor closes with the try block.
     */
    private int column(long id, String column) {
        try (Cursor row = db.getMatchById(id)) {
            row.moveToFirst();
            return row.getInt(row.getColumnIndexOrThrow(column));
        }
    }

    private TrackingService startService() {
        // Flags 0 and start id 1; get() hands back the created service instance.
        return Robolectric.buildService(TrackingService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void pendingRowsReachTheServerAndAreMarkedSent() throws IOException {
        TestSupport.storeSession();
        long open = storedEvent("open");
        long close = storedEvent("close");

        TrackingService service = startService();
        // Sending is awaited by polling the pending count, not asserted right after the start.
        waitUntil(() -> db.getPendientesCount() == 0);
        assertEquals(2, server.syncedRows().size());
        assertEquals("7", server.syncedRows().get(0).get("user_id").getAsString());
        assertEquals(1, column(open, "enviado"));
        assertEquals(1, column(close, "enviado"));
        try (Cursor row = db.getMatchById(open)) {
            row.moveToFirst();
            assertNotNull(row.getString(row.getColumnIndexOrThrow("fecha_envio")));
        }
        // After the sync, the notification under id 1001 must read 2 sent and 0 pending.
        Notification notification = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("Enviados: 2 | Pendientes: 0", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertTrue(service.isRunning());
    }

    @Test
    public void aFailedSendCountsATryAndTheTenthGivesUp() throws IOException {
        TestSupport.storeSession();
        long fresh = storedEvent("open");
        long tried = storedEvent("close");
        // Puts the second row at 9 tries and not sent, so one more failure is its tenth.
        db.updateMatchEnviado(tried, 0, 9, null);
        // With the server stopped, every send in this test fails.
        server.stop();

        startService();
        // Waiting on the fresh row alone also covers the other row: it must go from 9 to 10 tries
        // and to enviado 2, while the fresh row stays unsent with 1 try.
        waitUntil(() -> column(fresh, "intentos_envio") == 1);
        assertEquals(0, column(fresh, "enviado"));
        assertEquals(10, column(tried, "intentos_envio"));
        assertEquals(2, column(tried, "enviado"));
    }

    @Test
    public void theRestartAlarmOfARunningServiceRenewsTheWakeLockAndItself() throws IOException {
        TestSupport.storeSession();
        ServiceController<TrackingService> controller = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        long firstAlarm = alarms.peekNextScheduledAlarm().triggerAtTime;

        // Moving the clock 15 minutes on means a renewed alarm must trigger later than the first
        // one; start id 2 stands for the restart the alarm delivers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        controller.startCommand(0, 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > firstAlarm);
    }

    @Test
    public void withoutASessionTheServiceStopsItself() {
        TrackingService service = startService();
        // No session was stored, so the service must have called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootStartsTrackingOnlyWithASession() throws IOException {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver that the broadcast queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());

        TestSupport.storeSession();
        // Each pass takes one start off the shadow's list, so each boot action must start the
        // service on its own.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"}) {
            app().sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(TrackingService.class.getName(),
                    shadowOf(app()).getNextStartedService().getComponent().getClassName());
        }
    }
}
