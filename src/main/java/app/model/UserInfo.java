/*
 * Holds the user's names, phone numbers and e-mail with a getter and a setter each, plus two
 * sign-in flags that have setters only.
 */
package app.model;

/** The signed-in user's profile and sign-in preferences. */
public class UserInfo {
    private String firstName;
    private String lastName;
    private String phone;
    /**
     * A second phone number kept apart from phone; like the other strings, it is null until set.
     */
    private String altPhone;
    private String email;
    /**
     * Both flags start false and can only be written here; no getter reads them back.
     */
    private boolean canLoginWithoutPin;
    private boolean showRecentLocations;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAltPhone() {
        return altPhone;
    }

    public void setAltPhone(String altPhone) {
        this.altPhone = altPhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCanLoginWithoutPin(boolean canLoginWithoutPin) {
        this.canLoginWithoutPin = canLoginWithoutPin;
    }

    public void setShowRecentLocations(boolean showRecentLocations) {
        this.showRecentLocations = showRecentLocations;
    }
}
