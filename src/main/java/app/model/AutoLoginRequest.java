/*
 * Gathers the device, provider and stored reference number for a sign-in without typing a PIN. The
 * class has setters and no getters, so nothing in it reads the values back.
 */
package app.model;

/** PIN-less sign-in with the stored reference number. */
public class AutoLoginRequest {
    private String apiKey;
    private int platform;
    private String deviceId;
    private String deviceName;
    private String deviceToken;
    private String pin;
    private String providerId;
    private String referenceNumber;
    private String appVersion;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * An int left unset stays 0 and a String stays null, so whatever sends the request gets those
     * values for any setter not called.
     */
    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
