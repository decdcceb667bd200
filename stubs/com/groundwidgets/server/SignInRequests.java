/*
 * Keeps one instance per ProviderServer in a weak map, filled by register, which binds five
 * request names to its synchronized handlers, with pinSignIn and registerGuest sharing one;
 * provider(server) needs that registration first. Sign-ins and registration begin by comparing the
 * client version with minAppVersion number by number. Sign-ins check the password against a
 * per-user failure count that locks at maxFailedAttempts; signIn also needs membership and, with
 * verifyDevices on, a six-digit code set on the user for an unlisted device. Registration may hold
 * a pending code per lowercased e-mail and derives ids from the user count. Each success maps the
 * device to the e-mail, which providerProfile reports back.
 */
package com.groundwidgets.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * Part of the provider's server stand-in: the provider profile (stubs/data/provider.json, sent
 * whole as the settings), sign-in with e-mail and password, sign-in and registration of a user
 * known at another provider, registration, and the sign-in preferences.
 */
public class SignInRequests {

    private static final Map<ProviderServer, SignInRequests> all = new WeakHashMap<>();

    /** The provider's profile and settings this server answers ("{server}" stands for its URL). */
    final JsonObject provider = ProviderServer.loadData("provider.json");
    /** The e-mail last signed in on each device. */
    private final Map<String, String> deviceEmails = new HashMap<>();
    /** Verification codes "e-mailed" to new users, by e-mail. */
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final ProviderServer server;
    private final Random random = new Random();

    private SignInRequests(ProviderServer server) {
        this.server = server;
    }

    /** The provider profile the server answers; a test may change it. */
    public static synchronized JsonObject provider(ProviderServer server) {
        return all.get(server).provider;
    }

    static void register(final ProviderServer server) {
        final SignInRequests requests = new SignInRequests(server);
        synchronized (SignInRequests.class) {
            all.put(server, requests);
        }
        server.register("providerProfile", requests::providerProfile);
        server.register("signIn", requests::signIn);
        server.register("pinSignIn", requests::signInHere);
        server.register("registerGuest", requests::signInHere);
        server.register("register", requests::register);
    }

