/*
 * An EditText whose end (right) compound drawable is a clear icon while it holds text. Releasing a
 * touch over that icon empties the field. The watcher keeps the icon in step with the text, and
 * the touch check relies on that icon being present.
 */
package com.groundwidgets.gw.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;

import com.groundwidgets.gateway.R;

/** An EditText with a clear button at its end while it holds text; a tap on the button empties it. */
public class ClearableEditText extends EditText {

    public ClearableEditText(Context context) {
        super(context);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setCompoundDrawablesWithIntrinsicBounds(0, 0, s.length() > 0 ? R.drawable.ic_clear : 0, 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A hit is an ACTION_UP whose x lies within the icon's width left of the right padding.
        // For example, width 300, padding 10 and icon 24 give x ≥ 266.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - getCompoundDrawables()[2].getBounds().width()) {
            getText().clear();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
