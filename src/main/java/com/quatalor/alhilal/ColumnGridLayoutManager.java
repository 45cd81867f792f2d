package com.quatalor.alhilal;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its span count to the width of its
 * RecyclerView, so that the column width comes close to the screen width
 * divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The reference is weak so the manager does not keep a detached RecyclerView alive. It is
     * empty until attached and again after detach, and then computeSpanCount returns the minimum.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Mirrors the last count passed to setSpanCount and is the starting point of each
     * recomputation. The computed counts go to super.setSpanCount, so it keeps the requested count.
     */
    protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Return a span count, starting at minimumSpanCount, whose column width
	 * comes closest to the screen width divided by minimumSpanCount.
	 * @param minimumSpanCount the minimum number of columns in the returned span count
	 * @return the span count
	 */
    protected final int computeSpanCount(int minimumSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return minimumSpanCount;
		}

		// Not laid out yet: recompute once the width is known
		if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return minimumSpanCount;
        }

		Context context = recyclerView.getContext();
		// Off phones, the minimum count is used unchanged.
		if (! ScreenUtils.isPhone(context)) {
            return minimumSpanCount;
        }

        // The loop keeps the count whose column width, recyclerViewWidth / spanCount, is closest
        // to columnWidth. Example: a screen 1080 wide with a minimum of 2 gives columnWidth 540. A
        // view 2160 wide then gives differences 540, 180, 0 and 108 for counts 2 to 5, stops at 5
        // and returns 4.
        int recyclerViewWidth = recyclerView.getWidth();
        final int screenWidth = ScreenUtils.getScreenWidth(context);
        final int columnWidth = 
				screenWidth / minimumSpanCount;
        int difference = Integer.MAX_VALUE;
        int previousDifference = Integer.MAX_VALUE;
        int bestSpanCount = minimumSpanCount;

        // Try up to nine span counts from minimumSpanCount upwards, stopping once the difference grows
		for (int i = 0; i < 9; i++) {
			int spanCount = minimumSpanCount + i;
	        int currentDifference = Math.abs(
	        		recyclerViewWidth / spanCount - columnWidth);
	        if (currentDifference < difference) {
	        	difference = currentDifference;
	        	bestSpanCount = spanCount;
	        }
	        else if (currentDifference > previousDifference) {
        		break;
	        }
	        previousDifference = currentDifference;
		}
        return bestSpanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
		@Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. Removing the listener first
            // makes it run once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
    	super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

	@Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
