/*
 * Hosts the past-rides fragment and turns every result that comes back to this activity into a
 * bare refresh call on the registered listener. The request code, result code and data are all
 * ignored.
 */
package com.groundwidgets.gw.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.PastRidesFragment;

/** The user's past rides; a ride's details return here and the list reloads. */
public class MyPastRidesActivity extends FragmentActivity {

    public interface RidesActivityListener {
        void onRefresh();
    }

    private RidesActivityListener ridesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new PastRidesFragment());
    }

    public void setRidesListener(RidesActivityListener listener) {
        ridesListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no listener set, the result reaches only the superclass and nothing reloads.
        if (ridesListener != null) {
            ridesListener.onRefresh();
        }
    }
}
