/*
 * Draws a strip of vertical lines and text labels along the synth grid, sized and spaced from the
 * linked SynthGridView. Its width is the grid's getGridWidth() times compases, and its height is a
 * fixed dp value scaled by screen density. SynthGridHorScrollView feeds it scrollAdjust, the
 * scroll remainder within one grid cell, which offsets where the first line is drawn. setGrid must
 * be called before grid-based sizing and drawing take effect, and setCompases requests a new
 * layout.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class SynthGridDialerView extends View
{
    // scaling factor for dp to system pixels
	final float scale = this.getContext().getResources().getDisplayMetrics().density;
	
    private Paint paint;
    private Paint linePaint;
    private Paint linePaintStrong;
    private Paint backPaint;    
    
    private int compases;
    private int times;
    private int totalHeight;
    private int scrollAdjust;
    
    private int marginX;
    
    private SynthGridView viewGrid;

    public SynthGridDialerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // times starts at 0, so nothing is drawn until setCompases gives it a value.
        compases = 4;
        totalHeight = 25;
        scrollAdjust = 0;
        
        marginX = 10;
        
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.drawable.yellow));
        paint.setAntiAlias(true);
        
        int fontSize = 12;
        if(Util.isScreenXlarge(context))
        {
        	// Compound assignment truncates back to int: 12 becomes 15 and 25 becomes 31 on
        	// extra-large screens.
        	fontSize *= 1.25f;
        	totalHeight *= 1.25f;
        }
        
        paint.setTextSize(fontSize*scale);
        paint.setTextAlign(Paint.Align.LEFT);
        
        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        
        linePaintStrong = new Paint();
        linePaintStrong.setColor(context.getResources().getColor(R.drawable.orange));
        linePaintStrong.setStrokeWidth(2*scale);
        
        backPaint = new Paint();
        backPaint.setColor(context.getResources().getColor(R.drawable.black));
        backPaint.setAntiAlias(false);
        
        // Converts dp to pixels after the enlargement, e.g. 25 dp at density 2 gives 50 px, or 62
        // px on an extra-large screen.
        totalHeight = (int) (totalHeight*scale);
        
        marginX = (int) (marginX*scale);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {            
		// Without a linked grid the strip takes the width offered by the parent.
		if(viewGrid != null)
		{
			setMeasuredDimension(viewGrid.getGridWidth()*compases, totalHeight);			
		}
		else
		{
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);
		}
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	this.invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
    	// The whole canvas is filled with the background colour before any line or label is drawn.
    	canvas.drawPaint(backPaint);
    	
        super.onDraw(canvas);
                
        if(viewGrid != null)
        {
			float x;
			
			float timeSizeX = viewGrid.getTimeSizeX();
		
			// Drawing starts at scrollAdjust and steps by one grid cell per time, keeping the
			// lines spaced like the grid's cells.
			x = scrollAdjust;
		    for (int comp=0;comp<compases;comp++)
		    {
		    	for (int time=0;time<times;time++)
		    	{
		    		// Because time is always below times, this holds only at time 0, giving each
		    		// compas a strong opening line; other multiples of 4 get a thin white line.
		    		if(time % times == 0)
		    		{
		    			canvas.drawLine(x+1, 0, x+1, totalHeight, linePaintStrong);
		    		}
		    		else if(time % 4 == 0)
		    		{
		    			canvas.drawLine(x+1, 0, x+1, totalHeight, linePaint);	    			
		    		}
		    		
		    		if(time % 4 == 0)
		    		{		    			
		    			// Labels are 1-based compas and group-of-four index: compas 0 at time 4
		    			// reads "1 : 2". Text sits at two thirds of the height, shifted right by
		    			// marginX.
		    			canvas.drawText(comp+1+" : "+ (time/4+1) , marginX + x, totalHeight*2/3, paint);
		    		}
		    		
		    		x += timeSizeX;
		    	}
		    }
        }    
     }
    
    public void setCompases(int compases, int times)
    {
    	this.compases = compases;
    	this.times = times;
    	
    	this.requestLayout();
    }
    
    public void setScrollAdjust(int scrollAdjust)
    {
    	this.scrollAdjust = scrollAdjust;
    }
    
    public void setGrid(SynthGridView viewGrid)
    {
    	this.viewGrid = viewGrid;
    }
    
}
