/*
 * Draws a drum pattern editor and turns taps on it into edits. Each instrument gets one row: a
 * label cell, then step cells split into groups of four by extra gaps. setController must run
 * first, because it gives the view its activity and window manager and turns the dp sizes into
 * pixels. onSizeChanged then works out the cell width and the X and Y boundaries that the hit
 * tests read. setInstruments supplies the rows and column count, setCompas picks which bar of each
 * pattern is shown, and player progress callbacks move the highlighted column.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import net.pellaro.android.Models.Bank.ModelBankDrumsElem;
import net.pellaro.android.R;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Util;

public class DrumsGridView extends View implements MusicPlayer.OnPlayerProgressListener {

	/**
	 * These negative results of getCurrentTime never clash with a real column, which is zero or
	 * more: one means a tap left of the first cell, the other a tap past the last column.
	 */
	private static final int TOUCH_ELEMENT=-1;
	private static final int TOUCH_OUTSIDE=-2;
	
	private DrumsAct controller;
	private ArrayList<ModelBankDrumsElem> instruments;
	private ModelBankDrumsElem currentInstrument;
	private int gridColumns;
	private WindowManager mWinMgr;

	private int marginX=5;
	private int initialY=1;
	private int initialX=51;
	private int gridColumnsMax=16;
	private int gridGroups=4;
	private int gridGroupsSpace=5;
	private int gridRowSpace=3;
	/**
	 * Pattern index of the first drawn column, so column j reads and toggles step
	 * gridColumnBase+j.
	 */
	private int gridColumnBase=0;

	private int timeSizeX=25;
	private int timeSizeY=37;
	private int timeMarginY=6;
	private ArrayList<Integer> shiftXLimits;
	private ArrayList<Integer> shiftYLimits;

	private float progress=0f;
	final float scale = getContext().getResources().getDisplayMetrics().density;

	private boolean xlarge=false;
	/**
	 * True while initialX and marginX hold the xlarge-multiplied values, so onSizeChanged divides
	 * them back before scaling again.
	 */
	private boolean xlargeScaled=false;

	private final Paint backPaint =new Paint();
	private Paint paintGrid, paintGridSel, paintInstrument;

	private NinePatchDrawable timeStampOn, timeStampOff,timeStampOnCurrent, timeStampOffCurrent;
	private Bitmap[] bitInst; 
	
	public DrumsGridView(Context context, AttributeSet set) {
		super(context, set);

		backPaint.setARGB(255, 0, 0, 0);
		backPaint.setAntiAlias(false);


		paintGrid = new Paint();
		paintGrid.setColor(Color.parseColor("#1F1F1F"));
		paintGrid.setAntiAlias(false);
		paintGrid.setStyle(Paint.Style.FILL);

		paintGridSel = new Paint();
		paintGridSel.setColor(Color.parseColor("#4f4f4f"));
		paintGridSel.setAntiAlias(false);
		paintGridSel.setStyle(Paint.Style.FILL);

		paintInstrument = new Paint();
		paintInstrument.setColor(Color.parseColor("#1F1F1F"));
		paintInstrument.setAntiAlias(true);
		paintInstrument.setStyle(Paint.Style.FILL);
		paintInstrument.setTypeface(Util.fontNormal);
		paintInstrument.setColor(Color.WHITE);
		paintInstrument.setTextSize(16 * scale + 0.5f);

		// The cell nine-patches and icon bitmaps load only when the context's class is in this
		// same package; otherwise they stay null.
		if(context.getClass().getPackage().equals(DrumsGridView.class.getPackage())){
			timeStampOn= (NinePatchDrawable) getResources().getDrawable(R.drawable.synth_on);
			timeStampOff= (NinePatchDrawable) getResources().getDrawable(R.drawable.synth_off);
			timeStampOnCurrent= (NinePatchDrawable) getResources().getDrawable(R.drawable.synth_on_current);
			timeStampOffCurrent= (NinePatchDrawable) getResources().getDrawable(R.drawable.synth_off_current);
			
			// Icons come from 17 consecutive resource ids starting at drums_inst_00, and onDraw
			// indexes them by the instrument's element number, so that number must be 0 to 16.
			bitInst=new Bitmap[17];
			for(int i=0;i<bitInst.length;i++){
				bitInst[i]= BitmapFactory.decodeResource(getResources(), R.drawable.drums_inst_00+i);
			}
		}

		xlarge = Util.isScreenXlarge(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height=0;
		// Height fits every row with its gap, e.g. 8 instruments with 37 px cells and 3 px gaps
		// give 320.
		if(instruments!=null)
			height=(timeSizeY+gridRowSpace)*instruments.size();
		
		// The full display width is used once setController has set the window manager; before
		// that the width spec is passed on unchanged.
		int width = widthMeasureSpec;
		if(mWinMgr!=null && mWinMgr.getDefaultDisplay()!=null){
			width=mWinMgr.getDefaultDisplay().getWidth();
		}
		setMeasuredDimension(width, height);
	}

	public void setCompas(int currentCompas){
		// For example bar 2 gives a base of 32, so the first drawn column edits step 32.
		gridColumnBase=gridColumnsMax*currentCompas;
	}


	public void setInstruments(ArrayList<ModelBankDrumsElem> inst, int times){
		gridColumns = times;
		instruments=inst;
		currentInstrument=null;
		invalidate();
	}

	public void setController(DrumsAct act){
		controller=act;
		// Each call scales the fields below again, so it must run once, before layout, drawing or
		// touch.
		mWinMgr = (WindowManager)controller.getSystemService(android.content.Context.WINDOW_SERVICE);


		initialX=(int) (initialX*scale + 0.5f);
		initialY=(int) (initialY*scale + 0.5f);
		marginX=(int) (marginX*scale + 0.5f);

		gridGroupsSpace=(int) (gridGroupsSpace*scale + 0.5f);
		gridRowSpace=(int) (gridRowSpace*scale + 0.5f);
		timeSizeY=(int) (timeSizeY*scale + 0.5f);
		// On screens wider than 1.7 times their height the vertical cell margin shrinks before dp
		// scaling, e.g. 1920/1080 is about 1.78, so 6 becomes 3.
		float relation =((float)mWinMgr.getDefaultDisplay().getWidth()/(float)mWinMgr.getDefaultDisplay().getHeight());
				
		if( relation > 1.7f){
			timeMarginY=(int) (timeMarginY/relation);
		}
		timeMarginY=(int) (timeMarginY*scale + 0.5f);
	}

	@Override
	public int getProgressPoints() {
		return gridColumns;
	}

	@Override
	public void onPlayerProgressChange(float progress) {
		this.progress=progress;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		invalidate();
		if(instruments==null) return;
		// initialX and marginX are divided back first so repeated size changes do not multiply
		// them again.
		if(xlargeScaled){
			initialX/=3;
			marginX/=10;
			xlargeScaled=false;
		}
		// The width right of the label area is shared over 17 slots, the 16 columns plus one for
		// group gaps: w 850 and initialX 34 give timeSizeX 48 and gridGroupsSpace 16.
		int gridWidth=w-initialX;
		timeSizeX=gridWidth/(gridColumnsMax+1);
		gridGroupsSpace=timeSizeX/3;

		// Scales initialX and marginX from their base values; the previous scaling is undone above.
		if(xlarge){
			timeSizeX=(int)(timeSizeX*0.8f);
			initialX*=3;
			marginX*=10;
			xlargeScaled=true;
		}
		// X limits are the left edges of groups 2 to 4; with those numbers 34 + (48*16/4 + 16)*i
		// gives 242, 450 and 658.
		shiftXLimits=new ArrayList<Integer>();
		int shift=0;
		for(int i=1; i<gridGroups; i++){
			shift=this.initialX+
					(this.timeSizeX*this.gridColumnsMax/this.gridGroups+this.gridGroupsSpace)*i;
			shiftXLimits.add(shift);
		}
		// Y limits are the top edges of rows 2 onward, e.g. 1 + (37+3)*i gives 41, 81 and so on.
		shiftYLimits=new ArrayList<Integer>();

		for(int i=1; i<instruments.size(); i++){
			shift=this.initialY+
					(this.timeSizeY+this.gridRowSpace)*i;
			shiftYLimits.add(shift);
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(instruments==null) return;
		canvas.drawPaint(backPaint);
		int sx, sy; //shift columns, rows

		int currentTime=-1;
		// Progress at or near zero leaves currentTime at -1, so no column is highlighted; 0.5 with
		// 16 columns marks column 8.
		if(progress>0.0001){
			currentTime=  (int) (progress*gridColumns);
		}

		int totalX=getWidth();
		// sy and sx add up the gaps already passed, so cells line up with the limits from
		// onSizeChanged.
		sy=0;
		int countInst= instruments.size();
		for(int i=0; i<countInst; i++){
			sx=0;
			ModelBankDrumsElem inst = instruments.get(i);
			int top=i*timeSizeY+this.initialY+sy;

			if(inst == currentInstrument)
				canvas.drawRect(0, top, totalX, timeSizeY+top, paintGridSel);
			else
				canvas.drawRect(0, top, totalX, timeSizeY+top, paintGrid);

			if( controller.bank.getInstrument().isIcon()){
				canvas.drawBitmap(bitInst[inst.getElement()], marginX, top, paintInstrument);
			}else{
				canvas.drawText((i+1)+"", 
						(marginX+timeSizeX/2), top+(float)timeSizeY/1.5f, paintInstrument);
			}
			sy+=(this.gridRowSpace);


			for(int j=0; j<gridColumns; j++){
				// A group gap goes before every fourth column except the first.
				if(j%this.gridGroups==0 && j!=0 && j!=gridColumns) sx+=this.gridGroupsSpace;

				int left=j*timeSizeX+this.initialX+sx;

				if(inst.isTimePressed(gridColumnBase+j)){
					// All four nine-patches get the same bounds, the cell inset by timeMarginY at
					// top and bottom.
					if( j == currentTime ){
						timeStampOnCurrent.setBounds(left,
								this.timeMarginY+top, 
								timeSizeX+left,
								timeSizeY-this.timeMarginY+top);
						timeStampOnCurrent.draw(canvas);
					}else{			
						timeStampOn.setBounds(left,
								this.timeMarginY+top, 
								timeSizeX+left,
								timeSizeY-this.timeMarginY+top);
						timeStampOn.draw(canvas);
					}
				}
				else{
					if( j == currentTime ){
						timeStampOffCurrent.setBounds(left,
								this.timeMarginY+top, 
								timeSizeX+left,
								timeSizeY-this.timeMarginY+top);
						timeStampOffCurrent.draw(canvas);
					}else{	
						timeStampOff.setBounds(left,
								this.timeMarginY+top, 
								timeSizeX+left,
								timeSizeY-this.timeMarginY+top);
						timeStampOff.draw(canvas);
					}
				}

			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!controller.isEnabled) return false;
		// Only the lift acts; other actions still return true so the view keeps getting the
		// gesture up to ACTION_UP.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			
			// getCurrentElement clamps the row, so a tap below the last row lands on the last row.
			ModelBankDrumsElem element=getCurrentElement((int)event.getY());
			int time=getCurrentTime((int)event.getX(), (int)event.getY());
			if(element==null) return false;
			// A step tap toggles that step and clears the selection; a label tap toggles selection
			// of that row.
			if(time>=0){
				currentInstrument=null;
				element.toggleTime(time);
			}
			else if(time==TOUCH_ELEMENT){
				//nuevo seleccionado
				if(element==currentInstrument)
					currentInstrument=null;
				else
					currentInstrument=element;
			}

			// Taps past the last column change nothing and are not reported.
			if(time!=TOUCH_OUTSIDE)	{
				controller.onElementSelected(element, time, currentInstrument);
				invalidate();
			}
		}
		return true;
	}

	/**
	 * With the numbers above, x 300 is past 242 but not 450, so shift is 16 and (300-34-16)/48
	 * gives column 5, returned as gridColumnBase+5.
	 */
	private int getCurrentTime(int x, int y){
		int shift=0;
		int numShift = shiftXLimits.size();
		for(int i=numShift-1; i>=0; i--){
			if(x>shiftXLimits.get(i)){
				shift=(i+1)*this.gridGroupsSpace;
				break;
			}
		}
		int time = (x-this.initialX-shift);
		if(time<0) return TOUCH_ELEMENT;
		time/=this.timeSizeX;
		if(time>= this.gridColumns) return TOUCH_OUTSIDE;
		return gridColumnBase+time;
	}

	/**
	 * y 50 is past the limit 41, so one gap of 3 is removed and (50-1-3)/37 gives row 1.
	 */
	private ModelBankDrumsElem getCurrentElement( int y){
		int shift=0;
		int numShift = shiftYLimits.size();
		for(int i=numShift-1; i>=0; i--){
			if(y>this.shiftYLimits.get(i)){
				shift=(i+1)*this.gridRowSpace;
				break;
			}
		}

		int row= (y-this.initialY-shift)/this.timeSizeY;
		if(row<0) row=0;
		if(row >= instruments.size()) row=instruments.size()-1;
		return instruments.get(row);
	}


	/**
	 * Slots are set to null after recycling, so a second call skips them.
	 */
	public void onDestroy(){
		for(int i=0; i<bitInst.length; i++){
			if(bitInst[i] !=null && !bitInst[i].isRecycled()){
				bitInst[i].recycle();
				bitInst[i]=null;
			}
		}
	}
}
