package com.groundwidgets.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the provider's server stand-in: automatic sign-in with the reference number and PIN,
 * the user's accounts and the post-login requests.
 */
class AuthRequests {

    static void register(final ProviderServer server) {
        server.register("autoLogin", req -> {
            JsonObject user = server.userFor(text(req, "referenceNumber"));
            if (user == null) {
                return ProviderServer.error(-500, "Unknown reference number. Please sign in again.");
            }
            if (!text(user, "pin").equals(text(req, "pin")) && !text(user, "password").equals(text(req, "pin"))) {
                return ProviderServer.error(-600, "The PIN is not valid.");
            }
            return signedIn(server, user);
        });
        server.registerSigned("account", (req, user) -> {
            JsonObject answer = ProviderServer.ok();
            JsonArray accounts = new JsonArray();
            for (JsonElement account : accounts(user)) {
                if (req.has("accountId") && text(account.getAsJsonObject(), "accountId").equals(text(req, "accountId"))) {
                    accounts.add(account);
                }
            }
            answer.add("accounts", accounts);
            return answer;
        });
        server.registerSigned("syncAccounts", (req, user) -> {
            JsonArray accounts = accounts(user);
            for (JsonElement sent : req.has("accounts") ? req.getAsJsonArray("accounts") : new JsonArray()) {
                String id = text(sent.getAsJsonObject(), "accountId");
                boolean known = false;
                for (JsonElement account : accounts) {
                    known |= text(account.getAsJsonObject(), "accountId").equals(id);
                }
                if (!id.isEmpty() && !known) {
                    accounts.add(sent);
                }
            }
            JsonObject answer = ProviderServer.ok();
            answer.add("accounts", accounts);
            return answer;
        });
        server.registerSigned("profile", (req, user) -> {
            JsonObject answer = ProviderServer.ok();
            for (String field : new String[] {"email", "firstName", "lastName", "phone"}) {
                answer.add(field, user.get(field));
            }
            return answer;
        });
        server.registerSigned("settings", (req, user) -> {
            JsonObject answer = ProviderServer.ok();
            answer.add("preferences", user.has("preferences") ? user.get("preferences") : new JsonObject());
            return answer;
        });
        server.registerSigned("profileUpdate", (req, user) -> {
            user.addProperty("lastSeen", System.currentTimeMillis());
            return ProviderServer.ok();
        });
    }

    /** A new session for the user, answered as an AuthResponse. */
    static JsonObject signedIn(ProviderServer server, JsonObject user) {
        JsonObject answer = ProviderServer.ok();
        answer.addProperty("sessionToken", server.issueToken(user));
        for (String field : new String[] {"userId", "firstName", "lastName", "customerId", "companyId"}) {
            answer.add(field, user.get(field));
        }
        answer.add("accounts", accounts(user));
        return answer;
    }

    static JsonObject invalidSession() {
        return ProviderServer.error(-700, "Your session has expired. Please sign in again.");
    }

    static JsonArray accounts(JsonObject user) {
        if (!user.has("accounts")) {
            user.add("accounts", new JsonArray());
        }
        return user.getAsJsonArray("accounts");
    }

    static String text(JsonObject object, String field) {
        JsonElement value = object == null ? null : object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
