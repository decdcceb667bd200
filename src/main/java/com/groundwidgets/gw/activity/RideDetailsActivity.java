package com.groundwidgets.gw.activity;

public class RideDetailsActivity extends androidx.fragment.app.FragmentActivity {
}
