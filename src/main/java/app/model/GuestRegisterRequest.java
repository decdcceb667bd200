/*
 * Collects the identity, contact details, password and device of a user whose e-mail another
 * provider knows, for registering here. The class has setters and no getters, so nothing in it
 * reads the values back.
 */
package app.model;

/** Registration of an e-mail known at another provider: mode 0 adds a profile here, mode 1 signs in as a guest. */
public class GuestRegisterRequest {
    private int mode;
    private String apiKey;
    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private String providerId;
    private String password;
    private int clientType;
    private String deviceId;
    private String version;

    /**
     * Left unset, mode stays 0, so a request built without calling this asks to add a profile
     * rather than sign in as a guest.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * clientType likewise stays 0 when unset.
     */
    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
