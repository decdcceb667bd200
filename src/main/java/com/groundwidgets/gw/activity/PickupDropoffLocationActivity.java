package com.groundwidgets.gw.activity;

public class PickupDropoffLocationActivity extends androidx.fragment.app.FragmentActivity {
}
