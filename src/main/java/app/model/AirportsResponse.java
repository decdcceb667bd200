package app.model;

import com.groundwidgets.gw.structs.AddressFormatter;

import java.util.ArrayList;
import java.util.List;

/** The airports the server listed, in its order (by distance or by city). */
public class AirportsResponse extends ApiResponse {
    private List<AddressFormatter> airports = new ArrayList<>();

    public List<AddressFormatter> getAirports() {
        return airports;
    }
}
