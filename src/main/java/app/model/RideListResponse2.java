package app.model;

import java.util.ArrayList;

/** The pick list of a provider field. */
public class RideListResponse2 extends ApiResponse {
    private ArrayList<PickItem> items = new ArrayList<>();

    public ArrayList<PickItem> getItems() {
        return items;
    }
}
