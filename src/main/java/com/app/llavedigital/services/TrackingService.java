/*
 * Runs as a foreground service that periodically uploads locally stored pending records to the
 * server and records the outcome for each row. onStartCommand checks the session, then
 * startTracking sends once and scheduleSync repeats sendPendingToServer on a main-looper Handler
 * every syncInterval ms while isRunning stays true. Each send reads pending rows from
 * DatabaseManager and posts them through syncCoordenadas. The callback then either marks the rows
 * as sent or passes their ids to handleSendError, which counts a retry. A partial WakeLock with a
 * 15-minute timeout and a one-shot exact alarm aimed at this same service are renewed on starts
 * that reach a running instance and re-armed in onDestroy.
 */
package com.app.llavedigital.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.app.llavedigital.R;
import com.app.llavedigital.db.DatabaseManager;
import com.app.llavedigital.db.SessionManager;
import com.app.llavedigital.home.HomeActivity;
import com.app.llavedigital.models.ApiResponse;
import com.app.llavedigital.models.CoordenadaMatchRequest;
import com.app.llavedigital.network.ApiClient;
import com.app.llavedigital.network.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Servicio en primer plano que envía los registros pendientes al servidor.
 * 
 * El servicio:
 * 1. Cada 10 minutos busca registros pendientes de envío
 * 2. Los envía al servidor
 * 3. Los marca como enviados si tuvo éxito, o incrementa sus reintentos si falló
 * 4. Se mantiene con WakeLock y una alarma de reactivación
 */
public class TrackingService extends Service {
    private static final String TAG = "TrackingService";
    private static final String CHANNEL_ID = "tracking_channel";
    /**
     * startForeground and updateNotification both use this id, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1001;
    
    // Intervalo de sincronización en milisegundos
    // 600000 = 10 minutos
    private int syncInterval = 600000;
    // WakeLock para mantener CPU activo cuando la pantalla está apagada
    private static final int WAKE_LOCK_TIMEOUT = 15 * 60 * 1000; // 15 minutos
    
    // Managers
    private DatabaseManager databaseManager;
    private SessionManager sessionManager;
    /**
     * acquireWakeLock creates a new lock and stores it here each time it runs; releaseWakeLock
     * only acts on whichever instance is currently stored.
     */
    private PowerManager.WakeLock wakeLock;
    
