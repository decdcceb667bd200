/*
 * Adds the user's rides to ApiResponse; the list starts empty.
 */
package app.model;

import java.util.ArrayList;

public class RideListResponse extends ApiResponse {
    private ArrayList<Ride> rides = new ArrayList<>();

    public ArrayList<Ride> getRides() {
        return rides;
    }
}
