/*
 * A checkbox preference whose title may wrap onto several lines, because the title view is
 * switched off single-line mode after the standard binding.
 */
package com.braviren.athanmadina;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * All four constructors forward unchanged to the super class, so the preference can be created
     * in code or inflated from XML with any style.
     */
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

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title is found through the platform id android.R.id.title; a layout without that
        // view is left as it is because of the null check.
        TextView tv= (TextView) holder.findViewById(android.R.id.title);
        if (tv != null) {
            tv.setSingleLine(false);
        }
    }
}
