package com.groundwidgets.gw.activity;

public class AutoLoginActivity extends androidx.fragment.app.FragmentActivity {
}
