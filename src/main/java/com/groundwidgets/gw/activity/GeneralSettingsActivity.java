package com.groundwidgets.gw.activity;

public class GeneralSettingsActivity extends androidx.fragment.app.FragmentActivity {
}
