/*
 * Checks under Robolectric that binding a CustomCheckboxPreference to a hand-built row lifts the
 * single-line cap its title view starts with, so a long title can wrap.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void titleWrapsAfterBinding() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // The view starts capped at one line, so the final assertion can pass only if
        // onBindViewHolder changes that cap.
        title.setSingleLine(true);
        row.addView(title);
        // The support library builds holders itself; its constructor is package-private.
        Constructor<PreferenceViewHolder> constructor = PreferenceViewHolder.class.getDeclaredConstructor(View.class);
        // Without this, newInstance below throws IllegalAccessException on the package-private
        // constructor.
        constructor.setAccessible(true);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        preference.onBindViewHolder(constructor.newInstance(row));

        // getMaxLines reads back whatever cap binding left; the single-line start gives 1, so any
        // value above 1 means binding lifted it.
        assertTrue(title.getMaxLines() > 1);
    }
}
