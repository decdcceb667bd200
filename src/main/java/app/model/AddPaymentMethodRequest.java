package app.model;

/** Names one payment method of the signed-in user by its id (sent to delete it). */
public class AddPaymentMethodRequest {
    private String apiKey;
    private String sessionToken;
    private int paymentMethodId;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }
}
