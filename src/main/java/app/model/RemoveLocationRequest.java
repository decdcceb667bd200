/*
 * Carries the key, session token and label of a location removal; each field is filled by its own
 * setter and starts null.
 */
package app.model;

/** Removes the user's location saved under the label. */
public class RemoveLocationRequest {
    private String apiKey;
    private String sessionToken;
    private String label;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
