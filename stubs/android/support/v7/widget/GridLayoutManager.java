/*
 * Stand-in for the support library's GridLayoutManager (not served by any registry here): it
 * holds the span count that RecyclerView lays its item views out by.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Counts below 1 accepted; library throws.
        if (spanCount != this.spanCount) {
            this.spanCount = spanCount;
            requestLayout();
        }
    }

    public int getSpanCount() {
        return spanCount;
    }
}
