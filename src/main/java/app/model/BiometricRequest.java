/*
 * Bundles the session, the user's profile and the sign-in preferences into one save request. The
 * UserInfo and UserPreferences passed in are held by reference, not copied, so changing them
 * afterwards changes what this request carries.
 */
package app.model;

/** Saves the signed-in user's profile and sign-in preferences. */
public class BiometricRequest {
    private String apiKey;
    private String sessionToken;
    private UserInfo userInfo;
    private String deviceId;
    private boolean showRecentLocations;
    private UserPreferences preferences;
    private String version;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * A request built without calling this carries false.
     */
    public void setShowRecentLocations(boolean showRecentLocations) {
        this.showRecentLocations = showRecentLocations;
    }

    public void setPreferences(UserPreferences preferences) {
        this.preferences = preferences;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
