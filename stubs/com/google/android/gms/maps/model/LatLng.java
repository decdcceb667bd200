// Stands in for com.google.android.gms.maps.model.LatLng (Google Play services Maps).
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;
    // latitude and longitude under a minified build's names
    public final double b;
    public final double c;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.b = latitude;
        this.c = longitude;
    }
}
