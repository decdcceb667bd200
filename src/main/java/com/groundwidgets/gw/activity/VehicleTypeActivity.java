package com.groundwidgets.gw.activity;

public class VehicleTypeActivity extends androidx.fragment.app.FragmentActivity {
}
