package com.groundwidgets.gw.components;

import android.content.DialogInterface;

/** A dialog button's click handler. */
public interface DialogClickListener extends DialogInterface.OnClickListener {
}
