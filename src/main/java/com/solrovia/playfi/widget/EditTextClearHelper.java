/*
 * Adds a clear icon to an EditText. A text watcher shows the themed clear drawable on the right
 * while the text is not blank and removes it otherwise. A touch listener empties the field when a
 * touch ends over that icon, and the watcher then hides the icon.
 */
package com.solrovia.playfi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.polk.playfi.R;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to add a clear content button to a EditText.
 */
public class EditTextClearHelper {
    public static void addClearButton(final Context context, final EditText editText) {
        // Fixed 20-pixel gap between the text and the clear icon.
        editText.setCompoundDrawablePadding(20);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!StringUtils.isBlank(editText.getText().toString())) {

                    int[] attributes = {R.attr.ic_action_clear_content};
                    // The icon is resolved from the ic_action_clear_content theme attribute on
                    // every text change.
                    TypedArray typedArray = context.obtainStyledAttributes(attributes);
                    int indexOfAttrTextSize = 0;
                    int defaultValue = 0;
                    int rrId = typedArray.getResourceId(indexOfAttrTextSize, defaultValue);
                    typedArray.recycle();

                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, rrId), null);
                } else {
                    editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of the compound drawables is the right one, present only while the
                    // text is not blank.
                    if (editText.getCompoundDrawables()[2] != null) {
                        // A release counts as a tap on the icon when its raw x is at least the
                        // view's right edge minus the icon width.
                        if (event.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[2].getBounds().width())) {
                            editText.setText("");
                        }
                    }
                }
                // Returning false leaves the touch to the EditText's normal handling, such as
                // cursor placement.
                return false;
            }
        });
    }
}
