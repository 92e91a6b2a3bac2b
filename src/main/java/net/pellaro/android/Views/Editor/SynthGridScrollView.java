/*
 * Vertical scroll container whose scrolling can be switched off, in which case touches go straight
 * to its first child. startDisableScroll and stopDisableScroll form a pair: the stop call
 * re-enables scrolling only if the matching start call disabled it, leaving an explicit
 * allowScroll(false) untouched.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.pellaro.android.Views.Common.ViewScrollView;

public class SynthGridScrollView extends ViewScrollView
{
	private boolean allowScroll = true;
	private boolean tempScroll = false;

  	public SynthGridScrollView(Context context, AttributeSet attrs)
  	{
    	super(context, attrs);
  	}
  	
  	public void allowScroll(boolean allow)
  	{
  		allowScroll = allow;
  		
  		this.setVerticalScrollBarEnabled(allowScroll);
  		
  		invalidate();
  	}
  	
  	
  	@Override
  	public boolean onTouchEvent(MotionEvent ev) 
  	{
  		if(allowScroll)
  		{
  			return super.onTouchEvent(ev);
  		}
  		else
  		{
  			return getChildAt(0).onTouchEvent(ev);
  		}
  	}
      
    public void startDisableScroll()
    {
    	if(allowScroll)
    	{
    		allowScroll(false);
    		
    		tempScroll = true;
    	}
    }
    
    public void stopDisableScroll()
    {
    	if(!allowScroll && tempScroll)
    	{
    		allowScroll(true);
    		
    		tempScroll = false;
    	}
    }
}
