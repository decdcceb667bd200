/*
 * Pairs one review item's id with its star rating; the setters apply no range check.
 */
package app.model;

public class ReviewRating {
    private String itemId;
    private int rating;

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
