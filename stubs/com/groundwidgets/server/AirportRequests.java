package com.groundwidgets.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the provider's server stand-in: airports sorted by distance from a point or by city,
 * and the flight-status service (GET /maps/flight) answered from the flight table of
 * data/airports.json.
 */
class AirportRequests {

    static void register(final ProviderServer server) {
        final JsonObject data = ProviderServer.loadData("airports.json");
        server.registerSigned("airportsByDistance", (req, user) -> {
            final double lat = req.has("latitude") ? req.get("latitude").getAsDouble() : 0;
            final double lng = req.has("longitude") ? req.get("longitude").getAsDouble() : 0;
            return airports(data, Comparator.comparingDouble(a -> distance(lat, lng,
                    a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble())));
        });
        server.registerSigned("airportsByCity", (req, user) -> {
            return airports(data, Comparator.comparing((JsonObject a) -> AuthRequests.text(a, "city"))
                    .thenComparing(a -> AuthRequests.text(a, "name")));
        });
        // ?ACID=<airline code + flight number>&ARRAP=<airport>&ARRDATE=<yyyyMMdd> (or DEPAP/DEPDATE)
        server.registerGet("/maps/flight", query -> {
            boolean arrival = query.containsKey("ARRAP");
            String airport = query.getOrDefault(arrival ? "ARRAP" : "DEPAP", "");
            String date = query.getOrDefault(arrival ? "ARRDATE" : "DEPDATE", "");
            for (JsonElement element : data.getAsJsonArray("flights")) {
                JsonObject flight = element.getAsJsonObject();
                JsonObject leg = flight.getAsJsonObject(arrival ? "arrival" : "departure");
                String id = AuthRequests.text(flight, "airlineCode") + AuthRequests.text(flight, "flightNumber");
                if (id.equalsIgnoreCase(query.getOrDefault("ACID", "")) && AuthRequests.text(leg, "code").equalsIgnoreCase(airport)
                        && AuthRequests.text(leg, "date").replace("-", "").equals(date)) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("resultCode", "0");
                    for (String field : new String[] {"status", "airlineCode", "airlineName", "flightNumber"}) {
                        answer.add(field, flight.get(field));
                    }
                    answer.add("arrival", flight.get("arrival"));
                    answer.add("departure", flight.get("departure"));
                    answer.add("arrivalTimes", times(flight.getAsJsonObject("arrival")));
                    answer.add("departureTimes", times(flight.getAsJsonObject("departure")));
                    return answer;
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("resultCode", "-1");
            return answer;
        });
    }

    private static JsonObject airports(JsonObject data, Comparator<JsonObject> order) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement airport : data.getAsJsonArray("airports")) {
            list.add(airport.getAsJsonObject());
        }
        list.sort(order);
        JsonArray airports = new JsonArray();
        for (JsonObject airport : list) {
            JsonObject answer = airport.deepCopy();
            JsonObject coordinate = new JsonObject();
            coordinate.add("latitude", airport.get("latitude"));
            coordinate.add("longitude", airport.get("longitude"));
            answer.add("coordinate", coordinate);
            airports.add(answer);
        }
        JsonObject answer = ProviderServer.ok();
        answer.add("airports", airports);
        return answer;
    }

    private static JsonArray times(JsonObject leg) {
        JsonObject time = new JsonObject();
        for (String field : new String[] {"date", "time", "timeZone"}) {
            time.add(field, leg.get(field));
        }
        JsonArray times = new JsonArray();
        times.add(time);
        return times;
    }

    /** Great-circle distance in km. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
