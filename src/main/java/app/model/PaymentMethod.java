/*
 * Holds one payment method as the server returns it or as the app fills it before sending. The
 * card details sit in plain fields with matching getters and setters, except cardTypeName, saved
 * and cardExpiry, which can be set but not read back here.
 */
package app.model;

/**
 * One of the user's payment methods as the server keeps it: the payment type and, for a card,
 * only what a gateway keeps (masked number, holder, expiry, card type, billing zip).
 */
public class PaymentMethod {
    private int paymentMethodId;
    private int paymentMethodType;
    private int cardType;
    private String cardTypeName;
    /**
     * The card number, holder, postal code and expiry text start as empty strings, so on a new
     * object their getters return "" rather than null until a setter stores null.
     */
    private String cardNumber = "";
    private String holderName = "";
    /**
     * expMonth and expYear are separate ints beside the cardExpiry text; nothing in the class
     * keeps the two forms of the expiry in step.
     */
    private int expMonth;
    private int expYear;
    private String postalCode = "";
    /**
     * isDefault starts false, so a new method is not the default until setDefault(true) is called.
     */
    private boolean isDefault;
    private boolean saved;
    private String cardExpiry = "";

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(int paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public int getPaymentMethodType() {
        return paymentMethodType;
    }

    public void setPaymentMethodType(int paymentMethodType) {
        this.paymentMethodType = paymentMethodType;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(int expMonth) {
        this.expMonth = expMonth;
    }

    public int getExpYear() {
        return expYear;
    }

    public void setExpYear(int expYear) {
        this.expYear = expYear;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setCardExpiry(String cardExpiry) {
        this.cardExpiry = cardExpiry;
    }
}
