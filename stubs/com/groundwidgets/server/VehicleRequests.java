/*
 * searchVehicles, bound through registerSigned, copies each fleet car and adds its great-circle km
 * from the requested point, with missing coordinates taken as 0. It keeps cars whose vehicleId is
 * among the |-separated vehicleIds and that lie within RADIUS_KM, and answers them nearest first
 * as parallel vehicles and etaList arrays. Each ETA is twice the km rounded, at least 1 min.
 */
package com.groundwidgets.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the provider's server stand-in: the vehicle search. The fleet (stubs/data/vehicles.json)
 * is searched for cars of the requested vehicle types within 10 km of the point, nearest first;
 * each car's time to get there assumes 30 km/h.
 */
class VehicleRequests {

    static final double RADIUS_KM = 10;

    static void register(final ProviderServer server) {
        final JsonArray fleet = ProviderServer.loadData("vehicles.json").getAsJsonArray("fleet");
        final JsonArray types = ProviderServer.loadData("provider.json").getAsJsonArray("vehicles");
        server.registerSigned("searchVehicles", (req, user) -> {
            JsonObject point = req.has("location") ? req.getAsJsonObject("location") : new JsonObject();
            double lat = point.has("latitude") ? point.get("latitude").getAsDouble() : 0;
            double lng = point.has("longitude") ? point.get("longitude").getAsDouble() : 0;
            List<String> wanted = Arrays.asList(AuthRequests.text(req, "vehicleIds").split("\\|"));
            List<JsonObject> near = new ArrayList<>();
            for (JsonElement element : fleet) {
                JsonObject car = element.getAsJsonObject().deepCopy();
                car.addProperty("km", km(lat, lng, car.get("lat").getAsDouble(), car.get("lng").getAsDouble()));
                if (wanted.contains(AuthRequests.text(car, "vehicleId")) && car.get("km").getAsDouble() <= RADIUS_KM) {
                    near.add(car);
                }
            }
            near.sort(Comparator.comparingDouble(car -> car.get("km").getAsDouble()));
            JsonArray vehicles = new JsonArray();
            JsonArray etaList = new JsonArray();
            for (JsonObject car : near) {
                JsonObject vehicle = new JsonObject();
                vehicle.addProperty("id", AuthRequests.text(car, "vehicleId"));
                vehicle.addProperty("type", typeName(types, AuthRequests.text(car, "vehicleId")));
                vehicle.addProperty("description", AuthRequests.text(car, "car"));
                vehicles.add(vehicle);
                JsonObject eta = new JsonObject();
                eta.addProperty("vehicleId", AuthRequests.text(car, "vehicleId"));
                eta.addProperty("eta", Math.max(1, Math.round(car.get("km").getAsDouble() * 2)) + " min");
                etaList.add(eta);
            }
            JsonObject answer = ProviderServer.ok();
            answer.add("vehicles", vehicles);
            answer.add("etaList", etaList);
            return answer;
        });
    }

    static String typeName(JsonArray types, String id) {
        for (JsonElement type : types) {
            if (AuthRequests.text(type.getAsJsonObject(), "id").equals(id)) {
                return AuthRequests.text(type.getAsJsonObject(), "type");
            }
        }
        return id;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
