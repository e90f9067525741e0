/*
 * Stand-in for the lock controller, an Arduino on Bluetooth serial. It answers on the two streams of
 * the app's Bluetooth socket: messages from the app are bare JSON objects, its own end with '\n'.
 *   {"solicitud":1}         -> {"codigo":C}
 *   {"codigo":K}            -> {"token":T,"mensaje":...} when K is the server's code for C and one of the
 *                              options 2, 3, 4 (that option becomes its mode), else {"error":...}
 *   {"token":T,"orden":X}   -> {"mensaje":...}; with another token {"token":"null"}. A reboot forgets T.
 * In mode 2 it then sends {"tipo":"estatus_datos","contador":n,...} lines. Executed orders are stored
 * as events, which handOverEvents() sends as one JSON array line. All writes come from its one thread.
 */
package com.app.llavedigital.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ArduinoLock {
    private static final int ESTATUS_LINES = 10;

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final double latitude;
    private final double longitude;
    private final SecureRandom random = new SecureRandom();
    private final Queue<String> outbox = new ConcurrentLinkedQueue<>();
    private final List<String> orders = Collections.synchronizedList(new ArrayList<>());
    private final JsonArray events = new JsonArray();
    private final StringBuilder received = new StringBuilder();
    private final Thread thread;
    private volatile boolean running = true;

    private String code;
    private String token;
    private volatile int mode;
    private volatile JsonObject config;
    private boolean open;
    private int estatusSent = ESTATUS_LINES;

    /** Starts answering: fromApp is what the app writes, toApp what it reads. */
    public ArduinoLock(InputStream fromApp, OutputStream toApp, double latitude, double longitude) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.latitude = latitude;
        this.longitude = longitude;
        thread = new Thread(this::run, "arduino-lock");
        thread.start();
    }

    /** The orders it executed, in order. */
    public List<String> orders() {
        return new ArrayList<>(orders);
    }

    /** The mode the last accepted code gave it: 2, 3 or 4; 0 before. */
    public int mode() {
        return mode;
    }

    /** The last saved configuration: name, version, gps. */
    public JsonObject config() {
        return config;
    }

    /** Sends the stored events as one JSON array line, and forgets them. */
    public void handOverEvents() {
        synchronized (events) {
            outbox.add(events.toString());
            events.asList().clear();
        }
    }

    /** The link breaks: it stops answering without closing its stream, as a lock out of range. */
    public void breakLink() throws InterruptedException {
        running = false;
        thread.join();
    }

    /** Switched off: it stops and closes its stream, so the app reads the end of it. */
    public void close() throws InterruptedException, IOException {
        breakLink();
        toApp.close();
    }

    private void run() {
        try {
            while (running) {
                int available = fromApp.available();
                if (available > 0) {
                    byte[] bytes = new byte[available];
                    int read = fromApp.read(bytes);
                    received.append(new String(bytes, 0, read, StandardCharsets.UTF_8));
                    String message;
                    while ((message = nextObject()) != null) {
                        answer(JsonParser.parseString(message).getAsJsonObject());
                    }
                }
                if (mode == 2 && estatusSent < ESTATUS_LINES) {
                    outbox.add(estatusLine(++estatusSent).toString());
                }
                for (String line; (line = outbox.poll()) != null; ) {
                    toApp.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    toApp.flush();
                }
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    /** Takes one whole JSON object off the received text, or null while it is incomplete. */
    private String nextObject() {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < received.length(); i++) {
            char c = received.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                String object = received.substring(received.indexOf("{"), i + 1);
                received.delete(0, i + 1);
                return object;
            }
        }
        return null;
    }

    private void answer(JsonObject message) {
        JsonObject reply = new JsonObject();
        if (message.has("solicitud")) {
            code = String.valueOf(1000 + random.nextInt(9000));
            token = null;
            reply.addProperty("codigo", Integer.parseInt(code));
        } else if (message.has("orden")) {
            String orden = message.get("orden").getAsString();
            if (token == null || !message.has("token") || !token.equals(message.get("token").getAsString())) {
                reply.addProperty("token", "null");
            } else {
                execute(orden, message);
                reply.addProperty("mensaje", "Orden " + orden + " ejecutada");
            }
        } else if (message.has("codigo")) {
            mode = acceptedOption(message.get("codigo").getAsString());
            if (mode == 0) {
                reply.addProperty("error", "Código inválido");
            } else {
                token = Long.toHexString(random.nextLong());
                estatusSent = mode == 2 ? 0 : ESTATUS_LINES;
                reply.addProperty("token", token);
                reply.addProperty("mensaje", "Token generado exitosamente");
            }
        } else {
            reply.addProperty("error", "Mensaje desconocido");
        }
        outbox.add(reply.toString());
    }

    private int acceptedOption(String serverCode) {
        for (int option = 2; option <= 4 && code != null; option++) {
            if (LockCode.derive(code, option).equals(serverCode)) return option;
        }
        return 0;
    }

    private void execute(String orden, JsonObject message) {
        if ("open".equals(orden)) open = true;
        if ("close".equals(orden)) open = false;
        if ("reboot".equals(orden)) token = null;
        if ("save".equals(orden)) {
            JsonObject saved = new JsonObject();
            saved.add("name", message.get("name"));
            saved.add("version", message.get("version"));
            saved.add("gps", message.get("gps"));
            config = saved;
        }
        orders.add(orden);
        JsonObject event = new JsonObject();
        event.addProperty("lat", latitude);
        event.addProperty("lon", longitude);
        event.addProperty("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        event.addProperty("evento", orden);
        event.addProperty("estado", open ? "ABIERTA" : "CERRADA");
        synchronized (events) {
            events.add(event);
        }
    }

    private JsonObject estatusLine(int contador) {
        JsonObject line = new JsonObject();
        line.addProperty("tipo", "estatus_datos");
        line.addProperty("contador", contador);
        line.addProperty("tiempo_restante", ESTATUS_LINES - contador);
        line.addProperty("estado_chapa", open ? "ABIERTA" : "CERRADA");
        line.addProperty("estado_out_gps", open ? 1 : 0);
        line.addProperty("gps_confirmacion", "CONFIRMADO");
        line.addProperty("sensor_chapa", open ? 1 : 0);
        line.addProperty("paro_m_gps", "INACTIVO");
        line.addProperty("ign", "ENCENDIDO");
        return line;
    }
}
