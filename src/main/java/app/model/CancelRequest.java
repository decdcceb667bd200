package app.model;

/** Asks for the signed-in user's sign-in preferences (a post-login request). */
public class CancelRequest {
    private String apiKey;
    private String sessionToken;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
