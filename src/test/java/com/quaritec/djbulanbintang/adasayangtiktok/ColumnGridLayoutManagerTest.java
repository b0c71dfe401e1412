/*
 * Tests how ColumnGridLayoutManager resets its span count once its RecyclerView is laid out at a
 * known width. The helper sets the recycler 900 px wide in a real activity, checks that the base
 * count holds before attachment, and idles the main looper so layout runs. Each test sets screen
 * qualifiers at mdpi, where 1 dp is 1 px, to compare a large screen with a normal one.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** Lays out a recycler 900 px wide in an activity and returns its span count after layout. */
    private static int spanCountAfterLayout(ColumnGridLayoutManager manager) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(manager);
        // Not attached yet, so no width: the base count stands.
        assertEquals(3, manager.getSpanCount());
        FrameLayout frame = new FrameLayout(activity);
        // A fixed 900 px width keeps the column arithmetic exact whatever the screen size.
        frame.addView(recycler, new FrameLayout.LayoutParams(900, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        // Idling runs the pending attach and layout passes, during which the manager picks its
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp-large-mdpi")
    public void largeScreenPicksTheColumnWidthClosestToTheBaseScreenColumn() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
        // Screen 600 px / 3 = 200 px; 900 px: 3 give 300, 4 give 225, 5 give 180, 6 give 150.
        assertEquals(5, spanCountAfterLayout(manager));
        // Attached again, the count is worked out from the base 3 again, not from 5.
        RecyclerView recycler = manager.recyclerRef.get();
        ViewGroup frame = (ViewGroup) recycler.getParent();
        frame.removeView(recycler);
        frame.addView(recycler, new FrameLayout.LayoutParams(900, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-normal-mdpi")
    public void normalScreenKeepsTheBaseCount() {
        // On the normal 320 dp screen the count stays 3, although 900 px would hold more columns.
        assertEquals(3, spanCountAfterLayout(new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3)));
    }
}
