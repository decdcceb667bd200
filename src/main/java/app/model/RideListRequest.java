package app.model;

/** Asks for the user's rides of a type (0 active, 1 past) within a date range. */
public class RideListRequest {
    private String apiKey;
    private String sessionToken;
    private int offset;
    private int rideType;
    private DateRange dateRange;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setRideType(int rideType) {
        this.rideType = rideType;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }
}
