package com.groundwidgets.gw.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Lets the real TabHost.TabSpec run, so setContent(Intent) starts the activity in the tab. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpecReal {
}
