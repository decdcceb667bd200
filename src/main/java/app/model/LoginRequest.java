/*
 * Carries the credentials, device and provider of an e-mail and password sign-in; the fields have
 * setters and no getters, so nothing in the class reads them back.
 */
package app.model;

/** Sign-in with e-mail and password (pin: the device verification code on a retry). */
public class LoginRequest {
    private String apiKey;
    private String email;
    private String password;
    private int clientType;
    private String deviceId;
    private String version;
    private String providerId;
    private int passwordRule;
    private String pin;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setPasswordRule(int passwordRule) {
        this.passwordRule = passwordRule;
    }

    /**
     * On a first attempt this is never called and pin stays null, which is how the request differs
     * from a retry.
     */
    public void setPin(String pin) {
        this.pin = pin;
    }
}
