/*
 * Holds the attached RecyclerView through a weak reference and recomputes the span count when the
 * view is attached. When the view has no width yet, the computation is deferred to a one-shot
 * global-layout listener. After detaching, the reference is cleared and every calculation falls
 * back to the count it was given.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that, on tablets, picks the span count from the RecyclerView width.
 * columnCount follows every span count a caller sets; the counts picked from the width leave it be.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager does not keep a detached RecyclerView alive; it starts
     * empty, so calculations made before attaching return the given count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int columnCount;

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView rv) {
            this.recyclerView = rv;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            final View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so it runs once per registration; if the width
                // is still 0, calculateSpanCount registers a new listener.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * defaultCount must be positive, since screenWidth is divided by it on tablets.
     */
    protected final int calculateSpanCount(int defaultCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultCount;
        }
        if (recyclerView.getWidth() == 0) { // View dimensions aren't known yet; try again later.
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return defaultCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isTablet(context)) {
            // Up to nine counts are tried, from defaultCount to defaultCount + 8.
            int maxDiffIndex = 9;
            int viewWidth = recyclerView.getWidth();
            int screenWidth = DisplayUtils.getScreenWidth(context);
            int idealColumnWidth = screenWidth / defaultCount;
            int prevDiff = Integer.MAX_VALUE;

            int bestIndex = 0;
            int bestDiff = Integer.MAX_VALUE;

            // Example: screen 1200, defaultCount 3, so the ideal is 400. A view of 1000 gives 333
            // (diff 67) at 3 columns and 250 (diff 150) at 4; the larger diff stops the loop and 3
            // is kept.
            for (int i = 0; i < maxDiffIndex; i++) {
                int indexedCount = defaultCount + i;
                int resultingViewWidth = viewWidth / indexedCount;
                int columnWidthDiff = Math.abs(resultingViewWidth - idealColumnWidth);
                if (columnWidthDiff < bestDiff) {
                    bestIndex = i;
                    bestDiff = columnWidthDiff;
                } else if (columnWidthDiff > prevDiff) {
                    break;
                }
                prevDiff = columnWidthDiff;
            }
            return defaultCount + bestIndex;
        }
        // Maintain current setting for smaller screen sizes; always use defaultCount unless changed programmatically
        recyclerView.getWidth();
        return defaultCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The super call leaves columnCount unchanged, so attaching again starts from the same
        // count.
        super.setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes later calculations return the given count until the view is
        // attached again.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount in step, so later recalculations start from the last span count a
        // caller set.
        this.columnCount = spanCount;
    }
}
