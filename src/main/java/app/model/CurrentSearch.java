package app.model;

/** The ride search under way: its service type (1 is the shared shuttle) and the shuttle's quote. */
public class CurrentSearch {
    public int serviceType;
    private ShuttleQuote shuttleQuote;

    public ShuttleQuote getShuttleQuote() {
        return shuttleQuote;
    }
}
