package app.model;

import java.util.ArrayList;

/**
 * A row of the ride's charges: display type 0-2 a caption (centre, left, right), 3 a caption with
 * a value (a value naming keys joined by "+" is their total), 4 the tip buttons.
 */
public class ChargeItem {
    private String key;
    private String caption;
    private String captionStyle;
    private String value;
    private String valueStyle;
    private int displayType;
    private ArrayList<TipOption> tipOptions;

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return caption;
    }

    public String getCaptionStyle() {
        return captionStyle;
    }

    public String getValue() {
        return value;
    }

    public String getValueStyle() {
        return valueStyle;
    }

    public int getDisplayType() {
        return displayType;
    }

    public ArrayList<TipOption> getTipOptions() {
        return tipOptions;
    }
}
