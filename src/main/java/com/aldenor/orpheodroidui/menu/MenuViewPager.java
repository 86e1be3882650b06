package com.aldenor.orpheodroidui.menu;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view pager with a list of handler, defining the zones
 * where the view pager will swipe when user touches events.
 */
public class MenuViewPager extends ViewPager {
	private List<View> handlerButtons = new ArrayList<View>();
    private boolean shouldIntercept = false;
    private boolean disable = false;
    /**
     * This is the page index on which a swipe may only start from one of the handler views.
     */
    private int tabIDWhenPagerMustBeDisabled = 1;
    
	public MenuViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Defines a zone to handle the touch event
	 * @param v The view to handle
	 */
	public void addHandlerView(View v) {
		handlerButtons.add(v);
	}
	
	/**
	 * Disables the swipe on this View Pager
	 */
	public void disablePager() {
		disable = true;
	}
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		// Nothing in this class clears the flag, so once disabled the pager never intercepts a
		// touch.
		if(disable) {
			shouldIntercept = false;
		}
		else {
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_UP:
	        	shouldIntercept = false;
	            break;
	        }
	        // Hit rects are in each handler's parent coordinates, while event coordinates are in
	        // this pager's. Handlers must share this pager's coordinate space for the check to
	        // match.
	        if(getCurrentItem() == tabIDWhenPagerMustBeDisabled && !shouldIntercept) {
		    	for(int i = 0; i < handlerButtons.size(); i++) {
		    		View handler = handlerButtons.get(i);
		    		if(handler != null) {
		    			Rect rect = new Rect();
			    		handler.getHitRect(rect);
			            if(rect.contains((int) event.getX(), (int) event.getY())) {
			            	// The flag stays set until ACTION_UP, so the rest of the gesture also
			            	// goes to ViewPager.
			            	shouldIntercept = true;
			            	return super.onInterceptTouchEvent(event);
			            }
		    		}
		    	}
	        }
	        else {
	        	result = super.onInterceptTouchEvent(event);
	        }
		}
        return result;
    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if(disable) {
			result = false;
		}
		else {
	        switch (event.getAction()) {
	        case MotionEvent.ACTION_UP:
	        	shouldIntercept = false;
	            break;
	        }
	        result = super.onTouchEvent(event);
		}
        return result;
    }
}
