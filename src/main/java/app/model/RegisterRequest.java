/*
 * Gathers everything a new user's registration sends: identity and contact details, password and
 * its rule, device, an account number, a payment method and a verification code. The class has
 * setters and no getters, and each setter stores its value as given, without checks.
 */
package app.model;

/** Registers a new user with this provider. */
public class RegisterRequest {
    private String apiKey;
    private String email;
    private String firstName;
    private String lastName;
    private String phone;
    private String providerId;
    private PaymentMethod paymentMethod;
    private int passwordRule;
    private String accountNumber;
    private String password;
    private int clientType;
    private String deviceId;
    private String version;
    private String verificationCode;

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

    /**
     * The PaymentMethod is kept by reference, not copied, so changes made to it after this call
     * show in the request.
     */
    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Unset, passwordRule and clientType stay 0 and every String field stays null, so a partly
     * filled request still builds.
     */
    public void setPasswordRule(int passwordRule) {
        this.passwordRule = passwordRule;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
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

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }
}
