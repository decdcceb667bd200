/*
 * Shows saved or recent locations in a two-line list. getView builds one address string, which is
 * the airport's code and name for location type 1 and a formatted street address otherwise. It
 * then places that string under the label, or alone on the top line for a recent list.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Location2;

import com.groundwidgets.gw.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of locations: the label over the address (or the airport). Recent locations have no
 * label and show the address alone.
 */
public class LocationAdapter extends ArrayAdapter<Location2> {
    private final boolean recent;
    private String name;

    public LocationAdapter(Context context) {
        // The constructor without a list starts empty and non-recent, and the list is filled
        // through addItem.
        this(context, new ArrayList<Location2>(), false);
    }

    public LocationAdapter(Context context, List<Location2> locations, boolean recent) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, locations);
        this.recent = recent;
    }

    /** The adapter's name, for telling the lists apart. */
    public void setName(String name) {
        this.name = name;
    }

    public void addItem(Location2 location) {
        add(location);
    }

    public void clearItems() {
        clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        Location2 location = getItem(position);
        // Type 1 is the airport case; any other type goes through formatAddress with landmark,
        // number, street, city, state and postal code. Recent rows set the second line to "" so
        // text from a recycled row is cleared.
        String address = location.getLocationType() == 1
                ? AppUtils.formatAirline(location.getAirportCode(), location.getAirportName())
                : AppUtils.formatAddress(location.getLandmarkName(), location.getBuildingNumber(), location.getStreet(),
                        location.getCity(), location.getState(), location.getPostalCode());
        ((TextView) row.findViewById(android.R.id.text1)).setText(recent ? address : location.getLabel());
        ((TextView) row.findViewById(android.R.id.text2)).setText(recent ? "" : address);
        return row;
    }
}
