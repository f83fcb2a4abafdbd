/*
 * A RecyclerView that, whenever it leaves a window, swaps its adapter for null and asks for the
 * existing views to be removed and recycled.
 */
package com.valsavel.umamkhoir;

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

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the superclass detach, so the old adapter is released for as long as the view
		// is detached.
		swapAdapter(null, true);
	}
}
