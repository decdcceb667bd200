/*
 * Read-only ride details on top of ApiResponse: screen texts, the submit button's text and style,
 * the popup's captions, and the lists of charges and rating items.
 */
package app.model;

import java.util.ArrayList;

/** A ride's charges and rating items, with the texts and styles of its review screen. */
public class RideDetailsResponse extends ApiResponse {
    private String currencySymbol;
    private String title;
    private String submitText;
    private String submitStyle;
    private String popupTitle;
    private String popupTotalCaption;
    /**
     * Neither list has an initial value, so both getters return null until the lists are filled.
     */
    private ArrayList<ChargeItem> chargeItems;
    private ArrayList<RatingItem> ratingItems;

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getTitle() {
        return title;
    }

    public String getSubmitText() {
        return submitText;
    }

    public String getSubmitStyle() {
        return submitStyle;
    }

    public String getPopupTitle() {
        return popupTitle;
    }

    public String getPopupTotalCaption() {
        return popupTotalCaption;
    }

    public ArrayList<ChargeItem> getChargeItems() {
        return chargeItems;
    }

    public ArrayList<RatingItem> getRatingItems() {
        return ratingItems;
    }
}
