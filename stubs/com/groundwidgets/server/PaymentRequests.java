package com.groundwidgets.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

/**
 * The payment requests: the signed-in user's payment methods (list, add, update with the default
 * flag, delete; seeded from stubs/data/payments.json) and the provider's payment types
 * (stubs/data/provider.json, key "cardTypes"). A card keeps only what a gateway keeps: the masked
 * number, holder, expiry, card type and billing zip.
 */
class PaymentRequests {

    static void register(final ProviderServer server) {
        final JsonArray cardTypes = ProviderServer.loadData("provider.json").getAsJsonArray("cardTypes");
        // The users' payment methods by e-mail.
        final Map<String, JsonArray> methods = new HashMap<>();
        final int[] nextId = {1};
        for (JsonElement seed : ProviderServer.loadData("payments.json").getAsJsonArray("paymentMethods")) {
            JsonObject method = seed.getAsJsonObject().deepCopy();
            String email = method.remove("email").getAsString().toLowerCase();
            methods.computeIfAbsent(email, e -> new JsonArray()).add(method);
            nextId[0] = Math.max(nextId[0], method.get("paymentMethodId").getAsInt() + 1);
        }

        server.registerSigned("getPaymentMethods", (req, user) -> {
            synchronized (methods) {
                JsonObject answer = ProviderServer.ok();
                answer.add("paymentMethods", methods.computeIfAbsent(email(user), e -> new JsonArray()).deepCopy());
                if (req.has("includeCardTypes") && req.get("includeCardTypes").getAsBoolean()) {
                    answer.add("cardTypes", cardTypes);
                }
                return answer;
            }
        });
        server.registerSigned("addPaymentMethod", (req, user) -> {
            JsonObject method = new JsonObject();
            JsonObject error = store(cardTypes, req.getAsJsonObject("paymentMethod"), method);
            if (error != null) {
                return error;
            }
            synchronized (methods) {
                JsonArray list = methods.computeIfAbsent(email(user), e -> new JsonArray());
                method.addProperty("paymentMethodId", nextId[0]++);
                list.add(method);
                keepOneDefault(list, method);
            }
            return ProviderServer.ok();
        });
        server.registerSigned("updatePaymentMethod", (req, user) -> {
            JsonObject changed = req.has("paymentMethod") ? req.getAsJsonObject("paymentMethod") : new JsonObject();
            synchronized (methods) {
                JsonArray list = methods.computeIfAbsent(email(user), e -> new JsonArray());
                JsonObject method = find(list, changed.has("paymentMethodId") ? changed.get("paymentMethodId").getAsInt() : 0);
                if (method == null) {
                    return ProviderServer.error(201, "This payment method does not exist.");
                }
                JsonObject updated = method.deepCopy();
                JsonObject error = store(cardTypes, changed, updated);
                if (error != null) {
                    return error;
                }
                for (String field : updated.keySet()) {
                    method.add(field, updated.get(field));
                }
                keepOneDefault(list, method);
            }
            return ProviderServer.ok();
        });
        server.registerSigned("deletePaymentMethod", (req, user) -> {
            synchronized (methods) {
                JsonArray list = methods.computeIfAbsent(email(user), e -> new JsonArray());
                JsonObject method = find(list, req.has("paymentMethodId") ? req.get("paymentMethodId").getAsInt() : 0);
                if (method == null) {
                    return ProviderServer.error(201, "This payment method does not exist.");
                }
                list.remove(method);
            }
            return ProviderServer.ok();
        });
    }

    /**
     * Checks the sent method and copies into stored what is kept of it; answers the error, or null.
     * A masked number ("***...1234") leaves the stored number as it is.
     */
    private static JsonObject store(JsonArray cardTypes, JsonObject sent, JsonObject stored) {
        if (sent == null) {
            return ProviderServer.error(202, "No payment method was sent.");
        }
        int typeId = sent.has("paymentMethodType") ? sent.get("paymentMethodType").getAsInt() : 0;
        JsonObject type = null;
        for (JsonElement candidate : cardTypes) {
            if (candidate.getAsJsonObject().get("id").getAsInt() == typeId && candidate.getAsJsonObject().get("enabled").getAsBoolean()) {
                type = candidate.getAsJsonObject();
            }
        }
        if (type == null) {
            return ProviderServer.error(203, "This payment type is not accepted.");
        }
        stored.addProperty("paymentMethodType", typeId);
        stored.addProperty("isDefault", sent.has("isDefault") && sent.get("isDefault").getAsBoolean());
        if (!type.get("hasCardFields").getAsBoolean()) {
            return null;
        }
        String number = text(sent, "cardNumber").replaceAll("[ -]", "");
        if (!(number.matches("\\*+[0-9]{4}") && text(stored, "cardNumber").endsWith(number.substring(number.length() - 4)))
                && !(number.matches("[0-9]{12,19}") && luhn(number))) {
            return ProviderServer.error(204, "The card number is not valid.");
        }
        if (text(sent, "holderName").trim().isEmpty()) {
            return ProviderServer.error(205, "The name on the card is required.");
        }
        int month = sent.has("expMonth") ? sent.get("expMonth").getAsInt() : 0;
        int year = sent.has("expYear") ? sent.get("expYear").getAsInt() : 0;
        if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now())) {
            return ProviderServer.error(206, "The card has expired.");
        }
        if (text(sent, "postalCode").trim().isEmpty()) {
            return ProviderServer.error(207, "The billing zip code is required.");
        }
        if (!number.startsWith("*")) {
            stored.addProperty("cardNumber", "*".repeat(number.length() - 4) + number.substring(number.length() - 4));
        }
        stored.addProperty("cardType", sent.has("cardType") ? sent.get("cardType").getAsInt() : 0);
        stored.addProperty("holderName", text(sent, "holderName").trim());
        stored.addProperty("expMonth", month);
        stored.addProperty("expYear", year);
        stored.addProperty("postalCode", text(sent, "postalCode").trim());
        return null;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : (digit * 2 > 9 ? digit * 2 - 9 : digit * 2);
        }
        return sum % 10 == 0;
    }

    /** When method is the default, the user's other methods stop being it. */
    private static void keepOneDefault(JsonArray list, JsonObject method) {
        if (method.get("isDefault").getAsBoolean()) {
            for (JsonElement other : list) {
                if (other != method) {
                    other.getAsJsonObject().addProperty("isDefault", false);
                }
            }
        }
    }

    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement method : list) {
            if (method.getAsJsonObject().get("paymentMethodId").getAsInt() == id) {
                return method.getAsJsonObject();
            }
        }
        return null;
    }

    private static String email(JsonObject user) {
        return user.get("email").getAsString().toLowerCase();
    }

    private static String text(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }
}
