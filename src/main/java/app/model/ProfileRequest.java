package app.model;

/** Asks for the signed-in user's profile (a post-login request). */
public class ProfileRequest {
    private String apiKey;
    private String sessionToken;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
