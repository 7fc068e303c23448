/*
 * TextView that always reports itself as focused, so TextView behaviour that needs focus, such as
 * a marquee, keeps running. Focus-loss events from the window and from focus changes are dropped,
 * so the superclass only ever sees focus being gained.
 */
package com.mivorio.dev137436.app216467;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	 public ScrollingTextView(final Context context) {
	        super(context);
	    }    

	    public ScrollingTextView(final Context context, final AttributeSet attrs) {
	        super(context, attrs);
	    }

	    public ScrollingTextView(final Context context, final AttributeSet attrs,
	            final int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    @Override
	    public boolean isFocused() {
	        return true;
	    }

	    /**
	     * A loss of window focus is dropped, so the superclass never stops what it runs only while
	     * focused.
	     */
	    @Override
	    public void onWindowFocusChanged(final boolean focused) {
	        if (focused) {
	            super.onWindowFocusChanged(focused);
	        }
	    }
	    
	    @Override
	    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	        if (focused) {
	            super.onFocusChanged(focused, direction, previouslyFocusedRect);
	        }
	    }
}
