/*
 * Holds one section's id and its review items; items starts empty, and getItems hands out that
 * same list.
 */
package app.model;

import java.util.ArrayList;

public class ReviewSection {
    private String sectionId;
    private ArrayList<ReviewItem> items = new ArrayList<>();

    public String getSectionId() {
        return sectionId;
    }

    public ArrayList<ReviewItem> getItems() {
        return items;
    }
}
