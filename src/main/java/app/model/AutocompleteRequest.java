package app.model;

/** Address suggestions for the typed input, nearest to location (within radius metres) first. */
public class AutocompleteRequest {
    public String apiKey;
    public String sessionToken;
    public String countryRestriction;
    public GeoPoint location;
    public int radius;
}
