/*
 * Carries the API key and session token that identify a signed-in user when asking for locations;
 * either constructor can fill it.
 */
package app.model;

/** Asks for the user's saved or recent locations. */
public class AddressLookupRequest {
    private String apiKey;
    private String sessionToken;

    /**
     * Leaves both values null until the setters run.
     */
    public AddressLookupRequest() {
    }

    public AddressLookupRequest(String apiKey, String sessionToken) {
        this.apiKey = apiKey;
        this.sessionToken = sessionToken;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
