/*
 * Shows airports in a two-line list, with code and name on top and the city below, and looks them
 * up by code. The constructors differ only in what they preset: the selected code to bold, or an
 * initial list, in which case no row is bold. findByCode never returns null and falls back to an
 * airport built from the code alone.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.groundwidgets.gw.structs.AddressFormatter;
import com.groundwidgets.gw.utils.AppUtils;

import java.util.List;

/** Rows of airports ("SFO - San Francisco International" over the city); the selected code in bold. */
public class AirportAdapter extends ArrayAdapter<AddressFormatter> {
    private String selectedCode;
    private String name;

    public AirportAdapter(Context context) {
        // Passing text1 lets the base adapter bind the item into the top line; getView then
        // overwrites that line and fills the second one.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
    }

    public AirportAdapter(Context context, String selectedCode) {
        this(context);
        this.selectedCode = selectedCode;
    }

    public AirportAdapter(Context context, List<AddressFormatter> airports) {
        this(context);
        addAll(airports);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addItem(AddressFormatter airport) {
        add(airport);
    }

    public void clearItems() {
        clear();
    }

    /** The listed airport with the code, or one with just the code when none is listed. */
    public AddressFormatter findByCode(String code) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getCode().equalsIgnoreCase(code)) {
                return getItem(i);
            }
        }
        // An unlisted code such as "XYZ" gives an airport built with "XYZ" in both of the first
        // two arguments and null in the third.
        return new AddressFormatter(code, code, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        AddressFormatter airport = getItem(position);
        TextView title = row.findViewById(android.R.id.text1);
        title.setText(AppUtils.formatAirline(airport.getCode(), airport.getName()));
        title.setTypeface(null, airport.getCode().equalsIgnoreCase(selectedCode) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(android.R.id.text2)).setText(airport.getCity());
        return row;
    }
}