    // Estado
    private boolean isRunning = false;
    private Handler syncHandler;
    /**
     * Built once, lazily, in scheduleSync and then reused, so removeCallbacks in stopTracking
     * targets the same instance that was posted.
     */
    private Runnable syncRunnable;
    /**
     * Used only for the sent timestamp written to rows after a successful upload.
     */
    private SimpleDateFormat dateFormat;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "🔧 Servicio creado");
        
        // Primero adquirir WakeLock para CPU
        acquireWakeLock();
        
        // Inicializar Handler
        syncHandler = new Handler(Looper.getMainLooper());
        
        // Crear canal de notificación y ponerlo en primer plano
        createNotificationChannel();
        // Called before the managers are built, with placeholder text that startTracking later
        // replaces through updateNotification.
        startForeground(NOTIFICATION_ID, createNotification("Iniciando..."));
        
        // Inicializar managers
        databaseManager = new DatabaseManager(this);
        sessionManager = new SessionManager(this);
        
        // Formato de fechas
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        
        // Programar alarma de reactivación cada 15 minutos
        scheduleRestartAlarm();
    }
    
    /**
     * Adquiere WakeLock para mantener la CPU activa
     */
    private void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "TrackingService::WakeLock"
                );
                // With this timeout the lock releases itself after 900000 ms (15 minutes) even if
                // releaseWakeLock is never reached. The restart alarm uses the same delay, so
                // renewal happens around the time the lock expires.
                wakeLock.acquire(WAKE_LOCK_TIMEOUT);
                Log.i(TAG, "✅ WakeLock adquirido");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error adquiriendo WakeLock: " + e.getMessage());
        }
    }
    
    /**
     * Libera el WakeLock
     */
    private void releaseWakeLock() {
        // The isHeld check skips a lock that has already lapsed through its timeout, where calling
        // release could throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                Log.i(TAG, "✅ WakeLock liberado");
            } catch (Exception e) {
                Log.e(TAG, "❌ Error liberando WakeLock: " + e.getMessage());
            }
        }
    }
    
    /**
     * Programa una alarma para reactivar el servicio cada 15 minutos
     */
    private void scheduleRestartAlarm() {
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            
            // The explicit intent targets this same class, so the alarm's start goes through
            // onStartCommand like any other start.
            Intent intent = new Intent(this, TrackingService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every
            // call, so scheduling again replaces the pending alarm rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getService(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // Programar alarma cada 15 minutos
            long triggerTime = System.currentTimeMillis() + WAKE_LOCK_TIMEOUT;
            
            // One-shot alarm that also fires in Doze; it is rescheduled in onCreate and onDestroy,
            // and its start lands in onStartCommand, where isRunning blocks a second sync loop and
            // a running service re-arms it.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            );
            
            // The log shows the delay in minutes: 900000 / 60000 = 15.
            Log.i(TAG, "⏰ Alarma de reactivación programada cada " + 
                  (WAKE_LOCK_TIMEOUT / 60000) + " min");
                  
        } catch (Exception e) {
            Log.e(TAG, "❌ Error programando alarma: " + e.getMessage());
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "▶️ Servicio iniciado");
        
        // Si fue reiniciado por el sistema, re-adquirir wakelock
        if ((flags & START_FLAG_RETRY) != 0) {
            Log.w(TAG, "⚠️ Servicio reiniciado por el sistema - renovando WakeLock");
            acquireWakeLock();
        }
        
        // Guards the session check below against a null field; onCreate normally sets it first.
        if (sessionManager == null) {
            sessionManager = new SessionManager(this);
        }
        
        // After stopSelf, START_NOT_STICKY asks the system not to recreate the service for this
        // start.
        if (!sessionManager.isLoggedIn()) {
            Log.w(TAG, "⚠️ Sin sesión activa, deteniendo servicio");
            stopSelf();
            return START_NOT_STICKY;
        }
        
        // isRunning belongs to this instance, so repeated starts on a live instance never post a
        // second sync loop; they only renew the lock and the alarm.
        if (!isRunning) {
            startTracking();
        } else {
            // La alarma llegó con el servicio activo: renovar WakeLock y volver a armarla
            releaseWakeLock();
            acquireWakeLock();
            scheduleRestartAlarm();
        }
        
        return START_STICKY; // Se reiniciará si se mata y enviará intent null
    }
    
    /**
     * Inicia el tracking (envío de datos)
     */
    private void startTracking() {
        // Repeats onStartCommand's check so that a second direct call cannot post the runnable
        // twice.
        if (isRunning) return;
        
        isRunning = true;
        
        Log.i(TAG, "🚀 Iniciando tracking (solo envío al servidor)...");
        Log.i(TAG, "⏱️ Intervalo de sync: " + syncInterval + " ms (" + (syncInterval/1000) + " s)");
        
        // Enviar datos pendientes inmediatamente al iniciar
        sendPendingToServer();
        
        // Programar sincronización cada 10 minutos
        scheduleSync();
        
        // Actualizar notificación
        updateNotification("Tracking activo");
    }
    
    /**
     * Detiene el tracking
     */
    private void stopTracking() {
        // Clearing the flag also stops a runnable that has already been dequeued, because run
        // checks isRunning before sending or reposting.
        isRunning = false;
        
        // Cancelar sync programado
        if (syncHandler != null) {
            syncHandler.removeCallbacks(syncRunnable);
        }
        
        Log.i(TAG, "⏹️ Tracking detenido");
    }
    
    /**
     * Programa la sincronización periódica
     */
    private void scheduleSync() {
        if (syncRunnable == null) {
            syncRunnable = new Runnable() {
                @Override
                public void run() {
                    // When isRunning is false the runnable neither sends nor reposts itself, which
                    // ends the loop.
                    if (isRunning) {
                        Log.i(TAG, "⏰ Sync programado disparado");
                        sendPendingToServer();
                        // Reprogramar
                        syncHandler.postDelayed(this, syncInterval);
                    }
                }
            };
        }
        
        // The first scheduled run comes one interval after start, because startTracking has
        // already sent once. After that, each run reposts itself, giving one send every 600000 ms
        // (10 minutes).
        syncHandler.postDelayed(syncRunnable, syncInterval);
    }
    
    /**
     * Envía los registros pendientes al servidor
     */
    private void sendPendingToServer() {
        // Runs on the main thread. The database read happens synchronously here, while the upload
        // is asynchronous and its result is applied later in the callback.
        Log.i(TAG, "▶️ sendPendingToServer() INICIADO");
        
        // Verificar conexión
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Log.w(TAG, "⚠️ Sin conexión a internet - abortando envío");
            return;
        }
        
        // Verificar sesión
        if (!sessionManager.isLoggedIn()) {
            Log.w(TAG, "⚠️ Sin sesión activa - abortando envío");
            return;
        }
        
        String userId = sessionManager.getUserId();
        // A null or empty id ends the attempt with the rows left untouched, so the next interval
        // tries again.
        if (userId == null || userId.isEmpty()) {
            Log.w(TAG, "⚠️ UserId vacío - abortando envío");
            return;
        }
        
        Log.i(TAG, "👤 UserId: " + userId);
        
        // Every return path after this open closes the database first, including the empty-cursor
        // and cursor-error paths.
        databaseManager.open();
        
        // 📊 LOG: Estado actual de la BD
        int totalRegistros = databaseManager.getTotalCount();
        int pendientes = databaseManager.getPendientesCount();
        Log.i(TAG, "📊 Estado BD → Total: " + totalRegistros + " | Pendientes: " + pendientes);
        
        // Obtener registros pendientes de enviar
        Cursor cursor = databaseManager.getPendientesEnviar(50);
        
        // A null or empty cursor means there is nothing to send; a non-null one must still be
        // closed.
        if (cursor == null || cursor.getCount() == 0) {
            Log.i(TAG, "✅ No hay registros pendientes por enviar");
            if (cursor != null) cursor.close();
            databaseManager.close();
            return;
        }
        
        Log.i(TAG, "📤 Registros a enviar: " + cursor.getCount());
        
        // Construir lista de datos
        List<CoordenadaMatchRequest.MatchData> matches = new ArrayList<>();
        // Filled in step with matches, so each id pairs with the record built from its row. The
        // callback works only from these captured ids and runs no new query.
        List<Long> idsToUpdate = new ArrayList<>();
        
        try {
            // getColumnIndexOrThrow throws if a column is missing, and the catch below turns that
            // into an aborted send with no rows marked.
            int idIdx = cursor.getColumnIndexOrThrow("id");
            int macIdx = cursor.getColumnIndexOrThrow("mac");
            int latIdx = cursor.getColumnIndexOrThrow("latitud");
            int lonIdx = cursor.getColumnIndexOrThrow("longitud");
            int datetimeIdx = cursor.getColumnIndexOrThrow("datetime");
            int eventoIdx = cursor.getColumnIndexOrThrow("evento");
            int estadoIdx = cursor.getColumnIndexOrThrow("estado");
            int datosBleIdx = cursor.getColumnIndexOrThrow("datos_bluetooth");
            
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIdx);
                String mac = cursor.getString(macIdx);
                double latitud = cursor.getDouble(latIdx);
                double longitud = cursor.getDouble(lonIdx);
                String datetime = cursor.getString(datetimeIdx);
                String evento = cursor.getString(eventoIdx);
                String estado = cursor.getString(estadoIdx);
                String datosBluetooth = cursor.getString(datosBleIdx);
                
                CoordenadaMatchRequest.MatchData match = new CoordenadaMatchRequest.MatchData(
                    mac, latitud, longitud, datetime, evento, estado, datosBluetooth
                );
                
                matches.add(match);
                idsToUpdate.add(id);
            }
        } catch (Exception e) {
            // A failure partway through the loop discards the partly built lists, so no row is
            // sent or counted as a retry in this cycle.
            Log.e(TAG, "❌ Error leyendo cursor: " + e.getMessage());
            if (cursor != null) cursor.close();
            databaseManager.close();
            return;
        }
        
        // The database is closed before the network call; each callback path reopens it on its
        // own.
        cursor.close();
        databaseManager.close();
        
        Log.i(TAG, "📤 Enviando " + matches.size() + " registros al servidor...");
        
        // Crear request
        CoordenadaMatchRequest request = new CoordenadaMatchRequest(userId, matches);
        
        // Hacer llamada al API
        Call<ApiResponse> call = ApiClient.getApiService(this).syncCoordenadas(request);
        
        // enqueue returns at once. On Android, Retrofit delivers onResponse and onFailure later on
        // the main thread.
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Success requires an HTTP 2xx status, a parsed body and the body's own success
                // flag. A 2xx whose body reports failure is handled like a server error and counts
                // a retry.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Éxito: marcar registros como enviados
                    databaseManager.open();
                    
                    // One timestamp is used for the whole batch, so every row sent together gets
                    // the same sent time.
                    String fechaEnvio = dateFormat.format(new Date());
                    
                    for (Long id : idsToUpdate) {
                        // The second argument is the state and the third the retry count, as in
                        // handleSendError. Here each row gets state 1 and its count is reset to 0.
                        databaseManager.updateMatchEnviado(id, 1, 0, fechaEnvio);
                    }
                    
                    int pendientesRestantes = databaseManager.getPendientesCount();
                    databaseManager.close();
                    
                    Log.i(TAG, "✅ " + idsToUpdate.size() + " registros enviados. Pendientes restantes: " + pendientesRestantes);
                    
                    // The notification text shows the batch size and the remaining count, for
                    // example "Enviados: 50 | Pendientes: 70".
                    updateNotification("Enviados: " + idsToUpdate.size() + " | Pendientes: " + pendientesRestantes);
                    
                } else {
                    // Error del servidor: incrementar reintentos
                    Log.e(TAG, "❌ Error en respuesta del servidor (código: " + response.code() + ")");
                    handleSendError(idsToUpdate);
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Error de conexión: incrementar reintentos
                Log.e(TAG, "❌ Error de conexión: " + t.getMessage());
                handleSendError(idsToUpdate);
            }
        });
        
        // This is logged before the upload finishes; the outcome appears only in the callback's
        // logs.
        Log.i(TAG, "⏹️ sendPendingToServer() FINALIZADO (petición enviada)");
    }
    
    /**
     * Maneja errores de envío incrementando reintentos
     */
    private void handleSendError(List<Long> ids) {
        // Reads each row's current retry count one by one and writes it back plus one. Ids for
        // which getMatchById returns no row are left unchanged.
        databaseManager.open();
        
        for (Long id : ids) {
            // Obtener intentos actuales
            Cursor cursor = databaseManager.getMatchById(id);
            if (cursor != null && cursor.moveToFirst()) {
                int intentosIdx = cursor.getColumnIndexOrThrow("intentos_envio");
                int intentosActuales = cursor.getInt(intentosIdx);
                int nuevosIntentos = intentosActuales + 1;
                
                // Si llega a 10 intentos, marcar como error (estado 2)
                int nuevoEstado = nuevosIntentos >= 10 ? 2 : 0;
                
                // Example: a row at 9 attempts becomes 10 and moves to state 2, leaving state 0. A
                // row at 3 becomes 4 and stays at state 0, so it is tried again. No sent time is
                // passed, since nothing was sent.
                databaseManager.updateMatchEnviado(id, nuevoEstado, nuevosIntentos, null);
                cursor.close();
            }
        }
        
        databaseManager.close();
        // The logged count is the full batch size, including any ids skipped above.
        Log.w(TAG, "⚠️ " + ids.size() + " registros fallaron, reintentos incrementados");
    }
    
    /**
     * Crea el canal de notificación
     */
    private void createNotificationChannel() {
        // IMPORTANCE_LOW shows the notification without sound. Creating a channel whose id already
        // exists does not duplicate it, so calling this on every onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Servicio de Tracking",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Mantiene el envío de datos al servidor");
        
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }
    
    /**
     * Crea la notificación del servicio
     */
    private Notification createNotification(String text) {
        // Tapping the notification opens HomeActivity. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across every rebuilt notification.
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // Each update rebuilds the whole notification with only the text changed; setOngoing keeps
        // the user from swiping it away.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🔐 Llave Digital - Tracking")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_bluetooth)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build();
    }
    
    /**
     * Actualiza la notificación
     */
    private void updateNotification(String text) {
        // notify with NOTIFICATION_ID replaces the foreground notification in place rather than
        // posting a new one.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, createNotification(text));
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is driven only through start
        // commands.
        return null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Handler loop before the lock is released, so the sync runnable is removed from
        // the queue.
        stopTracking();
        releaseWakeLock();
        
        // Programar otra alarma para reactivar el servicio
        scheduleRestartAlarm();
        
        // Destruction still arms the alarm, so a new start arrives about WAKE_LOCK_TIMEOUT later,
        // and onStartCommand then decides again based on the session.
        Log.i(TAG, "💀 Servicio destruido - se reactivará en 15 min");
    }
    
    /**
     * Reports the instance flag that startTracking sets and stopTracking clears.
     */
    public boolean isRunning() {
        return isRunning;
    }
}
