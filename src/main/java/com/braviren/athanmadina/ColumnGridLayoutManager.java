/*
 * Adjusts the grid's column count to the width of the attached RecyclerView, starting from the
 * count the caller asked for. On attach it keeps a weak reference to the view and computes a count
 * at once; if the view has no width yet, a one-shot global layout listener recomputes once layout
 * has run. When the screen setting allows it, the computation tries nearby larger counts and keeps
 * the one whose column width is closest to the screen width divided by the asked count. Detaching
 * drops the reference, so any later computation returns the asked count unchanged.
 */
package com.braviren.athanmadina;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

@SuppressWarnings({"unused", "WeakerAccess"})
public class ColumnGridLayoutManager extends GridLayoutManager {

    // Empty until onAttachedToWindow, so computeSpanCount returns the asked count before attach
    // and after detach.
    protected WeakReference<RecyclerView> recyclerRef= new WeakReference<>(null);
    // The asked column count: a caller's setSpanCount keeps this field in step, while a computed
    // count goes to the super class alone, so each computation starts from the asked count.
    protected int spanCount;

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView view) {
            recyclerView = view;
        }

        /**
         * The listener removes itself before doing anything else, so each registration runs only
         * once; removeOnGlobalLayoutListener only exists from API 16 (Jelly Bean), hence the
         * deprecated name below that.
         */
        @Override
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            // If the width is still zero at this point, computeSpanCount registers a fresh
            // listener and the retry happens on the next layout pass.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    // Example: screen width 1080 and 3 asked columns give a target of 360; with a view width of
    // 1440, span 3 gives 480 (distance 120), span 4 gives 360 (distance 0, best), and span 5 gives
    // 288 (distance 72, larger than the previous 0), so the loop stops and returns 4.
    protected final int computeSpanCount(int columns) {
        RecyclerView recycler= recyclerRef.get();

        if (recycler == null)
            return columns;
        else if (recycler.getWidth() == 0) {
            ViewTreeObserver observer= recycler.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanUpdateListener(recycler));
            return columns;
        } else {
            Context context= recycler.getContext();

            if (DisplayUtils.shouldAdjustColumns(context)) {

                // try growing span counts until the column width moves away from the target width
                final int MAX_ATTEMPTS= 9;
                int result= columns;
                int width= recycler.getWidth();
                // The asked count must be positive: a count of zero makes this division throw
                // ArithmeticException.
                int targetColumnWidth= DisplayUtils.getScreenWidth(context) / columns;
                int bestDistance= Integer.MAX_VALUE;
                int previousDistance= Integer.MAX_VALUE;
                int bestSpanCount= columns;
                boolean foundUpperLimit= false;

                for (int i = 0; i < MAX_ATTEMPTS; i++) {
                    int spanCount= columns + i;
                    int gridColumnWidth= width / spanCount;
                    int distance= Math.abs(gridColumnWidth - targetColumnWidth);
                    if (distance < bestDistance) {
                        bestDistance= distance;
                        bestSpanCount= spanCount;
                    } else if (distance > previousDistance) {
                        result = bestSpanCount;
                        foundUpperLimit= true;
                        break;
                    }
                    previousDistance= distance;
                }

                // When the distance never rises, all nine counts from the asked count up to eight
                // more have been tried, and the closest one wins.
                if (!foundUpperLimit) {
                    result= bestSpanCount;
                }

                return result;
            } else
                return columns;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef= new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef= new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount= spanCount;
    }
}
