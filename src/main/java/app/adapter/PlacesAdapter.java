/*
 * Supplies address suggestions to an auto-complete field. The Filter it returns runs suggest on a
 * background thread for any non-empty text. suggest first adds matching airports from
 * AppUtils.airports, then asks the server's place autocomplete endpoint using the request's
 * radius, point, country, session token and key. publishResults then refills, on the UI thread,
 * the list the adapter was built on. setCoordinate changes the shared request, so the next query
 * uses the new point.
 */
package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import app.model.AutocompleteRequest;
import app.model.GeoPoint;

import com.groundwidgets.gw.structs.AddressFormatter;
import com.groundwidgets.gw.structs.PlaceSuggestion;
import com.groundwidgets.gw.utils.ApiClient;
import com.groundwidgets.gw.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Address suggestions for an AutoCompleteTextView: the known airports whose code or name match the
 * text, then the places the server's autocomplete service suggests near the request's point.
 */
public class PlacesAdapter extends ArrayAdapter<PlaceSuggestion> {
    private final List<PlaceSuggestion> results;
    private final AutocompleteRequest request;

    public PlacesAdapter(Context context, ArrayList<PlaceSuggestion> results, AutocompleteRequest request) {
        super(context, android.R.layout.simple_dropdown_item_1line, results);
        // This is the same list the base adapter shows; refilling it in publishResults is what
        // changes the rows.
        this.results = results;
        this.request = request;
    }

    /** Suggestions come nearest to this point. */
    public void setCoordinate(GeoPoint coordinate) {
        request.location = coordinate;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                FilterResults found = new FilterResults();
                // Null or empty text leaves values null, so publishResults keeps the current
                // suggestions.
                if (text != null && text.length() > 0) {
                    List<PlaceSuggestion> suggestions = suggest(text.toString());
                    found.values = suggestions;
                    found.count = suggestions.size();
                }
                return found;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults found) {
                if (found.values != null) {
                    results.clear();
                    results.addAll((List<PlaceSuggestion>) found.values);
                    notifyDataSetChanged();
                }
            }
        };
    }

    private List<PlaceSuggestion> suggest(String input) {
        List<PlaceSuggestion> suggestions = new ArrayList<PlaceSuggestion>();
        // The loop iterates a copy of the shared airport list, taken once, rather than the list
        // itself.
        for (AddressFormatter airport : new ArrayList<AddressFormatter>(AppUtils.airports)) {
            // The code must match in full and the name only in part, both ignoring case: "sfo"
            // hits code SFO, and "fran" hits a name containing "Francisco".
            if (input.equalsIgnoreCase(airport.getCode()) || airport.getName().toLowerCase().contains(input.toLowerCase())) {
                PlaceSuggestion suggestion = new PlaceSuggestion();
                // Airport suggestions carry the airport itself and a description such as "San
                // Francisco International (SFO)", and they have no place id.
                suggestion.description = airport.getName() + " (" + airport.getCode() + ")";
                suggestion.address = airport;
                suggestions.add(suggestion);
            }
        }
        try {
            // For input "o'hare" with radius 5000 this gives
            // ".../maps/api/place/autocomplete/json?input=o%27hare&radius=5000", followed by
            // location, country, session token and key only when each is set.
            StringBuilder url = new StringBuilder(ApiClient.getServerUrl(getContext()))
                    .append("/maps/api/place/autocomplete/json?input=").append(URLEncoder.encode(input, "UTF-8"))
                    .append("&radius=").append(request.radius);
            if (request.location != null) {
                url.append("&location=").append(request.location.getLatitude()).append(',').append(request.location.getLongitude());
            }
            if (!AppUtils.isBlank(request.countryRestriction)) {
                url.append("&components=country:").append(URLEncoder.encode(request.countryRestriction, "UTF-8"));
            }
            if (request.sessionToken != null) {
                url.append("&sessiontoken=").append(URLEncoder.encode(request.sessionToken, "UTF-8"));
            }
            if (request.apiKey != null) {
                url.append("&key=").append(URLEncoder.encode(request.apiKey, "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; each chunk is
                // appended in order.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    body.write(chunk, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // Each prediction's description and place_id become one suggestion, placed after the
            // airports; a missing field throws and lands in the catch.
            JSONArray predictions = new JSONObject(body.toString("UTF-8")).getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                PlaceSuggestion suggestion = new PlaceSuggestion();
                suggestion.description = predictions.getJSONObject(i).getString("description");
                suggestion.placeId = predictions.getJSONObject(i).getString("place_id");
                suggestions.add(suggestion);
            }
        } catch (Exception e) {
            // Any failure, network or JSON, is logged, and the suggestions gathered so far are
            // still returned.
            AppUtils.logError(e);
        }
        return suggestions;
    }
}
