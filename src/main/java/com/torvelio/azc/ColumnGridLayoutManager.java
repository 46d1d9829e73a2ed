package com.torvelio.azc;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/*
Grid layout manager that, on tablets, picks the span count whose column
width comes closest to a reference column width for the attached recyclerview.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    // span count last passed to setSpanCount
    protected int spanCount;

    // span count the manager was made with: every recomputation starts from it
    protected final int initialSpanCount;

    //weak reference to the recyclerview
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);


    //our constructor
    public ColumnGridLayoutManager(Context context, int spanCount) {
        // GridLayoutManager's constructor applies the count through setSpanCount, which is
        // overridden here, so the field is filled as well.
        super(context, spanCount);
        this.initialSpanCount = spanCount;
    }


    //computes the span count for the current width of the recyclerview
    protected final int computeSpanCount(int initialSpanCount) {

        // initialSpanCount must be positive because it divides the reference width. With no view
        // attached, the input is returned unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return initialSpanCount;

        int spanCount = initialSpanCount;

        //maybe this view isn't ready to be drawn yet, and has no values. Use a GlobalLayoutListener
        if (recyclerView.getWidth() == 0) {
            // Before the first layout the width is 0, so this listener recomputes once a width
            // exists.
            SpanUpdateListener onGlobalLayoutListener = new SpanUpdateListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

            //list still has no width to it
            return initialSpanCount;
        }

        Context context = recyclerView.getContext();
        boolean isTablet = ThemeUtils.isTablet(context);


        if (isTablet) {
            //iterate the width through a range of this many resolutions/layouts/comparisons
            int passes = 9;
            int width = recyclerView.getWidth();
            // Target column width: a reference of 1200 px with 3 spans gives 400. For an 1800 px
            // view the loop tries 3→600 (off by 200), 4→450 (50), 5→360 (40) and 6→300 (100), then
            // returns 5 once the gap grows.
            int lengthTarget = ThemeUtils.getReferenceWidth(context) / initialSpanCount;
            int closestDifference = Integer.MAX_VALUE;
            int finalSpanCount = initialSpanCount;
            int lastDifference = Integer.MAX_VALUE;

            // Tries at most nine counts, from initialSpanCount to initialSpanCount + 8. A tie
            // keeps the smaller count.
            for (int i = 0; i < passes; i++) {
                int iterationSpanCount = initialSpanCount + i;
                int length = width / iterationSpanCount;

                int difference = Math.abs(length - lengthTarget);

                if (difference < closestDifference) {
                    closestDifference = difference;
                    finalSpanCount = iterationSpanCount;

                    //check the difference on the next loop

                } else if ( difference > lastDifference ){
                    //we're not fruitful anymore, stop comparing
                    return finalSpanCount;
                }
                lastDifference = difference;

            }
            spanCount = finalSpanCount;

        } else {

            // leave as usual

        }


        return spanCount;

    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Recomputed on each attach, since the view's width may have changed.
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Once the reference is dropped, computeSpanCount returns its input until the next attach.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Mirrors the superclass count.
        this.spanCount = spanCount;

    }

    /*
    *********GLOBAL LAYOUT LISTENER *********
    Waits for the recyclerview's layout, then updates its span count.
    */

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;



        public SpanUpdateListener(RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }

        /** updates the span count*/
        @Override
        public final void onGlobalLayout() {

            // removeOnGlobalLayoutListener is only available from api 16
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation

                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // Removed before the span count is set, since setSpanCount requests a layout that
                // would fire this listener again.
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Assumes the view still uses a GridLayoutManager; otherwise the cast fails.
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(initialSpanCount));
        }
    }
}
