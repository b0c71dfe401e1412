/*
 * A grid layout manager that, on large screens, picks a column count for the RecyclerView's actual
 * width so columns come out close to the screen width divided by the requested count. setSpanCount
 * records that requested base count, and the computed count is passed only to the superclass. The
 * count is recomputed when the view is attached. If the view has no width yet, a one-shot global
 * layout listener applies the count after the first layout.
 */
package com.quaritec.djbulanbintang.adasayangtiktok;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * One-shot listener that removes itself before applying the count, so it runs after a single
     * layout pass only.
     */
    protected final class ColumnSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        @Override
        public final void onGlobalLayout() {

            // Before Jelly Bean, only the older, differently named removal method exists.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount) );
        }

    };

    /**
     * The last value passed to setSpanCount, used as the base for recomputing. The computed count
     * goes to the superclass only, so it never replaces this base.
     */
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it holds null while
     * detached.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);



    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: base 2 and a screen width of 800 give a target of 400. For a width of 1280, two
     * columns give 640 (diff 240), three give 426 (diff 26) and four give 320 (diff 80). The diff
     * has started to grow, so the result is 3. baseSpanCount must be at least 1 for the divisions
     * below.
     */
    protected final int computeSpanCount(int baseSpanCount){
        RecyclerView recycler = recyclerRef.get();

        if(recycler==null){
            return baseSpanCount;
        }


        // A zero width means no layout has happened yet, so the base count is used until the
        // listener recomputes.
        if(recycler.getWidth()==0){

            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnSpanUpdater(recycler));
            return baseSpanCount;

        }

        Context context = recycler.getContext();

        if(!DisplayUtils.isLargeScreen(context)){
            return baseSpanCount ;
        }


        int recyclerWidth = recycler.getWidth();


        int screenWidth = DisplayUtils.getScreenWidth(context);

        int columnWidth = screenWidth / baseSpanCount;


        int bestColumSpan = baseSpanCount;
        int bestColumnWidthDiff = Integer.MAX_VALUE;
        int lastColumnWidthDiff = Integer.MAX_VALUE;

        // try up to 9 span counts, stopping once the column width moves away from the target
        int sampleStep = 1;
        for (int i = 0; i < 9; i+=sampleStep) {


            int newSpanCount = baseSpanCount + i;
            int newColumnWidth = recyclerWidth / newSpanCount;
            int newColumnWidthDiff = Math.abs(newColumnWidth - columnWidth);

            // Only a strictly smaller difference wins, so on a tie the smaller column count is
            // kept.
            if (newColumnWidthDiff < bestColumnWidthDiff) {

                bestColumnWidthDiff = newColumnWidthDiff;
                bestColumSpan = newSpanCount;


            }else if(newColumnWidthDiff > lastColumnWidthDiff){

                // The difference started rising, and it keeps rising as more columns are added, so
                // further counts cannot get closer.
                return bestColumSpan;
            }

            lastColumnWidthDiff = newColumnWidthDiff;

        }


        return bestColumSpan;

    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<RecyclerView>(view);
        // Recomputed from the stored base each time, so repeated attaches do not compound earlier
        // adjustments.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<RecyclerView>(null);

    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // Stores the requested count as the base for later recomputation; the superclass gets this
        // base until computeSpanCount adjusts it.
        this.spanCount = spanCount;
    }
}
