package app.model;

import java.util.ArrayList;

/** The signed-in user's payment methods, and the provider's card types when asked for. */
public class PaymentMethodsResponse extends ApiResponse {
    private ArrayList<PaymentMethod> paymentMethods = new ArrayList<>();
    private ArrayList<CardType> cardTypes;

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public ArrayList<CardType> getCardTypes() {
        return cardTypes;
    }
}