    private synchronized JsonObject providerProfile(JsonObject req) {
        if (!text(provider, "providerId").equals(text(req, "providerId"))) {
            return ProviderServer.error(-1100, "Unknown provider " + text(req, "providerId") + ".");
        }
        JsonObject settings = JsonParser.parseString(provider.toString().replace("{server}", server.url())).getAsJsonObject();
        JsonObject answer = ProviderServer.ok();
        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
            answer.add(entry.getKey(), entry.getValue());
        }
        answer.add("settings", settings);
        JsonObject user = server.userByEmail(deviceEmails.get(text(req, "deviceId")));
        if (user != null) {
            answer.add("email", user.get("email"));
            answer.add("identifier", user.get("userId"));
        }
        return answer;
    }

    private synchronized JsonObject signIn(JsonObject req) {
        JsonObject user = server.userByEmail(text(req, "email"));
        JsonObject refusal = checkPassword(req, user);
        if (refusal == null && !isMember(user)) {
            refusal = ProviderServer.error(-1100, "You do not have a profile with this company.");
        }
        if (refusal == null) {
            refusal = checkDevice(req, user, text(req, "pin"));
        }
        return refusal != null ? refusal : signedIn(req, user);
    }

    /** pinSignIn and registerGuest: mode 0 adds a profile with this provider, mode 1 signs in as a guest. */
    private synchronized JsonObject signInHere(JsonObject req) {
        JsonObject user = server.userByEmail(text(req, "email"));
        JsonObject refusal = checkPassword(req, user);
        if (refusal != null) {
            return refusal;
        }
        if (req.has("mode") && req.get("mode").getAsInt() == 0 && !isMember(user)) {
            companies(user).add(text(provider, "providerId"));
        }
        return signedIn(req, user);
    }

    private synchronized JsonObject register(JsonObject req) {
        JsonObject refusal = checkVersion(req);
        if (refusal != null) {
            return refusal;
        }
        for (String field : new String[] {"firstName", "lastName", "email", "password", "phone"}) {
            if (text(req, field).trim().isEmpty()) {
                return ProviderServer.error(-603, "The " + field + " is required.");
            }
        }
        if (provider.get("fieldType").getAsInt() == 2 && text(req, "accountNumber").trim().isEmpty()) {
            return ProviderServer.error(-603, "The " + text(provider, "title") + " is required.");
        }
        String email = text(req, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return ProviderServer.error(-602, "Email Address is not in the right format.");
        }
        if (!isStrong(text(req, "password"))) {
            return ProviderServer.error(-604, "Passcode is not strong enough.");
        }
        JsonObject known = server.userByEmail(email);
        if (known != null) {
            return isMember(known) ? ProviderServer.error(-1, "This Email Address is already registered.")
                    : ProviderServer.error(-1100, "You do not have a profile with this company.");
        }
        if (provider.get("verifyDevices").getAsBoolean()) {
            String code = pendingCodes.computeIfAbsent(email.toLowerCase(), e -> newCode());
            if (text(req, "verificationCode").isEmpty()) {
                return ProviderServer.error(-1200, "A verification code has been emailed to " + email + ".");
            }
            if (!code.equals(text(req, "verificationCode"))) {
                return ProviderServer.error(-1210, "The verification code is not valid.");
            }
            pendingCodes.remove(email.toLowerCase());
        }
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        for (String field : new String[] {"password", "firstName", "lastName", "phone", "accountNumber"}) {
            user.addProperty(field, text(req, field).trim());
        }
        user.addProperty("userId", "U" + (1001 + server.users.size()));
        user.addProperty("customerId", "C" + (5001 + server.users.size()));
        user.addProperty("companyId", text(provider, "providerId"));
        user.add("paymentMethod", req.get("paymentMethod"));
        devices(user).add(text(req, "deviceId"));
        server.addUser(user);
        return signedIn(req, user);
    }

    /** The version, the account lock and the password; null when they pass. */
    private JsonObject checkPassword(JsonObject req, JsonObject user) {
        JsonObject refusal = checkVersion(req);
        if (refusal != null) {
            return refusal;
        }
        if (user == null) {
            return ProviderServer.error(-600, "Email Address and/or Passcode are invalid.");
        }
        int failures = user.has("failedAttempts") ? user.get("failedAttempts").getAsInt() : 0;
        if (failures >= provider.get("maxFailedAttempts").getAsInt()) {
            return ProviderServer.error(-1102, "The account is locked.");
        }
        if (!text(user, "password").equals(text(req, "password"))) {
            user.addProperty("failedAttempts", failures + 1);
            return ProviderServer.error(-600, "Email Address and/or Passcode are invalid.");
        }
        user.addProperty("failedAttempts", 0);
        return null;
    }

    private JsonObject checkVersion(JsonObject req) {
        String[] sent = text(req, "version").split("\\.");
        String[] least = text(provider, "minAppVersion").split("\\.");
        for (int i = 0; i < least.length; i++) {
            int have = i < sent.length && sent[i].matches("\\d+") ? Integer.parseInt(sent[i]) : 0;
            int need = Integer.parseInt(least[i]);
            if (have != need) {
                return have < need ? ProviderServer.error(-801, "Client version " + text(req, "version") + " is not supported.") : null;
            }
        }
        return null;
    }

    /** With device verification on, an unknown device needs the code e-mailed to the user. */
    private JsonObject checkDevice(JsonObject req, JsonObject user, String code) {
        String device = text(req, "deviceId");
        if (!provider.get("verifyDevices").getAsBoolean() || devices(user).contains(new JsonPrimitive(device))) {
            return null;
        }
        if (code.isEmpty() || !code.equals(text(user, "verificationCode"))) {
            boolean retry = !code.isEmpty();
            if (!retry) {
                user.addProperty("verificationCode", newCode());
            }
            return retry ? ProviderServer.error(-1210, "The verification code is not valid. A verification code has been emailed to you.")
                    : ProviderServer.error(-1200, "Your identity has not been verified with this device. A verification code has been emailed to you.");
        }
        user.remove("verificationCode");
        devices(user).add(device);
        return null;
    }

    private JsonObject signedIn(JsonObject req, JsonObject user) {
        deviceEmails.put(text(req, "deviceId"), text(user, "email"));
        JsonObject answer = AuthRequests.signedIn(server, user);
        answer.addProperty("expiry", System.currentTimeMillis() + 24 * 3600 * 1000L);
        return answer;
    }

    private boolean isMember(JsonObject user) {
        String id = text(provider, "providerId");
        return id.equals(text(user, "companyId")) || companies(user).contains(new JsonPrimitive(id));
    }

    private boolean isStrong(String password) {
        if (provider.get("passwordRule").getAsInt() == 1) {
            return password.length() > 6 && password.matches(".*\\d.*") && !password.equals(password.toLowerCase())
                    && !password.matches("[A-Za-z0-9 ]*");
        }
        return password.length() >= 4 && password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*");
    }

    private String newCode() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private static JsonArray devices(JsonObject user) {
        return array(user, "devices");
    }

    private static JsonArray companies(JsonObject user) {
        return array(user, "companies");
    }

    private static JsonArray array(JsonObject user, String name) {
        if (!user.has(name)) {
            user.add(name, new JsonArray());
        }
        return user.getAsJsonArray(name);
    }

    private static String text(JsonObject object, String field) {
        return AuthRequests.text(object, field);
    }
}
