package app.model;

import java.util.ArrayList;

/** The provider's review questions, section by section (part of the provider settings). */
public class ReviewSource {
    private String title;
    private ArrayList<ReviewSection> sections = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public ArrayList<ReviewSection> getSections() {
        return sections;
    }
}
