/*
 * Holds one airport as read-only values: the constructor takes its code, name and map coordinate,
 * and the getters hand them back unchanged.
 */
package com.groundwidgets.gw.structs;

import app.model.GeoPoint;

/** An airport as the server lists it: code, name, city and coordinate. */
public class AddressFormatter {
    private String code;
    private String name;
    private String city;
    private GeoPoint coordinate;

    public AddressFormatter(String code, String name, GeoPoint coordinate) {
        this.code = code;
        this.name = name;
        this.coordinate = coordinate;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    /**
     * Returns the coordinate given to the constructor, under the name location.
     */
    public GeoPoint getLocation() {
        return coordinate;
    }
}
