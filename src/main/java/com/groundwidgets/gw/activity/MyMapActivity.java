package com.groundwidgets.gw.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.ApiKeys;
import app.model.GeoPoint;
import app.model.Location2;
import app.model.Vehicle;

import com.google.android.gms.maps.model.LatLng;
import com.groundwidgets.gateway.R;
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
 * The map tab of Find a car, Edit location and Pickup/drop-off, hosted by their TabHost through a
 * LocalActivityManager (getInstance() is the one created last). Location fixes come from
 * LocationManager; addresses from the geocoding service of the server (ApiClient.getServerUrl).
 * A plain view stands in for the map picture: it shows the camera, the markers and, in pick mode,
 * the crosshair. In pick mode every camera move reports the address at the centre to the centre
 * listener.
 */
public class MyMapActivity extends Activity {

    /** An address taken from outside the map (a contact's postal address). */
    public interface OnMapAddressListener {
        void onAddressSelected(String landmarkName, String city, String street, String postalCode, String country, String state);
    }

    /** Hands the postal address of the contact the picker returned to the listener. */
    public static void deliverContactAddress(Activity activity, Uri contact, OnMapAddressListener listener) {
        String[] columns = {StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.POSTCODE,
                StructuredPostal.COUNTRY, StructuredPostal.REGION};
        try (Cursor cursor = activity.getContentResolver().query(contact, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                listener.onAddressSelected(null, cursor.getString(1), cursor.getString(0),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4));
            }
        }
    }

    /** Addresses and places the map resolved: onPlaceResolved follows each showPlace. */
    public interface OnAddressResolvedListener {
        void onAddressResolved(String address, Location2 location);

        void onPlaceResolved(String name, String code, GeoPoint location);
    }

    /** The address at the centre of the map, after a camera move in pick mode. */
    public interface OnPlaceSelectedListener {
        void onPlaceSelected(String address, Location2 location);
    }

    /** The device's position with its address. */
    public interface OnCoordinatesSelectedListener {
        void onCoordinatesSelected(Location2 location, String address, GeoPoint coordinate);
    }

    /** The airport or airline picked on the airports and airlines screen. */
    public interface OnAirportAirlineListener {
        void onAirportSelected(String first, String second, GeoPoint coordinate);

        void onAirlineSelected(String first, String second);
    }

    private static MyMapActivity instance;

    /** The last location fix, or null. */
    public Location currentLocation;

    private LocationManager locationManager;
    private TextView mapView;
    private TextView crosshair;
    private LatLng camera;
    private int zoom = 14;
    private final List<String> markers = new ArrayList<String>();
    private boolean pickMode;
    private OnPlaceSelectedListener centerListener;
    private OnAddressResolvedListener geocodeListener;

    public static MyMapActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        camera = AppUtils.lastLocation != null ? AppUtils.lastLocation : new LatLng(0, 0);
        FrameLayout frame = new FrameLayout(this);
        mapView = new TextView(this);
        mapView.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        crosshair = new TextView(this);
        crosshair.setText("+");
        crosshair.setTextColor(Color.RED);
        crosshair.setVisibility(View.GONE);
        frame.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frame.addView(crosshair, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(frame);
        draw();
    }

    /** Gets the places the map shows (onPlaceResolved). */
    public void setGeocodeListener(OnAddressResolvedListener listener) {
        geocodeListener = listener;
    }

    public void setCenterListener(OnPlaceSelectedListener listener) {
        centerListener = listener;
    }

    /** In pick mode the crosshair shows and each camera move reports the centre's address. */
    public void setPickMode(boolean enabled) {
        pickMode = enabled;
        crosshair.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** Moves the camera; zoom 5001 is street level, 5002 city level, other values a zoom level. */
    public void moveCamera(final LatLng position, int zoomCode, boolean animate) {
        boolean moved = camera == null || camera.latitude != position.latitude || camera.longitude != position.longitude;
        camera = position;
        zoom = zoomCode == 5001 ? 16 : zoomCode == 5002 ? 14 : zoomCode;
        draw();
        if (moved) {
            // Like a map's camera-idle event, the centre is reported after the move (to the pick
            // mode and centre listener set by then).
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    if (pickMode && centerListener != null) {
                        final OnPlaceSelectedListener listener = centerListener;
                        reverseGeocode(position, new OnCoordinatesSelectedListener() {
                            @Override
                            public void onCoordinatesSelected(Location2 location, String address, GeoPoint coordinate) {
                                listener.onPlaceSelected(address, location);
                            }
                        });
                    }
                }
            });
        }
    }

    public void animateTo(LatLng position, int zoomLevel) {
        moveCamera(position, zoomLevel, true);
    }

    /** Marks the airport (or place), moves the camera to it and then reports it to the geocode listener; a place with no code is not shown. */
    public void showPlace(final String code, final String name, int zoomCode, final GeoPoint coordinate) {
        if (coordinate == null || code == null || code.isEmpty()) {
            return;
        }
        markers.clear();
        markers.add(AppUtils.formatAirline(code, name));
        moveCamera(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()), zoomCode, false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (geocodeListener != null) {
                    geocodeListener.onPlaceResolved(name, code, coordinate);
                }
            }
        });
    }

    public void clearMarkers() {
        markers.clear();
        draw();
    }

    /** Moves the camera to the last location fix (in pick mode the centre is then reported). */
    public void centerOnCurrentLocation() {
        Location fix = lastFix();
        if (fix != null) {
            moveCamera(new LatLng(fix.getLatitude(), fix.getLongitude()), 5001, true);
        }
    }

    /** The device's position and its address go to listener: now when a fix is known, else at the next fix. */
    public void requestLocation(final OnCoordinatesSelectedListener listener) {
        Location fix = lastFix();
        if (fix != null) {
            deliverFix(fix, listener);
            return;
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    locationManager.removeUpdates(this);
                    deliverFix(location, listener);
                }
            }, Looper.getMainLooper());
        } catch (RuntimeException e) {
            AppUtils.logError(e);
        }
    }

    /** The coordinate of the address, from the geocoding service; null when not found. Runs off the main thread. */
    public GeoPoint geocode(String address) {
        try {
            JSONObject answer = fetch("address=" + URLEncoder.encode(address, "UTF-8"));
            JSONObject point = answer.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
            return new GeoPoint(point.getDouble("lat"), point.getDouble("lng"));
        } catch (Exception e) {
            AppUtils.logError(e);
            return null;
        }
    }

    /**
     * Shows the search's vehicles: the status message, one ETA button per vehicle type (a tap
     * books through the request row's Request) and the request row when any were found.
     */
    public void showVehicles(List<Vehicle> vehicles, TextView statusView, String message, ProgressBar progressBar,
                             boolean firstResult, LinearLayout etaButtonsLayout, final RelativeLayout requestLayout) {
        statusView.setText(message);
        progressBar.setVisibility(View.GONE);
        etaButtonsLayout.removeAllViews();
        markers.clear();
        for (Vehicle vehicle : vehicles) {
            Button button = new Button(this);
            button.setText(vehicle.getType());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestLayout.findViewById(R.id.btnRequest).performClick();
                }
            });
            etaButtonsLayout.addView(button);
            markers.add(vehicle.getType());
        }
        requestLayout.setVisibility(vehicles.isEmpty() ? View.GONE : View.VISIBLE);
        if (firstResult && currentLocation != null) {
            moveCamera(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 5002, false);
        } else {
            draw();
        }
    }

    private Location lastFix() {
        try {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null) {
                    return fix;
                }
            }
        } catch (RuntimeException e) {
            AppUtils.logError(e);
        }
        return currentLocation;
    }

    private void deliverFix(Location fix, OnCoordinatesSelectedListener listener) {
        currentLocation = fix;
        AppUtils.lastLocation = new LatLng(fix.getLatitude(), fix.getLongitude());
        reverseGeocode(AppUtils.lastLocation, listener);
    }

    /** Looks up the address at the point off the main thread; the listener gets it on the main thread. */
    private void reverseGeocode(final LatLng point, final OnCoordinatesSelectedListener listener) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    return fetch("latlng=" + point.latitude + "," + point.longitude);
                } catch (Exception e) {
                    AppUtils.logError(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                Location2 location = AppUtils.createLocation();
                location.setCoordinate(new GeoPoint(point.latitude, point.longitude));
                try {
                    JSONObject result = answer.getJSONArray("results").getJSONObject(0);
                    JSONArray components = result.getJSONArray("address_components");
                    for (int i = 0; i < components.length(); i++) {
                        JSONObject component = components.getJSONObject(i);
                        String type = component.getJSONArray("types").getString(0);
                        if (type.equals("street_number")) {
                            location.setBuildingNumber(component.getString("short_name"));
                        } else if (type.equals("route")) {
                            location.setStreet(component.getString("long_name"));
                        } else if (type.equals("locality")) {
                            location.setCity(component.getString("long_name"));
                        } else if (type.equals("administrative_area_level_1")) {
                            location.setState(component.getString("short_name"));
                        } else if (type.equals("postal_code")) {
                            location.setPostalCode(component.getString("short_name"));
                        } else if (type.equals("country")) {
                            location.setCountryCode(component.getString("short_name"));
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
                String address = AppUtils.formatAddress(location.getLandmarkName(), location.getBuildingNumber(),
                        location.getStreet(), location.getCity(), location.getState(), location.getPostalCode());
                listener.onCoordinatesSelected(location, address, location.getCoordinate());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** GET of the geocoding service with the query. */
    private JSONObject fetch(String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiClient.getServerUrl(this)
                + "/maps/api/geocode/json?" + query + "&key=" + ApiKeys.geocodeApiKey).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                body.write(chunk, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private void draw() {
        StringBuilder text = new StringBuilder("Map ").append(camera.latitude).append(", ").append(camera.longitude)
                .append(" zoom ").append(zoom);
        for (String marker : markers) {
            text.append("\n\u25CF ").append(marker);
        }
        mapView.setText(text);
    }
}
