package com.groundwidgets.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rides area of the server stand-in: a user's rides by type and date range, a ride's details
 * (charges, tip options, rating items) built from the ride's own charges, the review with tip and
 * rating, and the sectioned review against the provider's review source. Rides come from
 * stubs/data/rides.json, dated relative to the day the server starts, and are kept in their
 * user's "rides" array; reviews are stored on the ride.
 */
class RideRequests {

    static void register(final ProviderServer server) {
        JsonObject data = ProviderServer.loadData("rides.json");
        final JsonObject details = data.getAsJsonObject("details");
        final JsonObject reviewSource = ProviderServer.loadData("provider.json").getAsJsonObject("reviewSource");
        for (JsonElement element : data.getAsJsonArray("rides")) {
            JsonObject ride = element.getAsJsonObject().deepCopy();
            JsonObject user = server.userByEmail(text(ride, "email"));
            if (user == null) {
                continue;
            }
            ride.addProperty("date", LocalDate.now().plusDays(ride.get("daysFromNow").getAsInt()).toString());
            ride.addProperty("pickupDate", text(ride, "date") + " " + text(ride, "time"));
            rides(user).add(ride);
        }

        server.registerSigned("rides", (req, user) -> {
            int rideType = req.has("rideType") ? req.get("rideType").getAsInt() : 0;
            JsonObject range = req.has("dateRange") ? req.getAsJsonObject("dateRange") : new JsonObject();
            String from = text(range, "fromDate");
            String to = text(range, "toDate");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement element : rides(user)) {
                JsonObject ride = element.getAsJsonObject();
                String date = text(ride, "date");
                if (ride.get("rideType").getAsInt() == rideType
                        && (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0)) {
                    found.add(ride);
                }
            }
            if (found.isEmpty()) {
                return ProviderServer.error(100, "No rides found.");
            }
            // Active rides soonest first, past rides latest first.
            found.sort((a, b) -> (rideType == 0 ? 1 : -1) * text(a, "pickupDate").compareTo(text(b, "pickupDate")));
            JsonArray list = new JsonArray();
            for (JsonObject ride : found) {
                JsonObject row = new JsonObject();
                for (String field : new String[] {"reservationNumber", "pickupDate", "pickupAddress", "dropoffAddress", "vehicleType", "status"}) {
                    row.add(field, ride.get(field));
                }
                list.add(row);
            }
            JsonObject answer = ProviderServer.ok();
            answer.add("rides", list);
            return answer;
        });

        server.registerSigned("rideDetails", (req, user) -> {
            JsonObject ride = ride(user, text(req, "reservationNumber"));
            if (ride == null) {
                return rideNotFound();
            }
            String currency = text(details, "currencySymbol");
            JsonArray charges = new JsonArray();
            charges.add(charge("Header", "Reservation " + text(ride, "reservationNumber") + ", " + text(ride, "pickupDate"), null, 0));
            double sum = 0;
            StringBuilder totalKeys = new StringBuilder();
            for (JsonElement element : ride.getAsJsonArray("charges")) {
                JsonObject fixed = element.getAsJsonObject();
                double amount = fixed.get("amount").getAsDouble();
                sum += amount;
                charges.add(charge(text(fixed, "key"), text(fixed, "caption"), money(currency, amount), 3));
                totalKeys.append(text(fixed, "key")).append('+');
            }
            charges.add(charge("TotalWithoutTip", "Total without gratuity", money(currency, sum), 3));
            JsonObject tip = charge("Tip", "Gratuity", null, 4);
            JsonArray options = new JsonArray();
            for (JsonElement percent : ride.getAsJsonArray("tipPercents")) {
                double amount = Math.round(sum * percent.getAsInt()) / 100.0;
                JsonObject option = new JsonObject();
                option.addProperty("type", 0);
                option.addProperty("amount", amount);
                option.addProperty("caption", percent.getAsInt() + "%");
                option.addProperty("description", money(currency, amount));
                options.add(option);
            }
            JsonObject custom = new JsonObject();
            custom.addProperty("type", 1);
            custom.addProperty("caption", "Custom");
            options.add(custom);
            tip.add("tipOptions", options);
            charges.add(tip);
            JsonObject total = charge("Total", "Total", totalKeys.append("Tip").toString(), 3);
            total.addProperty("captionStyle", text(details, "totalCaptionStyle"));
            total.addProperty("valueStyle", text(details, "totalValueStyle"));
            charges.add(total);

            JsonArray ratings = new JsonArray();
            JsonObject stars = new JsonObject();
            stars.addProperty("type", 0);
            stars.addProperty("caption", text(details, "ratingCaption"));
            ratings.add(stars);
            JsonObject comment = new JsonObject();
            comment.addProperty("type", 1);
            comment.addProperty("caption", text(details, "commentCaption"));
            ratings.add(comment);

            JsonObject answer = ProviderServer.ok();
            for (String field : new String[] {"currencySymbol", "submitText", "submitStyle", "popupTitle", "popupTotalCaption"}) {
                answer.add(field, details.get(field));
            }
            answer.addProperty("title", "Ride " + text(ride, "reservationNumber"));
            answer.add("chargeItems", charges);
            answer.add("ratingItems", ratings);
            return answer;
        });

