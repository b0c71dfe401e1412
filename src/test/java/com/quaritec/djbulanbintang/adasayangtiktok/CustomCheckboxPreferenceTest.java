/*
 * Checks that CustomCheckboxPreference, when bound, lifts the single-line limit on its title view,
 * and that binding a row with no title view does not throw. bind calls onBindViewHolder directly
 * through a test view holder, so no preference screen is needed.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void bind(LinearLayout row) {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download every track of the playlist to the audio cache when on Wi-Fi");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
    }

    @Test
    public void longTitleWrapsOntoSeveralLines() {
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        // The preference finds its title by this id.
        title.setId(android.R.id.title);
        // Single-line mode caps the view at one line, so the final assert shows that binding
        // raised the cap to Integer.MAX_VALUE, meaning no limit.
        title.setSingleLine(true);
        row.addView(title);
        bind(row);
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void bindsWithoutATitleView() {
        // No assertion: the test passes if binding does not throw when the title lookup finds
        // nothing.
        bind(new LinearLayout(context));
    }
}
