/*
 * LinearLayout that draws a drawable across the system-window insets over its children, using the
 * same attribute and drawing steps as ScrimInsetsFrameLayout. The drawable comes from the
 * insetForeground attribute, fitSystemWindows records the insets and schedules a redraw, and draw
 * fills the top, bottom, left and right edge strips after the normal drawing. The drawable's
 * callback points at this view only while it is attached, so its invalidations reach a view that
 * is in a window.
 */
package com.mivorio.dev137436.app216467;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable insetForeground;
    @SuppressWarnings("unused")
    private OnInsetsCallback insetsCallback;
    private Rect insets;
    /**
     * Scratch rectangle shared by the four strips, so no Rect is allocated while drawing.
     */
    private Rect tempRect = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // This reads the ScrimInsetsFrameLayout styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) {
            return;
        }
        insetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // No own drawing until fitSystemWindows supplies insets and finds a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetForeground != null) {
            int sc = canvas.save();
            // Offsets by the scroll position so the strips follow the visible edges rather than
            // the content.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempRect.set(0, 0, width, insets.top);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);
            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);
            // Left
            tempRect.set(0, insets.top, insets.left , height - insets.bottom);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);
            // Right
            tempRect.set( width - insets.right, insets.top, width, height - insets.bottom);
            insetForeground.setBounds(tempRect);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is kept, so the caller may reuse its Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // The insets are consumed here, so child views get none to apply.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(insetForeground != null) insetForeground.setCallback( this );
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(insetForeground != null) insetForeground.setCallback( null );
    }

    public interface OnInsetsCallback {

    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
