package app.model;

import java.util.ArrayList;
import java.util.List;

/** The signed-in user's saved locations, Home and Work first. */
public class LocationListResponse extends ApiResponse {
    private List<Location2> locations = new ArrayList<Location2>();

    public List<Location2> getLocations() {
        return locations;
    }
}
