package app.model;

/** One question of the review, rated with stars. */
public class ReviewItem {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
