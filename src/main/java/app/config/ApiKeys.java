package app.config;

import android.Manifest;

/** Keys and fixed lists the app sends or checks. */
public class ApiKeys {
    /** The permissions the app needs before it opens its start screen. */
    public static final String[] permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /** The key sent to the geocoding and places services. */
    public static final String geocodeApiKey = "YOUR_API_KEY";
    public static final String placesKey = "YOUR_API_KEY";

    /** The number of the stop the stop screen is editing (set by the booking form). */
    public static int stopId;
}