        server.registerSigned("rideReview", (req, user) -> {
            JsonObject ride = ride(user, text(req, "reservationNumber"));
            if (ride == null) {
                return rideNotFound();
            }
            if (ride.has("review")) {
                return ProviderServer.error(101, "This ride has already been reviewed.");
            }
            int rating = req.has("rating") ? req.get("rating").getAsInt() : 0;
            double gratuity = req.has("gratuity") ? req.get("gratuity").getAsDouble() : 0;
            if (rating < 0 || rating > 5) {
                return ProviderServer.error(102, "The rating must be between 0 and 5 stars.");
            }
            if (gratuity < 0 || gratuity > 100) {
                return ProviderServer.error(103, "The gratuity must be between 0.00 and 100.00.");
            }
            JsonObject review = new JsonObject();
            review.addProperty("rating", rating);
            review.addProperty("comments", text(req, "comments"));
            review.addProperty("gratuity", gratuity);
            ride.add("review", review);
            return ProviderServer.ok();
        });

        server.registerSigned("sectionedReview", (req, user) -> {
            JsonObject ride = ride(user, text(req, "resNo"));
            if (ride == null) {
                return rideNotFound();
            }
            JsonArray sections = req.has("sections") ? req.getAsJsonArray("sections") : new JsonArray();
            int rated = 0;
            for (JsonElement element : sections) {
                JsonObject section = element.getAsJsonObject();
                JsonObject known = null;
                for (JsonElement candidate : reviewSource.getAsJsonArray("sections")) {
                    if (text(candidate.getAsJsonObject(), "sectionId").equals(text(section, "sectionId"))) {
                        known = candidate.getAsJsonObject();
                    }
                }
                if (known == null) {
                    return ProviderServer.error(104, "Unknown review section " + text(section, "sectionId") + ".");
                }
                for (JsonElement rating : section.getAsJsonArray("ratings")) {
                    int stars = rating.getAsJsonObject().has("rating") ? rating.getAsJsonObject().get("rating").getAsInt() : 0;
                    if (stars < 0 || stars > 5) {
                        return ProviderServer.error(102, "The rating must be between 0 and 5 stars.");
                    }
                    rated += stars > 0 ? 1 : 0;
                }
            }
            if (rated == 0) {
                return ProviderServer.error(105, "Please rate at least one question.");
            }
            ride.add("sectionedReview", sections);
            return ProviderServer.ok();
        });
    }

    static JsonArray rides(JsonObject user) {
        if (!user.has("rides")) {
            user.add("rides", new JsonArray());
        }
        return user.getAsJsonArray("rides");
    }

    static JsonObject ride(JsonObject user, String reservationNumber) {
        for (JsonElement element : rides(user)) {
            if (text(element.getAsJsonObject(), "reservationNumber").equals(reservationNumber)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject rideNotFound() {
        return ProviderServer.error(-1, "The ride was not found.");
    }

    static JsonObject charge(String key, String caption, String value, int displayType) {
        JsonObject charge = new JsonObject();
        charge.addProperty("key", key);
        charge.addProperty("caption", caption);
        if (value != null) {
            charge.addProperty("value", value);
        }
        charge.addProperty("displayType", displayType);
        return charge;
    }

    static String money(String currency, double amount) {
        return currency + String.format(Locale.US, "%,.2f", amount);
    }

    static String text(JsonObject object, String field) {
        return AuthRequests.text(object, field);
    }
}
