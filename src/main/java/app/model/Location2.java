/*
 * Holds one user location as a plain object that the server's JSON or the app's own code fills
 * field by field. No setter checks its value, and nothing ties the fields to locationType, so any
 * mix of address and airport data can be stored. Every field's type (String, Date, GeoPoint, int)
 * is serializable, so a Location2 passes through Java serialization whole.
 */
package app.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A location of the user: an address (locationType 0), an airport (1) or "as directed" (3), with
 * its label (Home, Work or the user's own), notes and, for airports, airline, flight and meet point.
 * A saved location comes from the server (field names are the JSON names); AppUtils.createLocation
 * gives a blank one.
 */
public class Location2 implements Serializable {
    /**
     * id has a getter but no setter, so it is set only by deserialisation; a location built in
     * code keeps null.
     */
    private String id;
    private String label;
    private String landmarkName;
    private String buildingNumber;
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String countryCode;
    private String airportCode;
    private String airportName;
    private String airlineCode;
    private String airlineName;
    private String flightNumber;
    /**
     * flightTime is a mutable java.util.Date and the getter and setter pass the same object, so
     * changing the returned Date changes this location.
     */
    private Date flightTime;
    private int meetPointId;
    private String notes;
    /**
     * description and mapUrl have setters only, so nothing in this class reads them back.
     */
    private String description;
    private String mapUrl;
    /**
     * coordinate stays null until set, so callers of getCoordinate must handle a location with no
     * point.
     */
    private GeoPoint coordinate;
    /**
     * Unset, locationType is 0, so a location whose type is never set counts as an address.
     */
    private int locationType;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Home, Work and the user's own names all share this one free-text field, so nothing here
     * tells a fixed label from a custom one.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public String getLandmarkName() {
        return landmarkName;
    }

    public void setLandmarkName(String landmarkName) {
        this.landmarkName = landmarkName;
    }

    public String getBuildingNumber() {
        return buildingNumber;
    }

    public void setBuildingNumber(String buildingNumber) {
        this.buildingNumber = buildingNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAirportCode() {
        return airportCode;
    }

    public void setAirportCode(String airportCode) {
        this.airportCode = airportCode;
    }

    public String getAirportName() {
        return airportName;
    }

    public void setAirportName(String airportName) {
        this.airportName = airportName;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public Date getFlightTime() {
        return flightTime;
    }

    public void setFlightTime(Date flightTime) {
        this.flightTime = flightTime;
    }

    public int getMeetPointId() {
        return meetPointId;
    }

    public void setMeetPointId(int meetPointId) {
        this.meetPointId = meetPointId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public GeoPoint getCoordinate() {
        return coordinate;
    }

    /**
     * The setter stores the GeoPoint itself, not a copy, so later changes to that point move this
     * location too.
     */
    public void setCoordinate(GeoPoint coordinate) {
        this.coordinate = coordinate;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }
}
