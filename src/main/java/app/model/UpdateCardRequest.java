package app.model;

/** Sends one payment method of the signed-in user, changed (default flag included). */
public class UpdateCardRequest {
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
