package com.dalredor.mp3akustikindonesia;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager for a RecyclerView which adjusts the specified number of
 * columns so that each column's width is as close as possible to a reference width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;

    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    /*
     * Remember the RecyclerView and recompute the span count once attached.
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference is weak so the layout manager does not keep a detached RecyclerView alive.
        recyclerViewRef =
                new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef =
                new WeakReference<>(null);
    }

    /*
     * Calculate the span count to try and make the columns as close to the default width as possible.
     */
    protected final int computeSpanCount(int columnCount) {
        int spanCount = columnCount;

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            // Recycler view is no longer accessible so stick with the column count originally specified.
        } else if (recyclerView.getWidth() == 0) {

            // We need the rv to lay itself out before we can make spanning calculations.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();

            if (ScreenUtils.canAdjustColumns(context)) {
                int rvWidth = recyclerView.getWidth();
                int defaultWidth = ScreenUtils.getReferenceWidth(context);
                // The reference width is split across the requested columns, e.g. 1200 / 3 = 400
                // px per column.
                defaultWidth = defaultWidth / columnCount;

                // Try up to nine span counts starting at columnCount and stop
                // as soon as the difference to the default width grows again.
                int leastDiff = Integer.MAX_VALUE;
                int prevDiff = Integer.MAX_VALUE;
                int diff;
                int bestSpan = columnCount;

                for (int i = 0; i < 9; i++) {
                    spanCount = columnCount + i;

                    // For example a 1000 px view with a 400 px target tries 3 (333, diff 67), 4
                    // (250, diff 150) and stops, keeping 3.
                    int columnWidth = rvWidth / spanCount;
                    diff = Math.abs(columnWidth - defaultWidth);

                    if (diff < leastDiff) {
                        leastDiff = diff;
                        bestSpan = spanCount;
                    } else if (diff > prevDiff) {
                        // Difference of this column compared to the default
                        // is now worse. No need to compute further.
                        break;
                    }

                    prevDiff = diff;

                }

                spanCount = bestSpan;

            }
        }

        return spanCount;
    }

    /**
     * Global layout listener to manage span calculations which need the
     * RecyclerView to lay out first.
     */
    protected final class GlobalLayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Only needed once, so stop listening.

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().
                        removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().
                        removeOnGlobalLayoutListener(this);
            }

            // Now that the RecyclerView has a width, recompute the span count.

            GridLayoutManager layoutManager =
                    (GridLayoutManager)recyclerView.getLayoutManager();
            // columnCount holds the count asked for, so the search starts from it and not from
            // the last applied span.
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }

}
