/*
 * Holds the server's answer to a sign-in on top of the code and message it inherits from
 * ApiResponse. The class has no setters or constructor of its own, so its fields hold only what
 * deserialisation put there; a field absent from the answer stays null, 0 or false.
 */
package app.model;

import com.groundwidgets.gw.structs.AccountEntity;

import java.util.List;

/** Answer to a sign-in: the session and the signed-in user. */
public class AuthResponse extends ApiResponse {
    private String sessionToken;
    private String userId;
    private String firstName;
    private String lastName;
    private String customerId;
    private double miles;
    private String currencyCode;
    private String companyId;
    private List<AccountEntity> accounts;
    private long expiry;

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public double getMiles() {
        return miles;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCompanyId() {
        return companyId;
    }

    /**
     * May return null when the answer carried no accounts, since nothing here creates an empty
     * list.
     */
    public List<AccountEntity> getAccounts() {
        return accounts;
    }

    /** When the session expires (ms since the epoch). */
    public long getExpiry() {
        return expiry;
    }
}
