package com.groundwidgets.gw.activity;

public class MyFavoriteLocationsActivity extends androidx.fragment.app.FragmentActivity {
}
