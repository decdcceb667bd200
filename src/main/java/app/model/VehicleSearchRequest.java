package app.model;

/** Finds the provider's vehicles near a point; vehicleIds are the vehicle type ids joined with '|'. */
public class VehicleSearchRequest {
    private String apiKey;
    private String sessionToken;
    private GeoPoint location;
    private String vehicleIds;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public void setVehicleIds(String vehicleIds) {
        this.vehicleIds = vehicleIds;
    }
}
