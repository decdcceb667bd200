package com.groundwidgets.gw.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.CardType;
import app.model.CurrentSearch;
import app.model.FieldMode;
import app.model.MeetPointItem;
import app.model.Policy;
import app.model.ProviderSettings;
import app.model.ReviewSource;
import app.model.RideField;
import app.model.UserPreferences;
import app.model.Vehicle;

import com.google.gson.Gson;
import com.groundwidgets.gw.structs.Airline;

import java.util.ArrayList;

/**
 * The provider's settings as the server last sent them, kept in the app's preferences so that
 * every screen (and the next launch) reads the same values.
 */
public class AppSettings {

    private static AppSettings instance;

    private final Context appContext;
    private ProviderSettings settings;

    private AppSettings(Context appContext) {
        this.appContext = appContext;
        refresh();
    }

    public static synchronized AppSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AppSettings(appContext);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return AppUtils.getPreferences(appContext);
    }

    public ProviderSettings getSettings() {
        return settings;
    }

    /** 1: the profile request follows each sign-in. */
    public int getProfileMode() {
        return settings.profileMode;
    }

    /** 1: the preferences request follows each sign-in; 0: the two account sync tasks run. */
    public int getSyncMode() {
        return settings.syncMode;
    }

    /** 1: the session update request follows each sign-in. */
    public int getUpdateMode() {
        return settings.updateMode;
    }

    /** The provider's vehicle types. */
    public ArrayList<Vehicle> getVehicles() {
        return settings.vehicles != null ? settings.vehicles : new ArrayList<Vehicle>();
    }

    /** The provider's ride fields. */
    public ArrayList<RideField> getRideFields() {
        return settings.rideFields != null ? settings.rideFields : new ArrayList<RideField>();
    }

    public FieldMode getFieldMode() {
        return settings.fieldMode != null ? settings.fieldMode : new FieldMode();
    }

    /** The ride search under way (service type, shuttle quote). */
    public CurrentSearch getCurrentSearch() {
        return settings.currentSearch != null ? settings.currentSearch : new CurrentSearch();
    }

    /** The provider's payment types (credit card, cash, ...). */
    public ArrayList<CardType> getCardTypes() {
        return settings.cardTypes != null ? settings.cardTypes : new ArrayList<CardType>();
    }

    /** The provider's ride review questions, section by section. */
    public ReviewSource getReviewSource() {
        return settings.reviewSource != null ? settings.reviewSource : new ReviewSource();
    }

    /** The provider's support phone (or other contact). */
    public String getSupportContact() {
        return settings.supportContact;
    }

    public String getSupportEmail() {
        return settings.supportEmail;
    }

    /** The provider's company page. */
    public String getCompanyUrl() {
        return settings.companyUrl;
    }

    public String getContactAddress() {
        return settings.contactAddress;
    }

    public String getContactDetails() {
        return settings.contactDetails;
    }

    /** The provider's password-reset page; the user's e-mail is appended. */
    public String getPasswordResetUrl() {
        return settings.passwordResetUrl;
    }

    /** What the provider allows the app. */
    public Policy getPolicy() {
        return settings.policy != null ? settings.policy : new Policy();
    }

    /** The user's sign-in preferences, sent after each sign-in. */
    public UserPreferences getPreferences() {
        if (settings.preferences == null) {
            settings.preferences = new UserPreferences();
        }
        return settings.preferences;
    }

    /** Keeps the provider's identifier of this user (from the provider profile). */
    public void setUserIdentifier(String identifier) {
        settings.userIdentifier = identifier;
        save();
    }

    /** The ride search's service type; 1 takes the airlines from the settings. */
    public int getServiceType() {
        return getCurrentSearch().serviceType;
    }

    public ArrayList<Airline> getAirlines() {
        return settings.airlines != null ? settings.airlines : new ArrayList<Airline>();
    }

    public int getMeetPointMode() {
        return settings.meetPointMode;
    }

    public ArrayList<MeetPointItem> getMeetPoints() {
        return settings.meetPoints != null ? settings.meetPoints : new ArrayList<MeetPointItem>();
    }

    public ProviderSettings.AirportData getAirportData() {
        return settings.airportData != null ? settings.airportData : new ProviderSettings.AirportData();
    }

    public String getCountryCode() {
        return settings.countryCode;
    }

    /** Reads the settings again as last stored. */
    public void refresh() {
        settings = new Gson().fromJson(preferences().getString("PROVIDER_SETTINGS", "{}"), ProviderSettings.class);
    }

    /** Keeps the settings the server sent, for this run and the next launch. */
    public void update(ProviderSettings newSettings) {
        settings = newSettings;
        save();
    }

    /** Stores the current settings after a change to them. */
    public void save() {
        preferences().edit().putString("PROVIDER_SETTINGS", new Gson().toJson(settings)).apply();
    }
}
