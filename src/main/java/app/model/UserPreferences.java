package app.model;

/** The user's sign-in preferences, sent to the server after each sign-in. */
public class UserPreferences {
    private boolean autoLogin;

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    /** Open the recent locations on their own when a location screen opens. */
    private boolean showRecentOnStart;

    public void setShowRecentOnStart(boolean showRecentOnStart) {
        this.showRecentOnStart = showRecentOnStart;
    }
}
