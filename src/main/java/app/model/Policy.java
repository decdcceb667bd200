package app.model;

/** What the provider allows the app (part of the provider settings). */
public class Policy {
    private boolean canLoginWithoutPin;
    private boolean showRecentLocations;

    public boolean canLoginWithoutPin() {
        return canLoginWithoutPin;
    }

    public boolean showRecentLocations() {
        return showRecentLocations;
    }
}
