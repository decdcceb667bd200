package app.model;

/** A tip button: type 0 a preset amount, any other type the custom amount. */
public class TipOption {
    private int type;
    private double amount;
    private String caption;
    private String description;
    private boolean selected;

    public int getType() {
        return type;
    }

    public double getAmount() {
        return amount;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
