package com.groundwidgets.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * My Info's requests: the user's profile and sign-in preferences, password and PIN changes, and
 * the pick lists of the provider's ride fields (stubs/data/provider.json, key "pickLists").
 */
class SettingsRequests {

    static void register(final ProviderServer server) {
        final JsonObject pickLists = ProviderServer.loadData("provider.json").getAsJsonObject("pickLists");

        server.registerSigned("userProfile", (req, user) -> {
            JsonObject info = new JsonObject();
            for (String field : new String[] {"firstName", "lastName", "phone", "altPhone", "email"}) {
                info.add(field, user.get(field));
            }
            JsonObject preferences = preferences(user);
            info.add("canLoginWithoutPin", preferences.get("canLoginWithoutPin"));
            info.add("showRecentLocations", preferences.get("showRecentLocations"));
            JsonObject answer = ProviderServer.ok();
            answer.add("userInfo", info);
            return answer;
        });
        server.registerSigned("saveUserProfile", (req, user) -> {
            JsonObject preferences = preferences(user);
            if (req.has("userInfo")) {
                JsonObject info = req.getAsJsonObject("userInfo");
                for (String field : new String[] {"firstName", "lastName", "phone"}) {
                    if (text(info, field).trim().isEmpty()) {
                        return ProviderServer.error(101, "The " + field + " is required.");
                    }
                }
                if (!text(info, "email").trim().equalsIgnoreCase(text(user, "email"))) {
                    return ProviderServer.error(102, "The e-mail address is the account's name and can't be changed.");
                }
                for (String field : new String[] {"firstName", "lastName", "phone", "altPhone"}) {
                    user.addProperty(field, text(info, field).trim());
                }
                preferences.addProperty("canLoginWithoutPin", info.has("canLoginWithoutPin") && info.get("canLoginWithoutPin").getAsBoolean());
            }
            if (req.has("preferences")) {
                for (Map.Entry<String, JsonElement> entry : req.getAsJsonObject("preferences").entrySet()) {
                    preferences.add(entry.getKey(), entry.getValue());
                }
            }
            preferences.addProperty("showRecentLocations", req.has("showRecentLocations") && req.get("showRecentLocations").getAsBoolean());
            preferences.addProperty("deviceId", text(req, "deviceId"));
            return ProviderServer.ok();
        });
        // Mode 0 changes the PIN; other modes change the password. The current one is checked
        // when the request carries it.
        server.registerSigned("changePassword", (req, user) -> {
            String secret = req.has("mode") && req.get("mode").getAsInt() != 0 ? "password" : "pin";
            String password = text(req, "password");
            if (password.length() < 4) {
                return ProviderServer.error(103, "The new " + secret + " is too short.");
            }
            if (req.has("currentPassword") && !text(req, "currentPassword").equals(text(user, secret))) {
                return ProviderServer.error(104, "The current " + secret + " is not correct.");
            }
            user.addProperty(secret, password);
            return ProviderServer.ok();
        });
        server.registerSigned("pickList", (req, user) -> {
            String tag = text(req, "tagName");
            if (!pickLists.has(tag)) {
                return ProviderServer.error(105, "No pick list for " + tag + ".");
            }
            JsonObject answer = ProviderServer.ok();
            answer.add("items", pickLists.getAsJsonArray(tag).deepCopy());
            return answer;
        });
    }

    /** The user's stored sign-in preferences (created empty on first use). */
    static JsonObject preferences(JsonObject user) {
        if (!user.has("preferences")) {
            user.add("preferences", new JsonObject());
        }
        return user.getAsJsonObject("preferences");
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
