package app.model;

/** The shared shuttle's offer for the current search: seats left and the fare. */
public class ShuttleQuote {
    private int seatsAvailable;
    private double fare;
    /** The airports the shuttle serves. */
    private java.util.List<com.groundwidgets.gw.structs.AddressFormatter> airports = new java.util.ArrayList<>();

    public int getSeatsAvailable() {
        return seatsAvailable;
    }

    public double getFare() {
        return fare;
    }

    public java.util.List<com.groundwidgets.gw.structs.AddressFormatter> getAirports() {
        return airports;
    }
}
