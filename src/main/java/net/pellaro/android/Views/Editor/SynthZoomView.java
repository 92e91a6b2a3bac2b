/*
 * Draws a sequencer editor: a 4 by 4 grid of cells with only the first duration columns outlined,
 * three modulation curves for each bar of the synth, a legend under the grid, and note blocks that
 * turn white while the playback position is over them. A touch press or drag highlights the cell
 * under the finger, and lifting the finger clears the highlight and passes that column and row to
 * the controller. The player reports progress through the listener, and each report redraws the
 * view. Paddings stay in dp until setController converts them, and nothing is drawn until setSynth
 * supplies a model.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.pellaro.android.Models.Bank.ModelBankSynthNote;
import net.pellaro.android.Models.Bank.ModelBankSynthSamplerCommon;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Util;

public class SynthZoomView extends View implements MusicPlayer.OnPlayerProgressListener{
	
	/**
	 * padX is the left and right margin of the grid and padYBottom is the strip under it that
	 * holds the legend; both start as dp and become pixels in setController.
	 */
	private int padX = 16, padYBottom = 50;
	/**
	 * Number of columns, from 0 to 4, that are outlined and can be touched; cells in later columns
	 * are ignored.
	 */
	private int duration = 4;
	/**
	 * Cell under the finger during a press or drag, or -1 when none is highlighted.
	 */
	private int currentQuadX = -1, currentQuadY = -1;
	/**
	 * Cell given by setQuad, filled with a darker paint.
	 */
	private int lastQuadX = -1, lastQuadY = -1;
	final float scale;
	private SynthBaseAct controller;
	
	/**
	 * One path object reused for every curve and reset before each one.
	 */
	Path originalPath = new Path();
	
	private Paint
		paintBack = new Paint(),
		paintNotesOff,
		paintNotesOn,
		paintDivisionOff,
		paintDivisionOn,
		paintProgress,
		paintDivisionLast,
		paintBendLfo,
		paintBendVcfCutoff,
		paintBendVcfRes,
		paintBendReference;
	
	private ModelBankSynthSamplerCommon synth;
	/**
	 * Fraction reported by the player; onDraw spreads it over the active columns.
	 */
	private float progress;

	
	public SynthZoomView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		scale = getContext().getResources().getDisplayMetrics().density;
		
		paintBack.setARGB(255,0,0,0);
		
		paintNotesOff = new Paint();
		paintNotesOff.setColor(Color.parseColor("#FF5E00"));
		paintNotesOff.setAntiAlias(true);
		paintNotesOff.setStrokeWidth(1.f);
		paintNotesOff.setStyle(Paint.Style.FILL_AND_STROKE);
		
		paintNotesOn = new Paint(paintNotesOff);
		paintNotesOn.setColor(Color.WHITE);
		
		paintDivisionOff = new Paint();
		paintDivisionOff.setColor(Color.parseColor("#802D00"));
		paintDivisionOff.setStrokeWidth(2.f);
		paintDivisionOff.setStyle(Paint.Style.STROKE);
		
		paintDivisionOn = new Paint();
		paintDivisionOn.setColor(Color.parseColor("#B97A52"));
		paintDivisionOn.setStrokeWidth(2.f);
		paintDivisionOn.setAlpha(100);
		paintDivisionOn.setStyle(Paint.Style.FILL_AND_STROKE);
		
		paintProgress = new Paint();
		paintProgress.setColor(Color.WHITE);
		paintProgress.setStrokeWidth(2.f);
		
		paintDivisionLast = new Paint(paintDivisionOn);
		paintDivisionLast.setColor(Color.parseColor("#401800"));
		paintDivisionLast.setAlpha(200);
		
		paintBendLfo = new Paint();
		paintBendLfo.setAntiAlias(true);
		paintBendLfo.setColor(Color.parseColor("#FFFFFF"));
		paintBendLfo.setStrokeWidth(2.f);
		paintBendLfo.setStyle(Paint.Style.STROKE);
		
		paintBendVcfCutoff = new Paint(paintBendLfo);
		paintBendVcfCutoff.setColor(Color.parseColor("#FBB03B"));
		
		paintBendVcfRes = new Paint(paintBendLfo);
		paintBendVcfRes.setColor(Color.parseColor("#FF5E00"));
		
		paintBendReference = new Paint();
		paintBendReference.setColor(Color.GRAY);
		paintBendReference.setTextAlign(Paint.Align.CENTER);
		paintBendReference.setTypeface(Util.fontNormal);
		paintBendReference.setAntiAlias(true);
		// Adding 0.5 rounds the size: 14 dp at density 2 gives 28.5.
		paintBendReference.setTextSize( 14.f*scale+0.5f );
	}

	
	public void setController(SynthBaseAct controller){
		this.controller = controller;
		// Converts dp to pixels with rounding, e.g. 16 at density 1.5 gives (int) 24.5 = 24.
		padX = (int) (padX * scale + 0.5f);
		padYBottom = (int) (padYBottom * scale + 0.5f);
	}
	
	
	public void setSynth( ModelBankSynthSamplerCommon synth ){
		this.synth = synth;
	}
	
	
	public void setQuad( int duration, int quadX, int quadY ){
		lastQuadX = quadX;
		lastQuadY = quadY;
		this.duration = duration;
	}


	@Override
	public int getProgressPoints() {
		// Number of steps in the pattern, e.g. 4 steps per bar times 2 bars gives 8; synth must
		// already be set.
		return synth.getTimesInBar() * synth.getDuration();
	}
	
	
	@Override
	public void onPlayerProgressChange(float progress) {
		this.progress = progress;
		invalidate();
	}
	
	
	@Override 
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		invalidate();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if( synth == null )
			return;
		
		// Clears the whole canvas to opaque black before drawing.
		canvas.drawPaint( paintBack );
		
		// Pintar divisiones del secuenciador.
		
		int currentWidth = getWidth() - padX*2;
		// The grid uses the full height except the bottom legend strip.
		int currentHeight = getHeight() - padYBottom;
		
		// Integer division drops the remainder, e.g. 1000 - 2*24 = 952 wide gives cells 238 px
		// wide.
		int w = currentWidth / 4;
		int h = currentHeight / 4;
		int x = padX;
		int y= 0;	
		
		// The first pass outlines every cell whose column is below duration, in all four rows.
		for( int j=0; j<4; j++ ){
			x = padX;
			for( int i=0; i<4; i++ ){
				if( i < duration ){
					canvas.drawRect( x, y, x+w, y+h, paintDivisionOff );
				}
				x += w;
			}
			y += h;
		}
		
		x = padX;
		y= 0;
		
		for( int j=0; j<4; j++ ){
			x = padX;
			for( int i=0; i<4; i++ ){
				Paint paint = null;
				// The second pass fills at most two cells; when both point at the same cell, the
				// current one wins.
				if( j==currentQuadY && i == currentQuadX ){
					paint = paintDivisionOn;
				}else if( j==lastQuadY && i == lastQuadX ){
					paint = paintDivisionLast;
				}
				if(paint != null){
					canvas.drawRect(x, y, x+w, y+h, paint);
				}
				x += w;
			}
			y += h;
		}
		
		// Progreso;
		
		int pX = -1;
		
		// With no progress pX stays -1, left of every note, so no note lights up.
		if( progress > 0.0001 ){
			// Progress 0..1 spans the active columns: progress 0.5, width 952 and duration 2 give
			// 0.5*238*2 + padX = 238 + padX, the end of the first column.
			pX = (int) ( ( progress * currentWidth / 4.f ) * duration + padX );	
		}
		
		// Bend

		
		ArrayList<PointF> ps = null;
		Paint bendPaint = null;
		// Legend labels start 250 dp from the left, and each later label moves 80 dp to the right.
		int acumX = (int) (250.f * scale + 0.5f);
		int bendPixels = 10;
		String bendText = "";
		int padY = (int) (13.f * scale + 0.5f);
		
		// The outer loop picks the curve type and the inner loop picks the bar; xIni moves each
		// bar's curve into its own column.
		for( int k=0; k<3; k++ ){
			int xIni = padX;
			for( int i=0; i<synth.getDuration(); i++){
				
				switch( k ) {
					case 0:
						ps = synth.getPointsLfo( i );
						bendPaint = paintBendLfo;
						bendText = "LFO";
						break;
					case 1:
						ps = synth.getPointsVcfCutoff( i );
						bendPaint = paintBendVcfCutoff;
						bendText = "Vcf Cutoff";
						break;
					case 2:
						ps = synth.getPointsVcfRes( i );
						bendPaint = paintBendVcfRes;
						bendText = "Vcf Res";
						break;
				}
				
				originalPath.reset();
				boolean first = true;
			    PointF p;
			    float pointX, pointY;
			    int size = ps.size(); 
				for( int j=0; j< size; j++ ){
					p = ps.get( j );
					pointX = xIni + p.x * w;
					// x in 0..1 fills one column, and y is flipped so 1 is the top; each curve is
					// raised (10*k + 5) dp so the three stay apart, e.g. y 0 for k = 2 at density
					// 1 lands at currentHeight - 25.
					pointY = ( 1 - p.y ) * 
							currentHeight 
							-(bendPixels*k*scale+5*scale) ;
					
					// The first point starts the path and the rest are joined with lines; an empty
					// list leaves the path empty.
					if( first ){
						first = false;
						originalPath.moveTo( pointX, pointY );
					}else{
						originalPath.lineTo( pointX, pointY );
					}
				}
				canvas.drawPath(originalPath, bendPaint);
				xIni += w;
				
				// The legend is drawn once per curve, after its last bar; the paint turns to FILL
				// for the colour bar and back to STROKE so the next curves are drawn as outlines
				// again.
				if( i == synth.getDuration() -1 ){
					bendPaint.setStyle(Paint.Style.FILL);
					canvas.drawText( bendText, acumX, currentHeight + padY + 27*scale, paintBendReference );
					canvas.drawRect(acumX-15*scale, currentHeight + padY + 7*scale, acumX+20*scale, currentHeight + padY + 10*scale, bendPaint);
					acumX += 80*scale;
					bendPaint.setStyle(Paint.Style.STROKE);
				}
			}			
		}	
		
		// Notas interiores
		
		ModelBankSynthNote notes[] = synth.getScaledNotes();
		// Each column holds the steps of one bar.
		int noteW = w / synth.getTimesInBar();
		// One row per note, from top to bottom in array order.
		int noteH = currentHeight / notes.length;

		y= 0;
		
		for( int k=0; k<notes.length; k++ ){
			x = padX;
			for( int j=0; j<4; j++){
				int x0 = x;
				for( int i=0; i<synth.getTimesInBar(); i++ ){
					// Step index inside the pattern: with 4 steps per bar, column 2 and step 1
					// give t = 9.
					int t = j*synth.getTimesInBar() + i;
					if( notes[k].isPressed( t ) ){
						int dur = notes[k].getDuration( t );
						// A note is drawn dur steps long from its start and can run past its
						// column.
						int xF = x + noteW * dur;
						Paint paintNotes = paintNotesOff;
						
						// Both ends are included, so a playhead right on a note's edge lights that
						// note.
						if( pX >= x && pX <= xF ){
							paintNotes = paintNotesOn;
						}
						canvas.drawRect( x, y, xF, y+noteH, paintNotes );
					}
					x += noteW;
				}
				// Restarts each column from its start plus w, so noteW rounding does not build up:
				// w 238 with 4 steps gives noteW 59, and 4*59 = 236 would lose 2 px per column.
				x = x0 + w;
			}
			y += noteH;	
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	int x = (int)event.getX(), y= (int)event.getY();
    	int action = event.getAction();
    	int currentWidth = getWidth();
    	int currentHeight = getHeight() - padYBottom;
    	
    	// A touch in a side margin above the legend strip clears the highlight.
    	if ((x < padX || x > currentWidth - padX) && (y < 0 || y < currentHeight)) {
    		currentQuadX = -1;
    		currentQuadY = -1;
    	    invalidate();
        } else {
    		x -= padX;
    		int w = (currentWidth - padX * 2) / 4;
    		int h = currentHeight / 4;
    		// Maps the touch to a cell, e.g. x 300 after removing padX with w 238 is column 1, and
    		// y 500 with h 150 is row 3.
    		int quadX = x / w;
    		int quadY = y / h;
    		// Columns at or beyond the current duration, and rows below the grid, cannot be chosen.
    		if(quadX >= duration || quadY >= 4){
    			currentQuadX = -1;
        		currentQuadY = -1;
        	    invalidate();
    		}else{
	        	if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE){
	        		currentQuadX = quadX;
	        		currentQuadY = quadY;
	        	    invalidate();
	        	}
	        	// Lifting clears the highlight; the view does not mark the chosen cell itself,
	        	// since lastQuad changes only through setQuad.
	        	if( action == MotionEvent.ACTION_UP ){
	        		currentQuadX = -1;
					currentQuadY = -1;
	        		controller.OnQuadChange( quadX, quadY );
	        	    invalidate();
	        	}
    		}
        }
		
       	// Returning true keeps the move and up events of the gesture coming to this view.
       	return true;
	}

	
	/**
	 * Writes the action name, then every batched historical point, then the current point with
	 * pressure, to the verbose log; any other action logs an empty name.
	 */
	public void debugEvent( MotionEvent event ){
		String action = "";
		switch( event.getAction() ){
			case MotionEvent.ACTION_CANCEL:
				action = "CANCEL";
				break;
			case MotionEvent.ACTION_DOWN:
				action = "DOWN";
				break;
			case MotionEvent.ACTION_MOVE:
				action = "MOVE";
				break;
			case MotionEvent.ACTION_OUTSIDE:
				action = "OUTSIDE";
				break;
			case MotionEvent.ACTION_UP:
				action = "UP";
				break;
		}
		
		Log.v( "Action", action );
		
		for( int i=0; i < event.getHistorySize(); i++ ){
			Log.v("Historical", "X: " + event.getHistoricalX( i ) + " Y: " + event.getHistoricalY( i ) + " Press: " + event.getHistoricalPressure( i ) );
		}
		
		Log.v( "Point: ",  "X: " + event.getX() + " Y: " + event.getY() + " Press: " + event.getPressure() );
	}
	
}
