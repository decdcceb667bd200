/*
 * Holds a latitude and longitude pair with no range checks; the setters accept any double.
 */
package app.model;

/** A point on the map. */
public class GeoPoint implements java.io.Serializable {
    private double latitude;
    private double longitude;

    /**
     * Starts at 0,0 until the setters or deserialisation fill it in.
     */
    public GeoPoint() {
    }

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
