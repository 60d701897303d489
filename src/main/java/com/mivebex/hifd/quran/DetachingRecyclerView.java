/*
 * A RecyclerView that, when removed from its window, also swaps its adapter out for none.
 */
package com.mivebex.hifd.quran;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The parent's detach runs first; passing true to swapAdapter removes and recycles the current
     * child views instead of keeping them.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drop the adapter so its views can be released once detached
        swapAdapter(null, true);
    }

}
