/*
 * ViewPager whose user swipes can be switched off with setEnabledSwipe. While enabledSwipe is
 * false, both touch hooks report the event as unhandled and never pass it to ViewPager.
 */
package com.norbero.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off. Pages still change through setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

    private boolean enabledSwipe = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabledSwipe(boolean enabledSwipe) {
        this.enabledSwipe = enabledSwipe;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && short-circuits, so when swiping is off ViewPager's own handler is not called for
        // the event at all.
        return enabledSwipe && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return enabledSwipe && super.onInterceptTouchEvent(ev);
    }
}
