/*
 * Carries the API key, session token and account id of an account lookup; it has setters only, and
 * each field stays null until it is set.
 */
package app.model;

/** Asks for one account of the signed-in user. */
public class AccountRequest {
    private String apiKey;
    private String sessionToken;
    private String accountId;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
