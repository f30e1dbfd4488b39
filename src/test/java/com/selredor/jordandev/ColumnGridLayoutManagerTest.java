/*
 * Checks ColumnGridLayoutManager's span count on a RecyclerView in a real activity window. The
 * count stays at the given value until the main looper runs layout. On a tablet it then widens,
 * and on a phone it stays put. Reattaching the view recomputes the count from the given value, so
 * it never widens twice.
 */
package com.selredor.jordandev;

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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** A grid of three columns attached to a window, not yet laid out. */
    private static ColumnGridLayoutManager attach(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        // Runs pending main-thread work so the activity's window is set up before the list is
        // added.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        // The list is 2000 pixels wide; the count changes only once the main looper runs the
        // layout.
        frame.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void aTabletWidensTheCountOnceLaidOut() {
        // A smallest width of 800dp makes this a tablet under ScreenUtils' 600dp rule.
        ColumnGridLayoutManager manager = attach(2000);
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, manager.getSpanCount());
        // Attached again, it widens from the given count, not the widened one
        RecyclerView view = manager.recyclerViewRef.get();
        ViewGroup frame = (ViewGroup) view.getParent();
        frame.removeView(view);
        frame.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // Still 5 after reattaching, not widened again from 5.
        assertEquals(5, manager.getSpanCount());
    }

    @Test
    public void aPhoneKeepsTheCount() {
        // Robolectric's default configuration is narrower than 600dp, so the count stays at 3
        // after layout.
        ColumnGridLayoutManager manager = attach(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
    }
}
