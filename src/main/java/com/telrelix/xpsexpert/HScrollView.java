/*
 * A horizontal scroll view whose scrolling can be switched off. When disabled, it neither claims
 * new gestures nor intercepts touches meant for its children.
 */
package com.telrelix.xpsexpert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView {
    /**
     * Set true by every constructor, so scrolling starts enabled.
     */
    private boolean _scrollable;
    public HScrollView(Context context) {
        super(context);
        _scrollable = true;
    }

    public HScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scrollable = true;
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _scrollable = true;
    }

    public HScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _scrollable = true;
    }

    public void setScrollingEnabled(boolean scrollable)
    {
        _scrollable = scrollable;
    }
    public boolean isScrollable()
    {
        return _scrollable;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on the down event while disabled means the view gets none of
                // that gesture's later events, so they can't scroll it.
                return _scrollable && super.onTouchEvent(event);
            default:
                // Later events go to the superclass unchanged, so disabling during a gesture
                // doesn't stop that gesture.
                return super.onTouchEvent(event);
        }
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The superclass sees every gesture, so it keeps track of the pointer while disabled;
        // never intercepting when disabled leaves all touches to the children.
        boolean intercept = super.onInterceptTouchEvent(event);
        return _scrollable && intercept;
    }

}
