package com.groundwidgets.gw.activity;

public class MainMenuActivity extends androidx.fragment.app.FragmentActivity {
}
