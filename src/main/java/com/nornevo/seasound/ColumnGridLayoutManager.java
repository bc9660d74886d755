package com.nornevo.seasound;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Use this layout manager to have the column count auto adjust for balance.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /** The requested column count; used as the base when balancing the columns. */
    protected int columnCount;

    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    /**
     * Creates a vertical GridLayoutManager
     *
     * @param context       Current context, will be used to access resources.
     * @param spanCount     The number of columns in the grid
     */
    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    /**
     * Store it for consistency, but this value is given some extra calculations once attached.
     * @param spanCount The requested number of spans.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Spans computed on attach and on layout go to super directly, so the requested count
        // stays the base for each computation.
        columnCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The width is usually 0 at attach time, so the real balancing normally happens in
        // ResizeListener after the first layout.
        super.setSpanCount(computeSpanCount(this.columnCount));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    /**
     * Attempt to return the column count nearest one attempting to balance the columns.
     */
    protected final int computeSpanCount(int baseColCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return baseColCount;
        }

        int rvWidth = rv.getWidth();

        // If 0, the view is not laid out yet; recompute once layout is done.
        if (rvWidth == 0) {
            // Registers a one-shot listener for each zero-width call; it removes itself after the
            // first layout.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new ResizeListener(rv));

            return baseColCount;
        }

        Context context = rv.getContext();
        if (ScreenUtils.shouldBalanceColumns(context)) {
            // find the column (and distance) closest to the ratio
            int baseGridColW = ScreenUtils.getReferenceWidth(context) / baseColCount;

            // Tries base to base + 8 columns and keeps the count whose column width is nearest the
            // reference width. The loop stops once the distance starts rising. Example: reference
            // 1000, base 2 (target 500), width 1600 gives 800, 533 and 400, so the result is 3.
            // The result is never below the base, and baseColCount must be positive.
            int incr = 0, distCalc, colDist = Integer.MAX_VALUE;
            int colCount, colCountCurr = baseColCount, colDistPrev = Integer.MAX_VALUE;
            while (incr < 9) {
                colCount = baseColCount + incr;
                distCalc = Math.abs((rvWidth / colCount) - baseGridColW);
                if (distCalc < colDist) {
                    colCountCurr = colCount;
                    colDist = distCalc;
                } else if (distCalc > colDistPrev) {
                    break;
                }
                colDistPrev = distCalc;
                incr++;
            }

            return colCountCurr;
        }
        return baseColCount;
    }

    protected final class ResizeListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ResizeListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from Jelly Bean onward; older releases use
            // the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

}
