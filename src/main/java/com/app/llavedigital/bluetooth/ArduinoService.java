/*
 * Keeps one Bluetooth RFCOMM serial link to a device, reads newline-terminated text from it and
 * sorts each line into a callback, and writes JSON or raw strings back. connectToDevice opens the
 * socket on a new thread and stores the streams in fields shared with the reader thread and the
 * writer. It then reports success and starts the reader. Each complete line goes through
 * procesarMensaje, which checks for an event array, then a response object, then a status object,
 * and otherwise passes the raw text on. Sends are dropped with a log until a connection has set
 * the output stream, and all callbacks fire on background threads.
 */
package com.app.llavedigital.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.app.llavedigital.models.ArduinoRequest;
import com.app.llavedigital.models.ArduinoResponse;
import com.app.llavedigital.models.EstatusData;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ArduinoService {
    private static final String TAG = "ArduinoService";
    /**
     * The well-known Serial Port Profile service UUID, which serial Bluetooth modules advertise.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket bluetoothSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Replaced on each connectToDevice call; the reader and writer threads read whatever value is
     * current when they report.
     */
    private ArduinoCallback callback;
    private Gson gson = new Gson();
    // One writer at a time, in call order, so two sends never interleave or swap their bytes.
    private final ExecutorService writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    public interface ArduinoCallback {
        void onJsonReceived(ArduinoResponse response);
        void onEstatusDataReceived(EstatusData estatusData);
        void onDataReceived(String data);
        void onConnectionSuccess();
        void onConnectionError(String error);
        void onError(String error);
    }

    /**
     * Returns at once; the result arrives later through onConnectionSuccess or onConnectionError
     * on the connecting thread.
     */
    public void connectToDevice(BluetoothDevice device, ArduinoCallback callback) {
        this.callback = callback;

        new Thread(() -> {
            try {
                bluetoothSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                bluetoothSocket.connect();
                inputStream = bluetoothSocket.getInputStream();
                outputStream = bluetoothSocket.getOutputStream();

                if (callback != null) {
                    callback.onConnectionSuccess();
                }

                // Runs only after both streams are assigned, because the reader uses inputStream
                // right away.
                startReading();
            } catch (IOException e) {
                Log.e(TAG, "Error al conectar: " + e.getMessage());
                // Closes whatever was opened before the failure, for example a created but
                // unconnected socket.
                disconnect();
                if (callback != null) {
                    callback.onConnectionError(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * The loop ends at end of stream (-1) or on the first IOException, which is reported as
     * onError; it does not close the socket itself.
     */
    private void startReading() {
        new Thread(() -> {
            byte[] buffer = new byte[1024];
            int bytes;
            StringBuilder messageBuilder = new StringBuilder();

            while (true) {
                try {
                    bytes = inputStream.read(buffer);
                    if (bytes == -1) break;

                    String received = new String(buffer, 0, bytes, "UTF-8");
                    messageBuilder.append(received);

                    String accumulated = messageBuilder.toString();
                    int newlineIndex;

                    // Procesar mensajes completos terminados en '\n'
                    while ((newlineIndex = accumulated.indexOf("\n")) != -1) {
                        String completeMessage = accumulated.substring(0, newlineIndex).trim();
                        messageBuilder.delete(0, newlineIndex + 1);

                        if (!completeMessage.isEmpty()) {
                            Log.d(TAG, "Mensaje completo recibido: " + completeMessage);
                            procesarMensaje(completeMessage);
                        }

                        accumulated = messageBuilder.toString();
                    }

                    // Evita que el buffer crezca sin límite si no llega '\n'
                    if (messageBuilder.length() > 8192) {
                        Log.w(TAG, "⚠️ Buffer demasiado grande sin \\n, limpiando");
                        messageBuilder.setLength(0);
                    }

                } catch (IOException e) {
                    Log.e(TAG, "Error al leer datos: " + e.getMessage());
                    if (callback != null) {
                        callback.onError("Error de conexión");
                    }
                    break;
                }
            }
        }).start();
    }

    /**
     * The order of checks decides the route: array, then response fields, then the estatus_datos
     * type, then plain data.
     */
    private void procesarMensaje(String message) {
        Log.d(TAG, "🔍 procesarMensaje: " + message.substring(0, Math.min(80, message.length())));
        // The array is not parsed here; its raw text is placed in mensaje of an otherwise empty
        // ArduinoResponse, so the receiver has to parse it itself.
        if (message.trim().startsWith("[")) {
            Log.d(TAG, "📋 Array de eventos detectado → onJsonReceived");
            ArduinoResponse wrapper = new ArduinoResponse();
            wrapper.setMensaje(message);
            if (callback != null) {
                callback.onJsonReceived(wrapper);
            }
            return;
        }

        // Intentar parsear como ArduinoResponse
        try {
            ArduinoResponse response = gson.fromJson(message, ArduinoResponse.class);

            // Gson fills absent fields with null, so any object would match. Requiring one of
            // these four fields separates responses from other objects. Because this runs first, a
            // status message carrying any of them goes to onJsonReceived. A "null" token is no
            // token: that line goes on to onDataReceived, where the invalid token is handled.
            if (response != null && (
                    response.getCodigo() != null ||
                            response.getMensaje() != null ||
                            (response.getToken() != null && !"null".equals(response.getToken())) ||
                            response.getError() != null
            )) {
                if (callback != null) {
                    callback.onJsonReceived(response);
                }
                return;
            }
        } catch (JsonSyntaxException e) {
            // No es ArduinoResponse
        }

        // Intentar parsear como EstatusData
        try {
            // Only objects whose tipo is exactly "estatus_datos" count; any other object falls
            // through to onDataReceived.
            EstatusData estatusData = gson.fromJson(message, EstatusData.class);

            if (estatusData != null && "estatus_datos".equals(estatusData.getTipo())) {
                if (callback != null) {
                    callback.onEstatusDataReceived(estatusData);
                }
                return;
            }
        } catch (JsonSyntaxException e) {
            // No es EstatusData
        }

        // Reached by non-JSON text and by JSON objects that matched neither shape above.
        if (callback != null) {
            callback.onDataReceived(message);
        }
    }

    /**
     * Serializes the request with Gson and adds no line terminator; getBytes uses the platform's
     * default charset.
     */
    public void sendJsonToArduino(ArduinoRequest request) {
        if (outputStream == null) {
            Log.e(TAG, "OutputStream no disponible");
            return;
        }

        // The write happens later on the writer thread, so returning does not mean the bytes were
        // sent; a failure surfaces only through onError.
        writer.execute(() -> {
            try {
                String jsonString = gson.toJson(request);
                outputStream.write(jsonString.getBytes());
                outputStream.flush();
                Log.d(TAG, "JSON enviado a Arduino: " + jsonString);
            } catch (IOException e) {
                Log.e(TAG, "Error al enviar JSON: " + e.getMessage());
                if (callback != null) {
                    callback.onError("Error al enviar datos");
                }
            }
        });
    }

    /**
     * Sends the text exactly as given, so the caller must add any terminator the device expects.
     */
    public void sendStringToArduino(String message) {
        if (outputStream == null) {
            Log.e(TAG, "OutputStream no disponible");
            return;
        }

        writer.execute(() -> {
            try {
                outputStream.write(message.getBytes());
                outputStream.flush();
                Log.d(TAG, "Datos enviados a Arduino");
            } catch (IOException e) {
                Log.e(TAG, "Error al enviar datos: " + e.getMessage());
                if (callback != null) {
                    callback.onError("Error al enviar datos");
                }
            }
        });
    }

    /**
     * The fields keep their closed objects, so later sends still get queued and then report
     * onError when the write fails.
     */
    public void disconnect() {
        try {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
            if (bluetoothSocket != null) bluetoothSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Error al desconectar: " + e.getMessage());
        }
    }

    /**
     * False before any connection attempt; afterwards it reflects the socket's own connected flag.
     */
    public boolean isConnected() {
        return bluetoothSocket != null && bluetoothSocket.isConnected();
    }
}
