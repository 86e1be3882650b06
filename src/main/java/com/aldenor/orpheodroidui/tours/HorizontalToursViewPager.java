/*
 * Provides a ViewPager whose swiping stays off until setPagingEnabled(true). While paging is
 * disabled, both touch hooks return false without calling super, so the pager neither intercepts
 * touches from its children nor consumes them, and its pages change only through code.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HorizontalToursViewPager extends ViewPager {

    /**
     * Starts false, so a new pager ignores swipes.
     */
    private boolean isPagingEnabled = false;

    /**
     * Constructor
     *
     * @param context
     */
    public HorizontalToursViewPager(Context context) {
        super(context);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public HorizontalToursViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (this.isPagingEnabled) ? super.onInterceptTouchEvent(ev) : false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return (this.isPagingEnabled) ? super.onTouchEvent(ev) : false;
    }

    /**
     * Set the paging from outside
     *
     * @param enabled
     */
    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }
}
