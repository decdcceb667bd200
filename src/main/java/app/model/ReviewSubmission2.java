/*
 * Gathers one ride's single-rating review through setters: the credentials, provider, reservation
 * number, star count, comment and tip amount.
 */
package app.model;

/** The review of one ride: stars, comment and the tip. */
public class ReviewSubmission2 {
    private String apiKey;
    private String providerId;
    private String sessionToken;
    private String reservationNumber;
    /**
     * Taken as given, with no range checked; it stays 0 until set.
     */
    private int rating;
    private String comments;
    /**
     * A plain double amount, 0.0 until setGratuity is called.
     */
    private double gratuity;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setReservationNumber(String reservationNumber) {
        this.reservationNumber = reservationNumber;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setGratuity(double gratuity) {
        this.gratuity = gratuity;
    }
}
