package app.model;

/**
 * A payment type the provider accepts (credit card, cash, ...), from the provider settings.
 * hasCardFields: the type needs card data.
 */
public class CardType {
    private int id;
    private String name;
    private boolean enabled;
    private boolean isDefault;
    private boolean hasCardFields;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean hasCardFields() {
        return hasCardFields;
    }
}
