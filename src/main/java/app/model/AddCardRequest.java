package app.model;

/** Sends one payment method of the signed-in user to be stored. */
public class AddCardRequest {
    private String apiKey;
    private String sessionToken;
    private PaymentMethod paymentMethod;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
