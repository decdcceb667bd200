package app.model;

import java.util.List;

/** The locations the user used last, newest first; null when the answer carried none. */
public class RecentLocationsResponse extends ApiResponse {
    private List<Location2> locations;

    public List<Location2> getLocations() {
        return locations;
    }
}
