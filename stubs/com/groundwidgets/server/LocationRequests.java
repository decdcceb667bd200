package com.groundwidgets.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the provider's server stand-in: the user's saved locations (Home and Work first), save
 * and remove, recent locations; and the geocoding, place-details and autocomplete services
 * (GET /maps/api/...) answered from the gazetteer of data/locations.json.
 */
class LocationRequests {

    static void register(final ProviderServer server) {
        final JsonObject data = ProviderServer.loadData("locations.json");
        final JsonArray places = data.getAsJsonArray("places");
        // Saved and recent locations by the user's e-mail.
        final Map<String, JsonArray> saved = new HashMap<>();
        final Map<String, JsonArray> recent = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("locations").entrySet()) {
            saved.put(entry.getKey(), entry.getValue().getAsJsonArray().deepCopy());
        }
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("recent").entrySet()) {
            recent.put(entry.getKey(), entry.getValue().getAsJsonArray().deepCopy());
        }
        final int[] nextId = {100};

        server.registerSigned("getLocations", (req, user) -> {
            JsonArray list = saved.computeIfAbsent(email(user), k -> new JsonArray());
            if (list.size() == 0) {
                return ProviderServer.error(-1, "No saved locations");
            }
            JsonArray ordered = new JsonArray();
            for (String label : new String[] {"Home", "Work"}) {
                JsonObject location = find(list, label);
                ordered.add(location != null ? location : blank(label));
            }
            for (JsonElement location : list) {
                String label = AuthRequests.text(location.getAsJsonObject(), "label");
                if (!label.equals("Home") && !label.equals("Work")) {
                    ordered.add(location);
                }
            }
            JsonObject answer = ProviderServer.ok();
            answer.add("locations", ordered);
            return answer;
        });
        // label: the label it was saved under ("" for a new location); location.label: its label now.
        server.registerSigned("saveLocation", (req, user) -> {
            JsonObject location = req.has("location") ? req.getAsJsonObject("location") : new JsonObject();
            String label = AuthRequests.text(location, "label").trim();
            String oldLabel = AuthRequests.text(req, "label");
            if (label.isEmpty()) {
                return ProviderServer.error(-2, "Please enter a label for the location.");
            }
            JsonArray list = saved.computeIfAbsent(email(user), k -> new JsonArray());
            JsonObject other = find(list, label);
            if (other != null && !label.equalsIgnoreCase(oldLabel)) {
                return ProviderServer.error(-3, "This location name is already in use.");
            }
            JsonObject old = oldLabel.isEmpty() ? null : find(list, oldLabel);
            for (Map.Entry<String, JsonElement> field : blank(label).entrySet()) {
                if (!location.has(field.getKey())) {
                    location.add(field.getKey(), field.getValue());
                }
            }
            location.addProperty("id", old != null ? AuthRequests.text(old, "id") : "L" + nextId[0]++);
            if (old != null) {
                list.set(indexOf(list, old), location);
            } else {
                list.add(location);
            }
            return ProviderServer.ok();
        });
        server.registerSigned("removeLocation", (req, user) -> {
            String label = AuthRequests.text(req, "label");
            JsonArray list = saved.computeIfAbsent(email(user), k -> new JsonArray());
            JsonObject location = find(list, label);
            if (location == null) {
                return ProviderServer.error(-2, "No location is saved as " + label + ".");
            }
            if (label.equals("Home") || label.equals("Work")) {
                return ProviderServer.error(-3, label + " can't be removed.");
            }
            list.remove(location);
            return ProviderServer.ok();
        });
        server.registerSigned("recentLocations", (req, user) -> {
            JsonObject answer = ProviderServer.ok();
            answer.add("locations", recent.computeIfAbsent(email(user), k -> new JsonArray()));
            return answer;
        });

        // ?address=<text>: the places holding every word of the text; ?latlng=<lat>,<lng>: the nearest place.
        server.registerGet("/maps/api/geocode/json", query -> {
            JsonArray results = new JsonArray();
            if (query.containsKey("latlng")) {
                String[] point = query.get("latlng").split(",");
                JsonObject nearest = null;
                double best = 50000;
                for (JsonElement place : places) {
                    double d = distance(place.getAsJsonObject(), Double.parseDouble(point[0]), Double.parseDouble(point[1]));
                    if (d < best) {
                        best = d;
                        nearest = place.getAsJsonObject();
                    }
                }
                if (nearest != null) {
                    results.add(google(nearest));
                }
            } else {
                List<String> words = words(query.getOrDefault("address", ""));
                for (JsonElement place : places) {
                    if (!words.isEmpty() && words(text(place.getAsJsonObject())).containsAll(words)) {
                        results.add(google(place.getAsJsonObject()));
                    }
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
            answer.add("results", results);
            return answer;
        });
        server.registerGet("/maps/api/place/details/json", query -> {
            JsonObject answer = new JsonObject();
            for (JsonElement place : places) {
                if (AuthRequests.text(place.getAsJsonObject(), "placeId").equals(query.get("placeid"))) {
                    answer.addProperty("status", "OK");
                    answer.add("result", google(place.getAsJsonObject()));
                    return answer;
                }
            }
            answer.addProperty("status", "NOT_FOUND");
            return answer;
        });
        // ?input=<text>[&location=<lat>,<lng>][&components=country:<cc>]: places whose words start
        // with the input's words, nearest first.
        server.registerGet("/maps/api/place/autocomplete/json", query -> {
            List<String> words = words(query.getOrDefault("input", ""));
            String country = query.getOrDefault("components", "").replace("country:", "");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement element : places) {
                JsonObject place = element.getAsJsonObject();
                List<String> placeWords = words(text(place));
                boolean match = !words.isEmpty() && (country.isEmpty() || AuthRequests.text(place, "country").equalsIgnoreCase(country));
                for (String word : words) {
                    match = match && placeWords.stream().anyMatch(w -> w.startsWith(word));
                }
                if (match) {
                    found.add(place);
                }
            }
            if (query.containsKey("location")) {
                String[] point = query.get("location").split(",");
                found.sort((a, b) -> Double.compare(distance(a, Double.parseDouble(point[0]), Double.parseDouble(point[1])),
                        distance(b, Double.parseDouble(point[0]), Double.parseDouble(point[1]))));
            }
            JsonArray predictions = new JsonArray();
            for (JsonObject place : found) {
                JsonObject prediction = new JsonObject();
                prediction.addProperty("description", formatted(place));
                prediction.addProperty("place_id", AuthRequests.text(place, "placeId"));
                prediction.add("types", place.get("types"));
                predictions.add(prediction);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
            answer.add("predictions", predictions);
            return answer;
        });
    }

    private static String email(JsonObject user) {
        return user.get("email").getAsString().toLowerCase();
    }

    private static JsonObject find(JsonArray list, String label) {
        for (JsonElement location : list) {
            if (AuthRequests.text(location.getAsJsonObject(), "label").equalsIgnoreCase(label)) {
                return location.getAsJsonObject();
            }
        }
        return null;
    }

    private static int indexOf(JsonArray list, JsonObject location) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == location) {
                return i;
            }
        }
        return -1;
    }

    /** An unset Home or Work. */
    private static JsonObject blank(String label) {
        JsonObject location = new JsonObject();
        location.addProperty("label", label);
        for (String field : new String[] {"id", "landmarkName", "buildingNumber", "street", "city", "state", "postalCode",
                "countryCode", "airportCode", "airportName", "notes"}) {
            location.addProperty(field, "");
        }
        location.addProperty("locationType", 0);
        return location;
    }

    private static String text(JsonObject place) {
        return String.join(" ", AuthRequests.text(place, "name"), AuthRequests.text(place, "number"), AuthRequests.text(place, "street"),
                AuthRequests.text(place, "city"), AuthRequests.text(place, "state"), AuthRequests.text(place, "zip"),
                AuthRequests.text(place, "country"));
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>(Arrays.asList(text.toLowerCase().split("[^a-z0-9]+")));
        words.removeIf(String::isEmpty);
        return words;
    }

    private static String formatted(JsonObject place) {
        String street = (AuthRequests.text(place, "number") + " " + AuthRequests.text(place, "street")).trim();
        String name = AuthRequests.text(place, "name");
        return (name.isEmpty() ? "" : name + ", ") + (street.isEmpty() ? "" : street + ", ") + AuthRequests.text(place, "city")
                + ", " + AuthRequests.text(place, "state") + " " + AuthRequests.text(place, "zip") + ", " + AuthRequests.text(place, "country");
    }

    /** The place as Google's geocoding and place-details services describe one. */
    private static JsonObject google(JsonObject place) {
        JsonObject result = new JsonObject();
        result.addProperty("place_id", AuthRequests.text(place, "placeId"));
        String name = AuthRequests.text(place, "name");
        result.addProperty("name", name.isEmpty() ? (AuthRequests.text(place, "number") + " " + AuthRequests.text(place, "street")).trim() : name);
        result.addProperty("formatted_address", formatted(place));
        JsonArray components = new JsonArray();
        String[][] parts = {{"number", "street_number"}, {"street", "route"}, {"city", "locality"},
                {"state", "administrative_area_level_1"}, {"country", "country"}, {"zip", "postal_code"}};
        for (String[] part : parts) {
            String value = AuthRequests.text(place, part[0]);
            if (!value.isEmpty()) {
                JsonObject component = new JsonObject();
                component.addProperty("long_name", value);
                component.addProperty("short_name", value);
                JsonArray types = new JsonArray();
                types.add(part[1]);
                component.add("types", types);
                components.add(component);
            }
        }
        result.add("address_components", components);
        JsonObject location = new JsonObject();
        location.add("lat", place.get("lat"));
        location.add("lng", place.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        result.add("geometry", geometry);
        result.add("types", place.get("types"));
        return result;
    }

    /** Metres between the place and the point. */
    private static double distance(JsonObject place, double lat, double lng) {
        double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(place.get("lat").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(place.get("lng").getAsDouble() - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
