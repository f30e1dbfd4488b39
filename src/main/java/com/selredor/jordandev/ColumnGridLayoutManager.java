/*
 * Widens a grid's column count so that, on tablets, each column's width comes as close as it can
 * to the screen width divided by the constructor's count. On attach it stores the RecyclerView
 * weakly and applies a computed count. If the view has no width yet, it registers a one-shot
 * global-layout listener that recomputes the count after layout. The count stays at the
 * constructor's value when no view is attached or the device is not a tablet.
 */
package com.selredor.jordandev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Only refers to a view while attached; detach resets it so later calculations return the base
     * count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    /**
     * The count given to the constructor, which every calculation widens from.
     */
    protected final int origSpanCount;
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        origSpanCount = spanCount;
    }
    /**
     * Tries base to base+8 columns and returns the count whose integer column width is closest to
     * the desired width; on ties the smaller count wins.
     */
    protected final int calculateSpanCount(final int origSpanCount) {
        int calculatedCount = origSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return calculatedCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recalculate once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return calculatedCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.isTablet(context)) {
            int totalWidth = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int desiredColumnWidth = screenWidth / origSpanCount;
            int spanIncrement = 0;
            int spanDelta = Integer.MAX_VALUE;
            int lastSpanDelta = Integer.MAX_VALUE;
            // Pick the span count whose column width comes closest to the desired width
            while (spanIncrement < 9) {
                int spanCount = origSpanCount + spanIncrement;
                int actualColumnWidth = totalWidth / spanCount;
                int columnWidthDelta = Math.abs(actualColumnWidth - desiredColumnWidth);
                // E.g. screen width 1200 and base 2 give a desired width of 600; a 1800-pixel view
                // yields deltas 300, 0 and 150 for 2, 3 and 4 columns, so 3 is returned.
                if (columnWidthDelta < spanDelta) {
                    calculatedCount = spanCount;
                    spanDelta = columnWidthDelta;
                } else if (columnWidthDelta > lastSpanDelta) {
                    break;
                }
                spanIncrement = spanIncrement + 1;
                lastSpanDelta = columnWidthDelta;
            }
        }
        return calculatedCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Must be stored before calculating, because calculateSpanCount reads the view through
        // this reference.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(calculateSpanCount(origSpanCount));
    }
    @Override
    public void onDetachedFromWindow (RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the count last applied.
        this.spanCount = spanCount;
    }
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public ColumnLayoutListener(RecyclerView view) {
            recyclerView = view;
        }
        @Override
        public final void onGlobalLayout() {
            // The older removal method is the only one available before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            int calculatedCount = calculateSpanCount(origSpanCount);
            layoutManager.setSpanCount(calculatedCount);
        }
    }
}
