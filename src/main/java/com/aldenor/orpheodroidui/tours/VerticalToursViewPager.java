/*
 * A vertical pager with swiping off by default: both touch handlers return false until
 * setPagingEnabled(true), so pages change only in code until then.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.aldenor.orpheodroidutils.ui.VerticalViewPager;

public class VerticalToursViewPager extends VerticalViewPager {

	/**
	 * While false, touches are neither intercepted nor consumed, which leaves them to child views.
	 */
	private boolean isPagingEnabled = false;
	
	public VerticalToursViewPager(Context context) {
		 super(context);
	}
	 
	public VerticalToursViewPager(Context context, AttributeSet attrs) {
		 super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isPagingEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isPagingEnabled ? super.onTouchEvent(ev) : false;
	}
	
	public void setPagingEnabled(boolean val) {
		isPagingEnabled = val;
	}
}
