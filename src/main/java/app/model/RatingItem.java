package app.model;

/** A row of the ride's review: type 0 the star rating, 1 the comment. */
public class RatingItem {
    private int type;
    private String caption;

    public int getType() {
        return type;
    }

    public String getCaption() {
        return caption;
    }
}
