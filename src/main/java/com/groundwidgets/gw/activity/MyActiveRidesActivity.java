/*
 * The fragment registers a RefreshListener, and every activity result calls it, whatever its
 * request code or result code.
 */
package com.groundwidgets.gw.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.ActiveRidesFragment;

/** The user's active rides; a ride's details return here and the list reloads. */
public class MyActiveRidesActivity extends FragmentActivity {

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Null until setRefreshListener is called; a new listener replaces the old one.
     */
    private RefreshListener refreshListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new ActiveRidesFragment());
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs even for cancelled results and null data; with no listener set, the result is
        // ignored.
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }
}
