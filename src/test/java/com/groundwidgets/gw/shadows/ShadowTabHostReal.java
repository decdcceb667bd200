package com.groundwidgets.gw.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets the real TabHost run (Robolectric's own shadow never starts a tab's activity). */
@Implements(TabHost.class)
public class ShadowTabHostReal extends ShadowViewGroup {
}
