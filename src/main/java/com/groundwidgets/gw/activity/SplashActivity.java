package com.groundwidgets.gw.activity;

public class SplashActivity extends androidx.fragment.app.FragmentActivity {
}
