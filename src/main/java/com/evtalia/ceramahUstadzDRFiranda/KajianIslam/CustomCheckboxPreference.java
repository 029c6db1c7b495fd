/*
 * A checkbox preference whose title can wrap onto several lines. After the standard binding, the
 * title view, found by the platform title id, is taken out of single-line mode. The four
 * constructors only pass their arguments to the base class.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) { super(context, attrs, defStyle, defStyleRes); }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) { super (context, attrs, defStyle); }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) { super(context, attrs); }

    public CustomCheckboxPreference(Context context) { super(context); }

    /**
     * The change is made on every bind, so reused rows get it too; a layout with no title view is
     * left as it is.
     */
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
