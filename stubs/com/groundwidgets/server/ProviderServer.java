package com.groundwidgets.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ride provider's server (and for the map services it answers for), which can't
 * be had here. A small working server on this machine: JDK HttpServer, in-memory state seeded from
 * the data files in stubs/data. POST /api/NAME takes the request model as JSON and answers the
 * response model as JSON ("code" 999 is success). GET requests under /maps/ answer for the
 * geocoding, place-details and flight-status services. Each area of the app registers its
 * requests from its own class (see the constructor).
 */
public class ProviderServer {

    /** One server request: takes the request JSON, answers the response JSON. */
    public interface Handler {
        JsonObject handle(JsonObject request);
    }

    /** A request of a signed-in user: takes the request JSON and the user its session token names. */
    public interface SignedHandler {
        JsonObject handle(JsonObject request, JsonObject user);
    }

    /** One GET service: takes the query parameters, answers the JSON body. */
    public interface GetHandler {
        JsonElement handle(Map<String, String> query);
    }

    public static final int SUCCESS = 999;

    final Gson gson = new Gson();
    final Map<String, Handler> handlers = new HashMap<>();
    final Map<String, GetHandler> getHandlers = new HashMap<>();
    /** Users by e-mail, as seeded and registered. */
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Session tokens to the e-mail of their user. */
    final Map<String, String> tokens = new HashMap<>();
    /** The names of the requests served, in order. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    public ProviderServer() {
        for (JsonElement user : loadData("users.json").getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("email").getAsString().toLowerCase(), user.getAsJsonObject());
        }
        // Each area's requests:
        LocationRequests.register(this);
        RideRequests.register(this);
        SignInRequests.register(this);
        SessionRequests.register(this);
        VehicleRequests.register(this);
        SettingsRequests.register(this);
        AirportRequests.register(this);
        AuthRequests.register(this);
        PaymentRequests.register(this);
    }

    /** Starts on the given port of this machine (0: any free port); returns the base URL. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void register(String name, Handler handler) {
        handlers.put(name, handler);
    }

    /** Registers a request that only a valid session token may make. */
    public void registerSigned(String name, SignedHandler handler) {
        register(name, req -> {
            JsonObject user = userFor(AuthRequests.text(req, "sessionToken"));
            return user == null ? AuthRequests.invalidSession() : handler.handle(req, user);
        });
    }

    public void registerGet(String path, GetHandler handler) {
        getHandlers.put(path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonElement answer;
        int status = 200;
        try {
            if (path.startsWith("/api/")) {
                Handler handler = handlers.get(path.substring(5));
                served.add(path.substring(5));
                if (handler == null) {
                    status = 404;
                    answer = error(-404, "Unknown request " + path);
                } else {
                    JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
                    answer = handler.handle(body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
                }
            } else {
                GetHandler handler = getHandlers.get(path);
                if (handler == null) {
                    status = 404;
                    answer = error(-404, "Unknown path " + path);
                } else {
                    answer = handler.handle(query(exchange.getRequestURI()));
                }
            }
        } catch (RuntimeException e) {
            status = 500;
            answer = error(-500, "Server error: " + e);
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> map = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** Reads a data file of stubs/data (on the class path as /data/NAME). */
    public static JsonObject loadData(String name) {
        try (InputStream in = ProviderServer.class.getResourceAsStream("/data/" + name)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read data file " + name, e);
        }
    }

    public static JsonObject ok() {
        return error(SUCCESS, "OK");
    }

    public static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    /** Issues a new session token for the user. */
    public String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("email").getAsString().toLowerCase());
        return token;
    }

    /** The user the token was issued to, or null when the token is unknown. */
    public JsonObject userFor(String token) {
        String email = token == null ? null : tokens.get(token);
        return email == null ? null : users.get(email);
    }

    public JsonObject userByEmail(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase());
    }

    public void addUser(JsonObject user) {
        users.put(user.get("email").getAsString().toLowerCase(), user);
    }
}
