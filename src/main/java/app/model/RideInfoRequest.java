package app.model;

/** Asks for the details (charges, tip options, rating items) of one ride. */
public class RideInfoRequest {
    private String apiKey;
    private String sessionToken;
    private String reservationNumber;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setReservationNumber(String reservationNumber) {
        this.reservationNumber = reservationNumber;
    }
}
