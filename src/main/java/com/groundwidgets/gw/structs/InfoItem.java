/*
 * Holds the four display strings of one My Info row, each written and read through its own setter
 * and getter, with nothing checked or converted on the way.
 */
package com.groundwidgets.gw.structs;

/** One row of My Info: title, subtitle, text colour and icon (a drawable's name). */
public class InfoItem {
    private String title;
    private String subtitle;
    /**
     * Kept as text rather than a parsed colour, so the string that is set is returned unchanged.
     */
    private String textColor;
    private String icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
