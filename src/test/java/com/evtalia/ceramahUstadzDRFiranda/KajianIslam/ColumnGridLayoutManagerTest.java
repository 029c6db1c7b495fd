/*
 * Checks how ColumnGridLayoutManager picks its span count under different Robolectric screen
 * qualifiers. A RecyclerView 1500 px wide is laid out in a plain Activity, and the count is read
 * after the main looper idles. The xlarge configuration expects the count to move off the default
 * of 4 and keep its new value after the view is detached and attached again. The normal-size
 * configuration expects the default to stay.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Kept between the helpers, so the reattach acts on the list that was just laid out.
     */
    private RecyclerView recyclerView;

    /** Lays out a 1500 px wide list in a window and returns the span count the manager settles on. */
    private int spanCountOfWideList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        // 4 is the default span count.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // 1500 by 400 px; at mdpi a pixel equals a dp.
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1500, 400));
        activity.setContentView(frame);
        // Idling runs the layout pass in which the manager sets its count.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    /** Detaches the list and attaches it again, as on a rotation, and returns the span count then. */
    private int spanCountAfterReattaching() {
        FrameLayout frame = (FrameLayout) recyclerView.getParent();
        frame.removeView(recyclerView);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(1500, 400));
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    /**
     * Differs from the phone test only in the size qualifier, so xlarge alone is what changes the
     * count.
     */
    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void tabletPicksSpanCountFromTheListWidth() {
        // The class comment's example: screen 1200, default 4, view 1500 gives 5 columns.
        assertEquals(5, spanCountOfWideList());
        assertEquals("laid out again, the count stays", 5, spanCountAfterReattaching());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void phoneKeepsTheDefault() {
        // At normal size the same 1500 px list keeps the default of 4.
        assertEquals(4, spanCountOfWideList());
    }
}
