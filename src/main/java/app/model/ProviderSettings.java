package app.model;

import com.groundwidgets.gw.structs.AddressFormatter;
import com.groundwidgets.gw.structs.Airline;

import java.util.ArrayList;
import java.util.List;

/**
 * The provider's settings, as the server sends them with the provider profile. AppSettings keeps
 * them; field names are the JSON names.
 */
public class ProviderSettings {
    public ArrayList<CardType> cardTypes = new ArrayList<>();
    public ArrayList<Vehicle> vehicles = new ArrayList<>();
    public ArrayList<RideField> rideFields = new ArrayList<>();
    public FieldMode fieldMode = new FieldMode();
    public CurrentSearch currentSearch = new CurrentSearch();
    public ReviewSource reviewSource;
    public int profileMode;
    public int syncMode;
    public int updateMode;
    public String supportContact = "";
    public String supportEmail = "";
    public String companyUrl = "";
    public String contactAddress = "";
    public String contactDetails = "";
    public String passwordResetUrl = "";
    public Policy policy = new Policy();
    public UserPreferences preferences = new UserPreferences();
    public String userIdentifier;
    public String profileName;
    /** Airports, airlines and meet points: the provider's nearby airports, its own airline list, meet points (used when meetPointMode is 1). */
    public AirportData airportData = new AirportData();
    public ArrayList<Airline> airlines = new ArrayList<>();
    public int meetPointMode;
    public ArrayList<MeetPointItem> meetPoints = new ArrayList<>();
    public String countryCode = "";
    /** The flight-status service and its keys; the label of "as directed"; mode 1 shows recent locations. */
    public String flightUrl = "";
    public String flightKeyA = "";
    public String flightKeyB = "";
    public String asDirectedLabel = "";
    public int mode;

    public static class AirportData {
        public List<AddressFormatter> airports = new ArrayList<>();
    }

    public String getFlightUrl() {
        return flightUrl;
    }

    public String getFlightKeyA() {
        return flightKeyA;
    }

    public String getFlightKeyB() {
        return flightKeyB;
    }

    public String getAsDirectedLabel() {
        return asDirectedLabel;
    }

    public int getMode() {
        return mode;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
}
