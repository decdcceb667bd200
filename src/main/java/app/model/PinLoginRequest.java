package app.model;

/** Sign-in of a user with no profile at this provider: mode 0 creates the profile, mode 1 signs in as a guest. */
public class PinLoginRequest {
    private int mode;
    private String apiKey;
    private int clientType;
    private String deviceId;
    private String email;
    private String password;
    private String version;
    private String providerId;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }
}
