package com.groundwidgets.gw.structs;

/** One address suggestion; address is set when the suggestion is an airport. */
public class PlaceSuggestion {
    public String description;
    public String placeId;
    public AddressFormatter address;

    /** The text the address box takes when the suggestion is picked. */
    @Override
    public String toString() {
        return description;
    }
}
