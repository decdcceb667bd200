package app.model;

/** Asks for the signed-in user's payment methods (and the provider's card types when asked). */
public class PaymentMethodsRequest {
    private final String apiKey;
    private final String sessionToken;
    private final boolean includeCardTypes;

    public PaymentMethodsRequest(String apiKey, String sessionToken, boolean includeCardTypes) {
        this.apiKey = apiKey;
        this.sessionToken = sessionToken;
        this.includeCardTypes = includeCardTypes;
    }
}
