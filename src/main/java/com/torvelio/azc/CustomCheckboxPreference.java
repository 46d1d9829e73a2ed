/*
 * A checkbox preference that lets the standard binding run, then finds the row's title view and
 * turns off single-line mode so that long titles wrap.
 */
package com.torvelio.azc;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A custom checkbox preference that doesn't limit the title text to a single line.
 */

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Declared final, so subclasses can't override the binding and lose the wrapping.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The superclass must bind first; if the title were changed before that, the standard
        // binding could reset it.
        super.onBindViewHolder(holder);
        TextView textView = (TextView)holder.findViewById(android.R.id.title);
        // Layouts without an android.R.id.title view are left unchanged.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
