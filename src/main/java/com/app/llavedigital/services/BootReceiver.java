/*
 * Restarts the background sending service after the device boots, but only when a session is
 * stored and the service is not already listed as running. onReceive accepts the standard boot
 * action and a quick-boot variant, then reads the session through SessionManager. It starts
 * TrackingService as a foreground service, and TrackingService then calls startForeground from its
 * onCreate.
 */
package com.app.llavedigital.services;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.app.llavedigital.db.SessionManager;

/**
 * BroadcastReceiver que inicia el servicio de tracking al reiniciar el dispositivo
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Any other broadcast delivered to this receiver falls through with no effect.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || 
            "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            
            Log.i(TAG, "📱 Dispositivo reiniciado, verificando sesión...");
            
            // Verificar si hay sesión activa
            SessionManager sessionManager = new SessionManager(context);
            if (sessionManager.isLoggedIn()) {
                
                // Verificar si el servicio ya está corriendo
                if (!isServiceRunning(context)) {
                    // Sesión activa: iniciar el servicio
                    Log.i(TAG, "✅ Sesión activa, iniciando servicio de tracking...");
                    
                    Intent serviceIntent = new Intent(context, TrackingService.class);
                    context.startForegroundService(serviceIntent);
                    
                    Log.i(TAG, "🚀 Servicio de tracking iniciado después del reinicio");
                } else {
                    Log.i(TAG, "ℹ️ Servicio ya está corriendo");
                }
            } else {
                Log.i(TAG, "ℹ️ Sin sesión activa, servicio no iniciado");
            }
        }
    }
    
    /**
     * Walks every running service that ActivityManager reports and compares class names with
     * TrackingService. It returns false when none matches, including when the list is empty.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = 
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : 
             manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
