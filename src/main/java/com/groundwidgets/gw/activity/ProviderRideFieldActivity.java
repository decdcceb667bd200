package com.groundwidgets.gw.activity;

public class ProviderRideFieldActivity extends androidx.fragment.app.FragmentActivity {
}
