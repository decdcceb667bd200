package com.groundwidgets.gw.activity;

public class ProviderRideFieldListActivity extends androidx.fragment.app.FragmentActivity {
}
