/*
 * A checkbox preference whose title text can wrap onto several lines instead of being cut to one
 * line.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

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
     * Runs after the standard binding so that turning off single-line mode is not overwritten by
     * it. It is final, so subclasses cannot skip this step.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        View el = view.findViewById(android.R.id.title);
        // Layouts without a standard title view are left unchanged.
        if (el != null) {
            TextView title = (TextView) el;
                title.setSingleLine(false);


        }
    }
}
