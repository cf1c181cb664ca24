package com.bradavik.ads;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid that chooses its span count from the RecyclerView width, so each column comes close to the
 * recommended width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * One-shot listener: it removes itself before recomputing, so each registration triggers at
     * most one update. The pre-16 method name is needed on those API levels.
     */
    protected final class SpanRefresher implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public final void onGlobalLayout() {
            final View content = view;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The grid's span only: spanCount stays the caller's desired count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

        private RecyclerView view;

        public SpanRefresher(RecyclerView _view) {
            view = _view;
        }
    }

    /**
     * Constructor
     *
     */
    public ColumnGridLayoutManager(final Context con, final int _spanCount)
    {
        super(con, _spanCount);
    }

    /**
     * Save span count so that it can be recalculated later.
     * @param _spanCount desired span count by user.
     */
    @Override
    public void setSpanCount(final int _spanCount)
    {
        super.setSpanCount(_spanCount);
        spanCount = _spanCount;
    }

    /**
     * Remember the attached view and recalculate the span count.
     * @param recycler attached to this window.
     */
    @Override
    public void onAttachedToWindow(final RecyclerView recycler)
    {
        super.onAttachedToWindow(recycler);
        // Held weakly so the layout manager does not keep a detached view alive.
        recyclerRef = new WeakReference<>(recycler);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler _recycler)
    {
        super.onDetachedFromWindow(recyclerView, _recycler);
        // With no view, computeSpanCount returns its argument unchanged.
        recyclerRef = new WeakReference<>(null);
    }

    /**
     * Recalculate desired span count based on desired columns.
     * @param desiredColumnSpanCount desired span count
     * @return intended span count based on desired column span count.
     */
    protected final int computeSpanCount(final int desiredColumnSpanCount)
    {
        final RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return desiredColumnSpanCount;
        }

        // Width is 0 before the first layout pass. The span is recomputed once layout finishes,
        // and the requested count is used meanwhile.
        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanRefresher(recycler));
            return desiredColumnSpanCount;
        }

        final Context viewContext = recycler.getContext();
        if (ScreenUtils.useColumnLayout(viewContext)) {
            // calculate how many columns of recommended widths we can span.
            final int windowContentWidth = recycler.getWidth();
            final int windowContentRecommendedWidth = ScreenUtils.getRecommendedWidth(viewContext);
            // desiredColumnSpanCount must be positive. Example: recommended 900, desired 3, so
            // each column is 300.
            final int recommendedColumnWidth = windowContentRecommendedWidth / desiredColumnSpanCount;
            int spanFit = desiredColumnSpanCount;
            int delta = Integer.MAX_VALUE;
            int deltaBest = delta;
            // Width 1200: span 3 gives 400 (delta 100), span 4 gives 300 (delta 0), span 5 gives
            // 240 (delta 60), which stops the loop, so the result is 4. At most 9 spans are tried,
            // never fewer than requested. Equal deltas keep the smaller span.
            for (int spanNew = desiredColumnSpanCount, spanMax = desiredColumnSpanCount + 9; spanNew < spanMax; ++spanNew) {
                int columnWidth = windowContentWidth / spanNew;
                delta = Math.abs(columnWidth - recommendedColumnWidth);
                if (delta < deltaBest) {
                    spanFit = spanNew;
                    deltaBest = delta;
                }
                else if (delta > deltaBest) {
                    // if delta is worse than previous than get out of here
                    break;
                }
            }
            return spanFit;

        }

        return desiredColumnSpanCount;
    }

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;
}
