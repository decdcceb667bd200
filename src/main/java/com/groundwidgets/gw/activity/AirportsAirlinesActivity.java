package com.groundwidgets.gw.activity;

public class AirportsAirlinesActivity extends androidx.fragment.app.FragmentActivity {
}
