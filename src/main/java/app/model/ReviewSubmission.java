package app.model;

import java.util.ArrayList;

/** The ratings given in one section of the review. */
public class ReviewSubmission {
    private String sectionId;
    private ArrayList<ReviewRating> ratings = new ArrayList<>();

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public void addRating(ReviewRating rating) {
        ratings.add(rating);
    }
}
