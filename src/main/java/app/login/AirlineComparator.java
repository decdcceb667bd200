/*
 * Compares names without regard to case, so "delta" and "Delta" tie; a null name throws.
 */
package app.login;

import com.groundwidgets.gw.structs.Airline;

import java.util.Comparator;

/** Orders airlines by name. */
public class AirlineComparator implements Comparator<Airline> {
    @Override
    public int compare(Airline a, Airline b) {
        return a.getName().compareToIgnoreCase(b.getName());
    }
}
