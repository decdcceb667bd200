/*
 * Fetches one flight's status into the object load() is called on. The caller passes the query URL
 * to the constructor, calls load(), then reads the public fields, which keep their defaults
 * (resultCode "-1", empty strings) until a found answer arrives. load() blocks on the request and
 * logs any failure instead of throwing, so the caller checks resultCode to learn the outcome.
 */
package app.model;

import android.content.Context;

import com.google.gson.Gson;
import com.groundwidgets.gw.utils.AppUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A flight's status from the flight-status service: load() GETs the query URL and reads the
 * answer. resultCode "0" is found, "-1" not found.
 */
public class FlightInfo {

    public static class Airport {
        public String code = "";
        public String name = "";
        public String terminal = "";
        public String gate = "";
        public String baggage = "";
    }

    public static class FlightTime {
        public String date;
        public String time;
        public String timeZone;
    }

    private transient String url;
    public String resultCode = "-1";
    public boolean nextDay;
    public String status = "";
    public String airlineCode = "";
    public String airlineName = "";
    public String flightNumber = "";
    public Airport arrival = new Airport();
    public Airport departure = new Airport();
    public List<FlightTime> arrivalTimes = new ArrayList<FlightTime>();
    public List<FlightTime> departureTimes = new ArrayList<FlightTime>();

    public FlightInfo(String url) {
        this.url = url;
    }

    public void load(Context context) {
        try {
            String body = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity(), "UTF-8");
            // With no no-argument constructor in FlightInfo, Gson builds answer without running
            // the field initialisers, so a field absent from the JSON comes back null and is
            // copied over the default.
            FlightInfo answer = new Gson().fromJson(body, FlightInfo.class);
            resultCode = answer.resultCode;
            // A null or any other code returns here with every other field as it was.
            if (!"0".equals(resultCode)) {
                return;
            }
            status = answer.status;
            airlineCode = answer.airlineCode;
            // An empty or missing airline name keeps the one already held.
            if (answer.airlineName != null && !answer.airlineName.isEmpty()) {
                airlineName = answer.airlineName;
            }
            flightNumber = answer.flightNumber;
            arrival = answer.arrival;
            departure = answer.departure;
            arrivalTimes = answer.arrivalTimes;
            departureTimes = answer.departureTimes;
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }
}
