/*
 * Read-only profile on top of ApiResponse, with a getter for each field and no setters, so the
 * values are whatever the object was filled with.
 */
package app.model;

/**
 * The provider's profile, answered to ApiClient.init: its registration rules (terms, account
 * number field, password rule), the e-mail last used on this device and the provider settings.
 */
public class UserProfile extends ApiResponse {
    private String email;
    private String identifier;
    private String companyName;
    private int profileCode;
    private boolean termsRequired;
    private String termsUrl;
    private int fieldType;
    /**
     * Title and help text start as empty strings, so their getters give "" rather than null when
     * nothing fills them.
     */
    private String title = "";
    private String helpText = "";
    private int profileFlag;
    /**
     * An int code returned as is; this class does not interpret it.
     */
    private int passwordRule;
    /**
     * Null until filled; the getter returns the field's own ProviderSettings object.
     */
    private ProviderSettings settings;

    public String getEmail() {
        return email;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getProfileCode() {
        return profileCode;
    }

    public boolean isTermsRequired() {
        return termsRequired;
    }

    public String getTermsUrl() {
        return termsUrl;
    }

    public int getFieldType() {
        return fieldType;
    }

    public String getTitle() {
        return title;
    }

    public String getHelpText() {
        return helpText;
    }

    public int getProfileFlag() {
        return profileFlag;
    }

    public int getPasswordRule() {
        return passwordRule;
    }

    public ProviderSettings getSettings() {
        return settings;
    }
}
