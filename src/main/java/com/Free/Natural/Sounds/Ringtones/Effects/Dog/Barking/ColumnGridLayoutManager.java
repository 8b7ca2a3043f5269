/*
 * A GridLayoutManager that picks its column count from the RecyclerView's width, keeping each
 * column near a reference width split into the initial span count. The count is computed when the
 * manager is attached to a window; if the view has no width yet, a one-shot global layout listener
 * recomputes it after layout. The view is held weakly and dropped on detach.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Copy of the last count passed to setSpanCount.
     */
    protected int spanCount;
    // The count passed in, which every recomputation starts from.
    private final int initialSpanCount;
    /**
     * Weak, so the manager does not keep the view alive; empty while detached, and
     * computeSpanCount then returns the initial count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.initialSpanCount = spanCount;
    }

    /**
     * Tries counts from the initial one up to initial plus 8, keeps the one whose column width is
     * nearest the desired width, and stops once the gap starts growing. Example: width 1080,
     * reference width 720, initial 2 gives a desired width of 360; 2 columns give 540 (gap 180), 3
     * give 360 (gap 0), 4 give 270 (gap 90, larger), so 3 is returned.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }

        // Width is 0 before the first layout; the initial count is used until the listener
        // recomputes. Each call at zero width adds another listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return initialSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (!DisplayUtils.useAdaptiveColumns(context)) {
            return initialSpanCount;
        }

        final int recyclerViewWidth = recyclerView.getWidth();
        final int desiredColumnWidth = DisplayUtils.getReferenceWidth(context) / initialSpanCount;

        // Finding an optimal (spanCount, spanWidth) combination
        final int deltaFromIdealCase = 9;
        int bestSpanCount = initialSpanCount;
        int bestGap = Integer.MAX_VALUE;
        int prevGap = Integer.MAX_VALUE;
        for (int i = 0; i < deltaFromIdealCase; i++) {
            int spanCount = initialSpanCount + i;
            int spanWidth = (recyclerViewWidth / spanCount);
            int gap = Math.abs(spanWidth - desiredColumnWidth);
            if (gap < bestGap) {
                bestSpanCount = spanCount;
                bestGap = gap;
            } else if (gap > prevGap) {
                return bestSpanCount;
            }
            prevGap = gap;
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Removes itself before recomputing so it runs only once; the older removal method is
            // the one available before Jelly Bean. The cast expects the view's layout manager to
            // be a GridLayoutManager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
