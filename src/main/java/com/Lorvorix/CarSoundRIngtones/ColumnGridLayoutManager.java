package com.Lorvorix.CarSoundRIngtones;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A custom {@link android.support.v7.widget.GridLayoutManager} that automatically
 * adjusts the number of columns based on the current width of its {@link android.support.v7.widget.RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /** Set in {@link #setSpanCount(int)} to keep track of the current span count. */
    protected int spanCount;

    /** The span count given at construction, from which each calculation starts. */
    protected final int initialSpanCount;
    
    /** The {@link android.support.v7.widget.RecyclerView} this layout manager is attached to. */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * @see GridLayoutManager#GridLayoutManager(Context, int)
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.initialSpanCount = spanCount;
    }

    /**
     * @see GridLayoutManager#setSpanCount(int)
     */
    @Override
    public void setSpanCount(int spanCount)
    {
    	super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * @see GridLayoutManager#onAttachedToWindow(RecyclerView)
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
    	super.onAttachedToWindow(recyclerView);
    	recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
    	// The span count given at construction is the suggestion, and calculateSpanCount never
    	// returns fewer columns than suggested.
    	setSpanCount(calculateSpanCount(initialSpanCount));
    }

    /**
     * @see GridLayoutManager#onDetachedFromWindow(RecyclerView, RecyclerView.Recycler)
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    /**
     * Calculates the number of columns that should be shown based on the width.
     */
    protected final int calculateSpanCount(int suggestedSpanCount)
    {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
        	return suggestedSpanCount;
        // Width is 0 before the first layout. A one-shot listener repeats the calculation once the
        // view has been measured.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver(); 
            vto.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return suggestedSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
        	final int currentWidth = recyclerView.getWidth();
        	// suggestedSpanCount must be above 0 here. Example: screen 1200 gives minWidth 400. A
        	// 1800-wide view gives deltas of 200, 50, 40, then 100, so the loop stops there and
        	// picks 5 columns.
        	final int minWidth = DisplayUtils.getScreenWidth(context) / suggestedSpanCount;
        	// Try up to nine column counts, starting with the suggested one, and keep the one
        	// whose column width is closest to minWidth.
        	int bestSpanCount = suggestedSpanCount;
        	int bestDelta = Integer.MAX_VALUE;
        	int lastDelta = Integer.MAX_VALUE;
        	// At most nine candidates are tried, from suggestedSpanCount to suggestedSpanCount +
        	// 8.
        	for (int columnCount = suggestedSpanCount; columnCount < suggestedSpanCount + 9; columnCount++) {
        		final int proposedWidth = currentWidth / columnCount;
        		final int delta = Math.abs(proposedWidth - minWidth);
	    		if (delta < bestDelta) {
	    			bestDelta = delta;
	    			bestSpanCount = columnCount;
	    		}
	    		else if (delta > lastDelta) {
	    			// The delta is no longer improving.
	    			break;
	    		}
	    		lastDelta = delta;
        	}
        	return bestSpanCount;
        }
        return suggestedSpanCount;
    }
    
    /**
     * Refreshes the span count when a global layout change is detected.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
    	/**
    	 * Runs once per registration and removes itself on the first layout pass.
    	 */
    	private RecyclerView recyclerView;
    	
    	/**
    	 * @param recyclerView All global layout changes will cause the span count to be recalculated.
    	 */
    	public SpanCountUpdater(RecyclerView recyclerView){
    		this.recyclerView = recyclerView;
    	}
    	
        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
    	@Override
		public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            	// removeGlobalOnLayoutListener is the name used before API 16.
            	view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
            	view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
			final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
    	    // Starts from the span count given at construction. The RecyclerView's layout manager
    	    // must be a GridLayoutManager or this cast throws.
    	    layoutManager.setSpanCount(calculateSpanCount(initialSpanCount));
		}
    	
    }

}
