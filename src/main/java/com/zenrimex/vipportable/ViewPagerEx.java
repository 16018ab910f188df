package com.zenrimex.vipportable;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that can be frozen with SetPageEnable and reports taps through a separate click
 * listener while still paging normally.
 */
public class ViewPagerEx extends ViewPager {
    private boolean m_bpageenabled = true;

    public ViewPagerEx(Context context) {
        super(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private float m_downx, m_downy;
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// bypass touch events if paging is disabled
    	if (!this.m_bpageenabled) {
    	    // While disabled, neither paging nor tap detection runs, because no event reaches the
    	    // code below.
    	    return false;
    	}
    	
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		m_downx = event.getX();
    		m_downy = event.getY();
    		break;
    	case MotionEvent.ACTION_UP:
    		float x = event.getX();
    		// a short press or a release close to the down position counts as a click
    		if (event.getEventTime() - event.getDownTime() < 90 || 
    			(Math.abs(event.getX() - m_downx) < 10 && Math.abs(event.getY() - m_downy) < 10) )
    		{
    			// The listener is called with a null view, so it must not rely on its argument.
    			m_clicklistenerex.onClick(null); // notify the click listener
    		}
    		break;
    	default:
    		break;
    	}
    	
    	// don't block any event from being handled/used by the parent widgets
    	return super.onTouchEvent(event);
    }

    // sets the listener notified when the pager is tapped
    private View.OnClickListener m_clicklistenerex;
    
    void setOnClickListenerEx(View.OnClickListener l) {
    	m_clicklistenerex = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting only while enabled lets child views receive every touch when paging is off.
        if (this.m_bpageenabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public void setOffscreenPageLimit(int limit) {
        super.setOffscreenPageLimit(limit);
    }

    public void SetPageEnable(boolean benabled) {
        m_bpageenabled = benabled;
    }
}
