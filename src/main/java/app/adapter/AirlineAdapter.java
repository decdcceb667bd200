/*
 * Shows airlines in a one-line list and looks them up by code; getView draws each row from the
 * airline's code and name, bolding the one whose code matches the code given at construction, and
 * findByCode never returns null.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.groundwidgets.gw.structs.Airline;
import com.groundwidgets.gw.utils.AppUtils;

/** Rows of airlines ("UA - United Airlines"); the selected code in bold. */
public class AirlineAdapter extends ArrayAdapter<Airline> {
    private final String selectedCode;

    public AirlineAdapter(Context context, String selectedCode) {
        super(context, android.R.layout.simple_list_item_1);
        this.selectedCode = selectedCode;
    }

    public void addItem(Airline airline) {
        add(airline);
    }

    /** The listed airline with the code, or one with just the code when none is listed. */
    public Airline findByCode(String code) {
        for (int i = 0; i < getCount(); i++) {
            // The scan is linear and ignores case, so "ua" finds the listed "UA"; the first match
            // wins.
            if (getItem(i).getCode().equalsIgnoreCase(code)) {
                return getItem(i);
            }
        }
        return new Airline(code, code);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        Airline airline = getItem(position);
        row.setText(AppUtils.formatAirline(airline.getCode(), airline.getName()));
        // The typeface is set on every bind, not only for the match, because a recycled row would
        // otherwise stay bold; a null selectedCode bolds nothing.
        row.setTypeface(null, airline.getCode().equalsIgnoreCase(selectedCode) ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
