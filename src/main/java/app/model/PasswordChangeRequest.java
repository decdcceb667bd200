/*
 * Carries the session, the new password and the current one for a password change; the setters
 * store each value as given.
 */
package app.model;

/** Changes the signed-in user's password; the current one is checked when sent. */
public class PasswordChangeRequest {
    private String appKey;
    private String sessionToken;
    private String password;
    private int mode;
    private String currentPassword;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Left unset, currentPassword stays null, and nothing here compares it with the new password.
     */
    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }
}
