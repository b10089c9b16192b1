/*
 * Extends GridLayoutManager so that, when the theme turns on auto-fit columns, the span count is
 * recomputed from the RecyclerView's width to keep each column near a reference width. The count
 * given through setSpanCount is kept as the base for every recalculation, while the recomputed
 * value goes straight to the superclass. Recalculation runs on attach; if the view has no width
 * yet, a one-shot global layout listener runs it after layout.
 */
package com.ixlerel.dev500880.app788845;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Base span count recorded by setSpanCount. calculateSpanCount always starts from this value.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive. While it is empty,
     * calculateSpanCount returns the base unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int spansFromXml) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spansFromXml;
        }

        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spansFromXml;
        }

        final Context context = recyclerView.getContext();

        if (!ThemeUtils.isAutoFitColumns(context)) {
            return spansFromXml;
        }

        final int rvWidth = recyclerView.getWidth();
        // Reference column width: the theme grid width divided by the base count, so the base must
        // be at least 1. Example: a grid width of 600 and a base of 2 give 300. For a 1000-pixel
        // view, 2 spans differ by 200, 3 by 33 and 4 by 50. Since 50 exceeds 33, the loop stops
        // and returns 3.
        final int gridItemWidth = ThemeUtils.getGridWidth(context) / spansFromXml;
        int newSpanCount = spansFromXml;
        int colWidthDiffAbsMin = Integer.MAX_VALUE;
        int colWidthDiffAbsBefore = Integer.MAX_VALUE;

        // Pick the span count whose column width comes closest to the reference column width,
        // stopping once the difference starts growing again
        for (int i = 0; i < 9; ++i) {
            // At most nine candidates are tried, from the base up to the base plus 8.
            int candidateSpanCount = spansFromXml + i;
            int colWidthDiffAbs = Math.abs(rvWidth / candidateSpanCount - gridItemWidth);

            if (colWidthDiffAbs < colWidthDiffAbsMin) {
                newSpanCount = candidateSpanCount;
                colWidthDiffAbsMin = colWidthDiffAbs;
            } else if (colWidthDiffAbs > colWidthDiffAbsBefore) {
                break;
            }
            colWidthDiffAbsBefore = colWidthDiffAbs;
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The configured span count is the base; a recalculated count does not replace it, so
        // each recalculation starts from the same base.
        super.setSpanCount(calculateSpanCount(spanCount));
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
        public final void onGlobalLayout() {
            RecyclerView view = recyclerView;
            // Ensure we remove the correct listener, based on SDK level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // This calls the superclass directly, as onAttachedToWindow does. By this point the
            // view has been laid out, so its width can now be used.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
