/*
 * A checkbox preference whose title may wrap over several lines instead of being cut to one, done
 * by changing the title view after the standard binding.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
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

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looks up the framework's standard title view; the null check covers layouts without one.
        TextView textView = (TextView) holder.findViewById(android.R.id.title);

        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
