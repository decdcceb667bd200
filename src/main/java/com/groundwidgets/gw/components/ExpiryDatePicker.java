/*
 * A dialog with month and year number pickers preset from a start date. setup must run before the
 * dialog is shown or getYear/getMonth are read, because it inflates the layout, finds the pickers
 * and adds the buttons. OK and Cancel share one listener, which tells them apart by the button
 * argument.
 */
package com.groundwidgets.gw.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import com.groundwidgets.gateway.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Picks a card's expiry month (1-12) and year, starting at the given date. */
public class ExpiryDatePicker extends AlertDialog {
    private final GregorianCalendar start;
    private NumberPicker monthPicker;
    private NumberPicker yearPicker;

    public ExpiryDatePicker(Context context, GregorianCalendar start) {
        super(context);
        this.start = start;
    }

    /** Shows the layout's month and year pickers; listener gets OK (positive) and Cancel (negative). */
    public void setup(int layout, DialogInterface.OnClickListener listener) {
        View view = getLayoutInflater().inflate(layout, null);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        monthPicker = (NumberPicker) view.findViewById(R.id.npMonth);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar months run from 0 to 11, so one is added: a start in March (2) shows 3.
        monthPicker.setValue(start.get(Calendar.MONTH) + 1);
        yearPicker = (NumberPicker) view.findViewById(R.id.npYear);
        // With this year Y, the range is Y-10 to Y+20, stretched on either side so that a start
        // year outside it still fits and stays selectable.
        yearPicker.setMinValue(Math.min(thisYear - 10, start.get(Calendar.YEAR)));
        yearPicker.setMaxValue(Math.max(thisYear + 20, start.get(Calendar.YEAR)));
        yearPicker.setValue(start.get(Calendar.YEAR));
        setView(view);
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), listener);
        setButton(BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), listener);
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    /** The month picked, 1 for January. */
    public int getMonth() {
        return monthPicker.getValue();
    }
}
