/*
 * A RecyclerView that clears its adapter when it leaves the window. The three constructors pass
 * their arguments straight to RecyclerView, so it can be built in code or inflated from XML with
 * or without a default style.
 */
package com.dalredor.mp3akustikindonesia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After the base detach runs, the adapter is swapped for null with true, so current child
        // views are removed and recycled and the view no longer refers to its adapter.
        swapAdapter(null, true);
    }
}
