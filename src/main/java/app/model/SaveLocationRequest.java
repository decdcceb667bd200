package app.model;

/** Saves a location of the user; label is the one it was saved under before ("" for a new one). */
public class SaveLocationRequest {
    private String apiKey;
    private String sessionToken;
    private String label;
    private Location2 location;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLocation(Location2 location) {
        this.location = location;
    }
}
