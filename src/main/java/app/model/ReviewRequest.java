/*
 * Collects the key, session token, reservation number and per-section ratings of one ride's review
 * through setters.
 */
package app.model;

import java.util.ArrayList;

/** The sectioned review of one ride. */
public class ReviewRequest {
    private String apiKey;
    private String sessionToken;
    private String resNo;
    /**
     * Stored as handed in; null until setSections is called.
     */
    private ArrayList<ReviewSubmission> sections;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setResNo(String resNo) {
        this.resNo = resNo;
    }

    public void setSections(ArrayList<ReviewSubmission> sections) {
        this.sections = sections;
    }
}
