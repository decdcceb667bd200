package app.model;

/** A signed-in request that may carry the rider's location (the profile, the rides lists). */
public class PastRidesRequest {
    private String apiKey;
    private String sessionToken;
    public GeoPoint location;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
