package com.groundwidgets.gw.activity;

public class LoginActivity extends androidx.fragment.app.FragmentActivity {
}
