/*
 * Stand-in for the Llave Digital server: a small HTTP server on loopback with the six paths of
 * ApiService, working on a data file of users and zones (stubs/server/data.json). Logins hand out
 * tokens that later calls carry as "Authorization: Bearer <token>"; synced rows and lock states are
 * kept in memory. Run alone: java ... com.app.llavedigital.stubs.LlaveServer [data.json] [port]
 */
package com.app.llavedigital.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

public class LlaveServer {
    public static final String DATA_FILE = "stubs/server/data.json";
    public static final int PORT = 18080;

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final JsonArray users;
    private final JsonArray zones;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final List<JsonObject> syncedRows = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> lockStates = Collections.synchronizedList(new ArrayList<>());

    /** The status and body of an answer. */
    private static final class Answer {
        final int status;
        final JsonObject body;

        Answer(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    public LlaveServer(String dataFile, int port) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, JsonObject.class);
        }
        users = data.getAsJsonArray("users");
        zones = data.getAsJsonArray("zones");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/auth/login", this::login);
        route("/geofence/nearby", this::nearby);
        route("/GenerarCodigo", this::generarCodigo);
        route("/coordenadas/sync", this::sync);
        route("/auth/change-password", this::changePassword);
        route("/equipos/estado", this::estadoEquipo);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        LlaveServer server = new LlaveServer(args.length > 0 ? args[0] : DATA_FILE,
                args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("Llave Digital server stand-in on " + server.http.getAddress());
    }

    public void stop() {
        http.stop(0);
    }

    /** The rows received by coordenadas/sync, each with its user_id. */
    public List<JsonObject> syncedRows() {
        return new ArrayList<>(syncedRows);
    }

    /** The states received by equipos/estado. */
    public List<JsonObject> lockStates() {
        return new ArrayList<>(lockStates);
    }

    private void route(String path, BiFunction<JsonObject, JsonObject, Answer> handler) {
        http.createContext(path, exchange -> {
            Answer answer;
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonObject body = GSON.fromJson(reader, JsonObject.class);
                answer = handler.apply(body != null ? body : new JsonObject(), sessionOf(exchange));
            } catch (RuntimeException e) {
                answer = failure(400, "Solicitud inválida: " + e.getMessage());
            }
            byte[] bytes = GSON.toJson(answer.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(answer.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private JsonObject sessionOf(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? sessions.get(header.substring(7)) : null;
    }

    private Answer login(JsonObject body, JsonObject session) {
        JsonObject user = find(users, "mail", text(body, "mail"));
        if (user == null || !text(user, "password").equals(text(body, "password"))) {
            return failure(401, "Correo o contraseña incorrectos");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        JsonObject publicUser = user.deepCopy();
        publicUser.remove("password");
        JsonObject answer = success("Bienvenido");
        answer.addProperty("token", token);
        answer.add("user", publicUser);
        return new Answer(200, answer);
    }

    private Answer nearby(JsonObject body, JsonObject session) {
        double lat = body.get("latitude").getAsDouble();
        double lng = body.get("longitude").getAsDouble();
        double radius = body.has("radius") ? body.get("radius").getAsDouble() : 5000;
        JsonArray near = new JsonArray();
        for (JsonElement element : zones) {
            JsonObject zone = element.getAsJsonObject();
            if (text(zone, "user_id").equals(text(body, "user_id"))
                    && distanceMeters(lat, lng, zone.get("latitude").getAsDouble(),
                    zone.get("longitude").getAsDouble()) <= radius) {
                near.add(zone);
            }
        }
        JsonObject answer = success(near.size() + " geocercas");
        answer.add("geofences", near);
        return new Answer(200, answer);
    }

    private Answer generarCodigo(JsonObject body, JsonObject session) {
        JsonObject answer = new JsonObject();
        String lockCode = text(body, "lockId");
        if (session == null) {
            answer.addProperty("status", 0);
            answer.addProperty("message", "Token inválido");
        } else if (lockCode.isEmpty()) {
            answer.addProperty("status", 0);
            answer.addProperty("message", "Falta el código de la chapa");
        } else {
            answer.addProperty("status", 1);
            answer.addProperty("codigo", LockCode.derive(lockCode, body.get("option").getAsInt()));
            answer.addProperty("message", "Código generado");
        }
        return new Answer(200, answer);
    }

    private Answer sync(JsonObject body, JsonObject session) {
        JsonArray rows = body.getAsJsonArray("coordenadas");
        for (JsonElement row : rows) {
            JsonObject stored = row.getAsJsonObject().deepCopy();
            stored.addProperty("user_id", text(body, "user_id"));
            syncedRows.add(stored);
        }
        return new Answer(200, success(rows.size() + " registros sincronizados"));
    }

    private Answer changePassword(JsonObject body, JsonObject session) {
        if (session == null) {
            return failure(401, "Token inválido");
        }
        synchronized (users) {
            if (!text(session, "password").equals(text(body, "current_password"))) {
                return failure(400, "La contraseña actual no coincide");
            }
            session.addProperty("password", text(body, "new_password"));
        }
        return new Answer(200, success("Contraseña actualizada"));
    }

    private Answer estadoEquipo(JsonObject body, JsonObject session) {
        lockStates.add(body);
        return new Answer(200, success("Estado registrado"));
    }

    private static JsonObject success(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("message", message);
        return answer;
    }

    private static Answer failure(int status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return new Answer(status, answer);
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (text(element.getAsJsonObject(), key).equals(value)) return element.getAsJsonObject();
        }
        return null;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
