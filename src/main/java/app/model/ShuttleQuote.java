package app.model;

import com.groundwidgets.gw.structs.AddressFormatter;

import java.util.ArrayList;
import java.util.List;

/** The shared shuttle's offer for the current search: seats left and the fare. */
public class ShuttleQuote {
    private int seatsAvailable;
    private double fare;
    /** The airports the shuttle serves. */
    private List<AddressFormatter> airports = new ArrayList<>();

    public int getSeatsAvailable() {
        return seatsAvailable;
    }

    public double getFare() {
        return fare;
    }

    public List<AddressFormatter> getAirports() {
        return airports;
    }
}
