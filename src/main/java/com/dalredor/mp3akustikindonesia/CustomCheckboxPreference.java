/*
 * Checkbox preference whose title can wrap onto several lines. After the superclass binds the row,
 * onBindViewHolder looks up the view with the platform title ID and turns off single-line mode.
 * The four constructors pass their arguments unchanged to CheckBoxPreference.
 */
package com.dalredor.mp3akustikindonesia;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference that allows more than one line of text for the title.
 */

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder preferenceViewHolder) {
        super.onBindViewHolder(preferenceViewHolder);

        TextView titleView = ((TextView)preferenceViewHolder.findViewById(
                android.R.id.title));
        // If the bound layout has no title view, the lookup returns null and nothing is changed.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
