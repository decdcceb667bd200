package com.groundwidgets.gw.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.login.MyFavoriteLocationsFragment;

/** Favorite locations: Home and Work, then the user's own; a tap edits one, "+" adds one. */
public class MyFavoriteLocationsActivity extends FragmentActivity {

    /** Gets the results of the location editor. */
    public interface FavoritesCallback {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    private FavoritesCallback resultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragment(new MyFavoriteLocationsFragment());
    }

    public void setResultListener(FavoritesCallback listener) {
        resultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultListener != null) {
            resultListener.onResult(requestCode, resultCode, data);
        }
    }
}
