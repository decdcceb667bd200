package app.model;

/** A request about the signed-in user's session (sign-out, session update). */
public class SessionRequest {
    private String apiKey;
    private String sessionToken;

    public SessionRequest(String apiKey, String sessionToken) {
        this.apiKey = apiKey;
        this.sessionToken = sessionToken;
    }
}
