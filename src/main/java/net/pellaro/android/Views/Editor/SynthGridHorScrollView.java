/*
 * Horizontal scroller for the synth grid that keeps the grid and its dialer strip in step with the
 * scroll position. Each scroll change passes the left offset to the grid and gives the dialer the
 * scroll remainder within one cell, for example scrollX 100 with cells 40 wide gives 20. setGrid
 * must be called before any scroll change, since both links are used without a null check.
 * adjustToGrid snaps a partial scroll forward to the next cell edge.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import net.pellaro.android.R;

public class SynthGridHorScrollView extends HorizontalScrollView
{
    // scaling factor for dp to system pixels
	final float scale = this.getContext().getResources().getDisplayMetrics().density;
	
    protected int timeSize;
    
    protected SynthGridView grid;
    protected SynthGridDialerView dialer;
    
    private Paint paint;
    
    public SynthGridHorScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.setHorizontalScrollBarEnabled(false);
        
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.drawable.orange));
        paint.setTextSize(12*scale);
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) 
    {
        super.onScrollChanged(l, t, oldl, oldt);
        
        grid.setVisibleOffset(l);
        
        dialer.setScrollAdjust(this.getScrollX() % grid.getTimeSizeX());        
    }
    
    public void setVisibleOffset(int visibleOffset)
    {
    	this.scrollTo(visibleOffset, 0);
    }
    
    public void adjustToGrid()
    {
	    // A nonzero remainder is completed to a whole cell, moving to the next cell edge on the right.
	    int adjust = this.getScrollX() % grid.getTimeSizeX();
	    
	    if(adjust > 0)
	    {
	    	this.scrollBy(grid.getTimeSizeX() - adjust, 0);
	    }	
    }
    
    public void setGrid(SynthGridView grid, SynthGridDialerView dialer)
    {
    	this.grid = grid;
    	this.dialer = dialer;
    }


	Handler handler = new Handler();
	
	Runnable runnableScrollAdjust = new Runnable()
	{
		@Override
		public void run() 
		{
			// Same remainder as in onScrollChanged, followed by an explicit redraw of the dialer.
			dialer.setScrollAdjust(getScrollX() % grid.getTimeSizeX());						
			dialer.invalidate();
		}
	};
}
