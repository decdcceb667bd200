package app.model;

/** Records the session's update on the server (a post-login request). */
public class ProfileUpdateRequest {
    private String apiKey;
    private String sessionToken;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
