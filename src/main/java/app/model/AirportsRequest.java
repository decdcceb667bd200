package app.model;

/** Asks for the airports near a point (by distance) or by city. */
public class AirportsRequest {
    public String sessionToken;
    public double latitude;
    public double longitude;
}
