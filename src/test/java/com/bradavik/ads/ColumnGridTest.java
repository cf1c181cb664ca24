/*
 * Checks that ColumnGridLayoutManager fits its span count to the laid-out width only on wide
 * screens. A helper attaches a 1200 px RecyclerView, runs the main looper so layout happens, and
 * returns the count. Each test picks device qualifiers that put the screen above or below that
 * width class.
 */
package com.bradavik.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridTest {
    /**
     * Puts a 1200 px wide grid asking for 3 columns on a screen. Before the first layout it has
     * no width, so it keeps 3 until that layout is done; returns the count after it, and checks
     * that the grid attached again at that width keeps it.
     */
    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(grid);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1200, 600));
        assertEquals(3, grid.getSpanCount());
        // Robolectric's main looper is paused, so the layout pass runs only when it is idled;
        // until then the width is 0, which the assertion above relies on.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, recycler.getWidth());
        int count = grid.getSpanCount();
        // Attaching again at the same width and laying out once more must not fit the already
        // fitted count a second time: 4 must stay 4.
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1200, 600));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, grid.getSpanCount());
        return count;
    }

    /** A w600dp+ screen lays out in columns; at hdpi the recommended 600dp is 900 px. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-hdpi")
    public void wideScreenFitsColumnsToRecommendedWidth() {
        // 900 / 3 = 300 px per column; 1200 px hold 4 of them.
        assertEquals(4, spanCountAfterLayout());
    }

    /**
     * At w400dp the screen is below the w600dp class, so the requested 3 comes back unchanged.
     */
    @Test
    @Config(qualifiers = "w400dp-h800dp-hdpi")
    public void narrowScreenKeepsDesiredCount() {
        // With columns on, 1200 px would hold 4 columns here as well.
        assertEquals(3, spanCountAfterLayout());
    }
}
