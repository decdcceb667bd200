package com.groundwidgets.gw.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.ProviderSettings;

import com.google.gson.Gson;
import com.groundwidgets.gateway.R;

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
        settings = new Gson().fromJson(preferences().getString("PROVIDER_SETTINGS", "{}"), ProviderSettings.class);
    }

    public static synchronized AppSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AppSettings(appContext);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return appContext.getSharedPreferences("PREFS_FILE" + appContext.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    public ProviderSettings getSettings() {
        return settings;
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
