/*
 * A RecyclerView that takes its adapter away whenever it is detached from a window, so a detached
 * list no longer holds the adapter or its item views.
 */
package com.mivorio.dev137436.app216467;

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

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true recycles the item views already shown by the old adapter.
		swapAdapter(null, true);
	}
}
