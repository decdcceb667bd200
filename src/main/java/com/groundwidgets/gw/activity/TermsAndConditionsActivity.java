package com.groundwidgets.gw.activity;

public class TermsAndConditionsActivity extends androidx.fragment.app.FragmentActivity {
}
