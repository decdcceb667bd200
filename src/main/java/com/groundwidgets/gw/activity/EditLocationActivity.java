package com.groundwidgets.gw.activity;

public class EditLocationActivity extends androidx.fragment.app.FragmentActivity {
}
