/*
 * Draws a step-sequencer grid with one row per note and one column per time step of a bar, and
 * edits the notes from touches on it. setController supplies the column and beat counts from the
 * bank and scales the margins, setNotes supplies the rows, and onSizeChanged shares the width
 * right of the name column among the columns. These fields then drive both onDraw and the hit
 * tests in getTouchNote and getTouchTime. gridColumnBase is the absolute index of the first
 * visible column, and player progress picks the column to highlight. onTouchEvent turns taps into
 * toggles and drags into longer presses, reports them to the controller and pauses the parent's
 * scrolling during long drags.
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

import net.pellaro.android.Models.Bank.ModelBankSynthNote;
import net.pellaro.android.R;
import net.pellaro.android.Utils.MusicPlayer;
import net.pellaro.android.Utils.Util;

public class SynthGridView extends View implements MusicPlayer.OnPlayerProgressListener {

	// moves needed before a touch is treated as a drag
	private static final int MOVES_THRESHOLD = 8;

	// controller info
	private SynthBaseAct controller;

	/**
	 * Time columns per bar, taken from the bank; it must be non-zero before setVisibleOffset,
	 * getVisibleOffset or getCompas run, because each divides by it.
	 */
	private int gridColumns;
	/**
	 * Beats per bar, used as the group size for spacing and for the number of vertical lines
	 * drawn.
	 */
	private int gridGroups;
	private ModelBankSynthNote[] notes;
	
	/**
	 * Pixel positions of group boundaries after the first, rebuilt in setNotes; shiftYLimits holds
	 * row boundaries after the first row.
	 */
	private ArrayList<Integer> shiftXLimits;
	private ArrayList<Integer> shiftYLimits;
	
	protected float visibleOffset;
	
	// grid config:
	private int initialY = 0;
	private int initialX = 35;
	/**
	 * Being absolute, gridColumnBase / gridColumns gives the bar and the remainder gives the
	 * column within that bar.
	 */
	private int gridColumnBase = 0; // first visible column
	/**
	 * Extra pixels between beat groups and between rows; both are zero, so positions reduce to
	 * plain multiples of the cell size.
	 */
	private int gridGroupsSpace = 0;
	private int gridRowSpace = 0;
	
	// note draw:
	private int timeSizeX = 27;
	/**
	 * timeSizeX is only a default until onSizeChanged recomputes it; timeSizeY is turned from dp
	 * into pixels by setController.
	 */
	private int timeSizeY = 27;
	private int drawMode;
	/**
	 * Playback fraction of the bar pushed by the player; lastTime is the absolute column where the
	 * current gesture began, -1 when none.
	 */
	private float progress = 0;
	private int lastTime = -1;
	private ModelBankSynthNote lastNote;
	private SynthGridScrollView parent;
	
	// notes editing:
	private int countMoves = 0;
	protected boolean isEnabled = true;
	/**
	 * True once the controller has been told about this gesture; it starts as whether the touched
	 * cell was already pressed.
	 */
	private boolean lastNoteSounded = false;
	
	// context drawing info:
	private WindowManager mWinMgr;

	/**
	 * Row selected by tapping the name column, drawn with the selected bitmap and cleared whenever
	 * setNotes replaces the rows.
	 */
	private ModelBankSynthNote currentNote;
	
    /**
     * Display density; dp sizes here are converted as dp * scale + 0.5 and truncated, which rounds
     * to the nearest pixel.
     */
    final float scale = getContext().getResources().getDisplayMetrics().density; // screen density

	private Paint backPaint = new Paint();
	private Paint paintGrid;
	private Paint paintDivision;
	private Paint paintDivisionStrong;
	private Paint paintNoteWhite;
	private Paint paintNoteBlack;
	private Paint paintSelectedNote;

	private NinePatchDrawable timeStampOn;
	private NinePatchDrawable timeStampOff;
	private NinePatchDrawable timeStampOffStrong1;
	private NinePatchDrawable timeStampOffStrong5;
	private NinePatchDrawable timeStampOnCurrent;
	private NinePatchDrawable timeStampOffCurrent;
	
	// note icons:
	private Bitmap bitNoteWhite;
	private Bitmap bitNoteBlack;
	private Bitmap bitNoteSelectedWhite;
	private Bitmap bitNoteSelectedBlack;
	
	public SynthGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// config
		backPaint.setARGB(255, 0, 0, 0);
		backPaint.setAntiAlias(false);

		paintGrid = new Paint();
		paintGrid.setColor(Color.GRAY);
		paintGrid.setStrokeWidth(1);
		paintGrid.setStyle(Paint.Style.STROKE);
		
		paintDivision = new Paint();
		paintDivision.setColor(Color.parseColor("#d2d2d2")); // dotted line color
		paintDivision.setStyle(Paint.Style.STROKE);
		paintDivision.setStrokeWidth(1);

		paintDivisionStrong = new Paint();
		paintDivisionStrong.setColor(context.getResources().getColor(R.drawable.orange));
		paintDivisionStrong.setStyle(Paint.Style.STROKE);
		paintDivisionStrong.setStrokeWidth(2*scale);
		
		paintNoteWhite = new Paint();
		paintNoteWhite.setTextSize(14 * scale + 0.5f);
		paintNoteWhite.setStyle(Paint.Style.FILL);
		paintNoteWhite.setAntiAlias(true);
		paintNoteWhite.setColor(Color.BLACK);
	    paintNoteWhite.setTypeface(Util.fontNormal);
		
		// Copies the white paint so text size and typeface stay the same and only the text color
		// differs.
		paintNoteBlack = new Paint(paintNoteWhite);
		paintNoteBlack.setColor(Color.WHITE);
		
		paintSelectedNote = new Paint(paintNoteWhite);
		paintSelectedNote.setTypeface(Util.fontNormal);
		paintSelectedNote.setColor(Color.WHITE);
		
		// get timeStamps:
		timeStampOn = (NinePatchDrawable) getResources().getDrawable(R.drawable.synth_on);
		timeStampOff = (NinePatchDrawable) getResources().getDrawable(R.drawable.synth_off);
		timeStampOffStrong1 = (NinePatchDrawable) getResources().getDrawable(R.drawable.synth_off_strong_1);
		timeStampOffStrong5 = (NinePatchDrawable) getResources().getDrawable(R.drawable.synth_off_strong_5);
		timeStampOnCurrent = (NinePatchDrawable) getResources().getDrawable(R.drawable.synth_on_current);
		timeStampOffCurrent = (NinePatchDrawable) getResources().getDrawable(R.drawable.synth_off_current);

		bitNoteWhite = BitmapFactory.decodeResource(getResources(), R.drawable.note_normal_white);
		bitNoteBlack = BitmapFactory.decodeResource(getResources(), R.drawable.note_normal_black);
		bitNoteSelectedWhite = BitmapFactory.decodeResource(getResources(), R.drawable.note_selected_white);
		bitNoteSelectedBlack = BitmapFactory.decodeResource(getResources(), R.drawable.note_selected_black);

	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		isEnabled = enabled;
	}

	/**
	 * Link to controller and set params based on editor data.
	 * 
	 * @param controller
	 */

	public void setController(SynthBaseAct controller, SynthGridScrollView parent) {
		this.controller = controller;
		this.gridColumns = controller.bank().getTimesInBar();
		this.gridGroups = controller.bank().getBeatsInBar();
		this.mWinMgr = (WindowManager) this.controller
				.getSystemService(Context.WINDOW_SERVICE);
		// get scaled values:
		initialX = (int)(initialX * scale + 0.5f);
		initialY = (int)(initialY * scale + 0.5f);
		timeSizeY = (int)(timeSizeY * scale + 0.5f);
		this.parent = parent;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Once setController has set the window manager, the view ignores the parent's specs and
		// takes the full display width and the height of all rows.
		if (mWinMgr != null) {
			setMeasuredDimension(mWinMgr.getDefaultDisplay().getWidth(),
					getGridHeight());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	protected int getGridHeight() {
		if (notes != null) {
			// Rows times row pitch, e.g. 24 notes at 54 px give 1296 px; with no notes a fixed 200
			// dp is used.
			return notes.length * (timeSizeY + gridRowSpace);
		} else {
			return (int) (200 * scale + 0.5f);
		}
	}

	public void setDrawMode(int id) {
		drawMode = id;
	}

	public int getDrawMode() {
		return drawMode;
	}

	/**
	 * Move all grid to specified measure.
	 * 
	 * @param currentCompas
	 */
	public void setCompas(int currentCompas) {
		// Jumps to the first column of a bar, e.g. 16 columns and bar 2 give column 32.
		gridColumnBase = gridColumns * currentCompas;
		invalidate();
	}

	/**
	 * Converts a pixel scroll offset into a whole column and tells the controller the bar. With 40
	 * px cells and 16 columns, offset 1000 gives column 25, bar 1 and remainder 9, so
	 * gridColumnBase is 25.
	 */
	public void setVisibleOffset(int offset) {
		int columnTimeBased = offset / timeSizeX;
		int columnRelative = columnTimeBased % gridColumns;
		int compas = columnTimeBased / gridColumns;
		gridColumnBase = gridColumns * compas + columnRelative;
		controller.setCompas(compas);
		invalidate();
	}

	/**
	 * Inverse of setVisibleOffset, equal to gridColumnBase * timeSizeX, e.g. 25 * 40 = 1000; any
	 * sub-column part of the offset set earlier is lost.
	 */
	public int getVisibleOffset() {
		int columnRelative = gridColumnBase % gridColumns;
		int compas = gridColumnBase / gridColumns;
		return timeSizeX * compas * gridColumns + (columnRelative * timeSizeX);
	}
	
    public int getGridWidth() {
    	return getWidth() - initialX;
    }
    
	public int getCompas() {
		return gridColumnBase / gridColumns;
	}

	/**
	 * reference and other setters:
	 * 
	 * @param notes
	 */

	public void setNotes(ModelBankSynthNote[] notes, int octave) {
		this.notes = notes;
		currentNote = null;
		// shift limits:
		shiftXLimits = new ArrayList<Integer>();
		int shift;
		for (int i = 1; i < gridGroups; i++) {
			shift = this.initialX + (((timeSizeX*gridColumns)/gridGroups) + gridGroupsSpace) * i;
			shiftXLimits.add(shift);
		}
		shiftYLimits = new ArrayList<Integer>();
		for (int i = 1; i < notes.length; i++) {
			shift = this.initialY + (timeSizeY + gridRowSpace) * i;
			shiftYLimits.add(shift);
		}
		invalidate();
	}

	@Override
	public int getProgressPoints() {
		return gridColumns;
	}

	public int getTimeSizeX() {
		return timeSizeX;
	}

	@Override
	public void onPlayerProgressChange(float progress) {
		this.progress = progress;
		this.invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.invalidate();
		if (gridColumns > 0) {
			// timeSizeX
			int gridWidth = (w - initialX);
			timeSizeX = gridWidth / gridColumns;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (notes != null) {					

			// Clears the whole canvas to opaque black before any cell is drawn.
			canvas.drawPaint(backPaint);
			
			// current time column to be hilighted:
			int currentTime = -1;
			// The highlighted column is relative to the visible window, e.g. progress 0.5 with 16
			// columns gives (int) 8.5 = 8. Near the end, 0.99 gives 16, which matches no column,
			// so nothing is highlighted.
			if (progress > 0.0001) {
				currentTime = (int) ( (progress * (gridColumns + 1)) );
			}

			// horizontal lines & notes
			int left = 0, top = 0;
			int shiftNotes = 0, shiftTime = 0;
			int originHSB;
			
			// First pass: for each row, the key bitmap and note name, then every cell in its off
			// state.
			for (int i = 0; i < notes.length; i++) {

				ModelBankSynthNote note = notes[i];

				top = (timeSizeY * i) + initialY + shiftNotes;
				
				Paint paintNote;
				Bitmap bitNote;
				if (note.isWhite(controller.getBaseNote())) {
					paintNote = paintNoteWhite;
					if (note == currentNote) {
						bitNote = bitNoteSelectedWhite;
					} else {
						bitNote = bitNoteWhite;
					}
				} else {
					paintNote = paintNoteBlack;
					if (note == currentNote) {
						bitNote = bitNoteSelectedBlack;
					} else {
						bitNote = bitNoteBlack;
					}
				}

				canvas.drawBitmap(bitNote, 0, top, paintNote);
				// note name
				canvas.drawText(note.getNoteName(controller.getBaseNote()), 4, timeSizeY - 10 + top, paintNote);

				shiftNotes += gridRowSpace;

				shiftTime = 0;
				for (int j = gridColumns - 1; j >= 0; j--) {

					// group spacing:
					if (j % gridGroups == 0 && j != 0 && j != gridColumns) {
						shiftTime += gridGroupsSpace;
					}

					left = timeSizeX * j + initialX + shiftTime;

					// draw grid 1st pass:
					if (j == currentTime) {
						timeStampOffCurrent.setBounds(left, top, left + timeSizeX,
								top + timeSizeY);
						timeStampOffCurrent.draw(canvas);
					} else if (note.isStrong1()) {
						timeStampOffStrong1.setBounds(left, top, left + timeSizeX, top
								+ timeSizeY);
						timeStampOffStrong1.draw(canvas);
					} else if (note.isStrong5()) {
						timeStampOffStrong5.setBounds(left, top, left + timeSizeX, top
								+ timeSizeY);
						timeStampOffStrong5.draw(canvas);
					} else {
						timeStampOff.setBounds(left, top, left + timeSizeX, top
								+ timeSizeY);
						timeStampOff.draw(canvas);
					}

				}

			}
						
			// draw vertical dotted lines:
			float startX,startY=initialY;
			float stopY = getGridHeight();			
			int compasTimeOrigin = gridColumnBase % 4;
			originHSB=gridColumnBase%gridColumns;

			// double dotted:
			for (int i=0;i<gridGroups+1;i++) {
			    startX =
			    		initialX+
			    		(compasTimeOrigin*-1*timeSizeX) +
			    		(i*4*timeSizeX) +
			    		1;
			    if (startX >= initialX && originHSB != ((gridGroups-i)*4)) {
					canvas.drawLine(startX, startY, startX, stopY, paintDivision);
			    }
	    	}
			
						
			// note time-stamps:
			for (int i = 0; i < notes.length; i++) {
				ModelBankSynthNote note = notes[i];

				top = (timeSizeY * i) + initialY + shiftNotes;
				shiftNotes += gridRowSpace;

				shiftTime = 0;
				for (int j = gridColumns - 1; j >= 0; j--) {

					// group spacing:
					if (j % gridGroups == 0 && j != 0 && j != gridColumns) {
						shiftTime += gridGroupsSpace;
					}
					left = timeSizeX * j + initialX + shiftTime;

					// draw notes:
					int totalTimesTrimmed = gridColumnBase + j;

					int duration = note.getDurationRemaining(totalTimesTrimmed);
					if (duration > 0) {
						final int right = left + (timeSizeX * duration);

						if (j == currentTime) {
							timeStampOnCurrent.setBounds(left, top, right, top
									+ timeSizeY);
							timeStampOnCurrent.draw(canvas);
						} else {
							timeStampOn.setBounds(left, top, right, top + timeSizeY);
							timeStampOn.draw(canvas);
						}

					}

				}

			}

			// draw big dotted lines:
			startY=initialY;
			stopY = getGridHeight();			
			compasTimeOrigin = gridColumnBase % 4;
			originHSB=gridColumnBase%gridColumns;

			for (int i=0;i<gridGroups+1;i++) {
			    startX =
			    		initialX+
			    		(compasTimeOrigin*-1*timeSizeX) +
			    		(i*4*timeSizeX) +
			    		1;
			    if (startX >= initialX && (originHSB/4) == (gridGroups-i)) {
					canvas.drawLine(startX, startY, startX, stopY, paintDivisionStrong);
			    }
	    	}

			
		}
	}

	/**
	 * Controls:
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if( isEnabled ) {
			int action = event.getAction();
			// Parent scrolling is re-enabled on every ACTION_UP, even when the touch ends outside
			// the grid.
			if (action == MotionEvent.ACTION_UP) {
				// re-enable <parent> scrolling
				parent.stopDisableScroll();
			}
			int x = (int) event.getX();
			int y = (int) event.getY();
	
			// Rows are clamped, so touches above or below the grid act on the first or last note.
			ModelBankSynthNote note = getTouchNote(y);
			if (note != null) {
				int time;
				time = getTouchTime(x,note,false);
	
				// The time is absolute here, so columns from 64 up are ignored just like the -2
				// flag for points too far right.
				if (time < 0 || time >= 64) {
					if (time == -1) { // touch in note name column
	
						// toggle selected note:
						if (note == currentNote) {
							currentNote = null;
						} else {
							currentNote = note;
						}
	
						// controller currentNote:
						controller.onSelectNote(currentNote);
	
						// redraw because of hilight:
						invalidate();
					}
					// Leaving the grid cancels a gesture in progress, so a later ACTION_UP does
					// nothing.
					lastTime = -1;
				} else {
					// valid grid area:
					if (action == MotionEvent.ACTION_DOWN) {
						
						// The down position snaps to the start of any note under the finger, so
						// dragging from inside a note resizes it from its start.
						lastTime = getTouchTime(x,note,true);
						lastNote = note;
						lastNoteSounded = note.isPressed(lastTime);
						
						countMoves = 0;
					} else if (lastNote != null && lastTime != -1) {
						// Columns covered, counting both ends: a start at 10 with the finger at 13
						// gives 4; a finger left of the start gives 0 or less and nothing is
						// stretched.
						int timeDelta =  time - lastTime + 1;
	
						if (action == MotionEvent.ACTION_MOVE) {
							countMoves++;
							if (countMoves > MOVES_THRESHOLD) {
								if (timeDelta > 0) {
	
									lastNote.pressTemp(lastTime, timeDelta);
									if( !lastNoteSounded ) {
										controller.onChangeNote(lastNote, lastTime);
										lastNoteSounded = true;		
									}								
									invalidate();
	
								}
								// Only a drag spanning more than two columns stops the parent from
								// scrolling.
								if( timeDelta > 2 ) {
									// disable scroll to allow for grid drag
									parent.startDisableScroll();
								}
								return true;
							}
						}
	
						if (action == MotionEvent.ACTION_UP) {
							// A real drag commits the length shown during the moves; otherwise the
							// gesture is a tap and toggles the single start cell.
							if (countMoves > MOVES_THRESHOLD && timeDelta > 0) {
								lastNote.press(lastTime, timeDelta);
							} else {
								// touch Action up: toggle note & clock
								lastNote.toggle(lastTime);
							}
							// The controller hears about a gesture at most once, and not at all if
							// it started on a cell that was already pressed.
							if( !lastNoteSounded ) {
								controller.onChangeNote(lastNote, lastTime);
								lastNoteSounded = true;		
							}
							lastTime = -1;
							lastNote = null;
							invalidate();
						}
					}
					handled = true;
				}
				
			}
		}
		return handled;
	}

	/**
	 * Converts x to a column: -1 for the name column, -2 past 64 visible cells, otherwise
	 * absolute. With initialX 70, 40 px cells and gridColumnBase 16, x = 190 gives 120 / 40 = 3,
	 * then 19. With useHiChange, the start of a note covering that cell replaces it.
	 */
	private int getTouchTime(int x, ModelBankSynthNote note, boolean useHiChange) {
		int noteLineSize = 0;
		int time = x - initialX - noteLineSize;
		if (time < 0) {
			time = -1; // flag first column (name of note)
		} else {
			time /= timeSizeX;
			if (time >= 64) {
				time = -2; // flag outside range
			} else {
				if( !useHiChange ) {
					// actual screen position in grid for fluent move of notes:
					time = time + gridColumnBase;
				} else {
					// use the start time of the note under the touch, if any
					int originalTime = note.getOriginalTime(gridColumnBase+time);
					if( originalTime > -1) {
						time = originalTime;
					} else {
						time += gridColumnBase;
					}
				}
			}
		}
		return time;
	}

	/**
	 * y divided by row height, e.g. 130 / 54 gives row 2, clamped into range. setNotes must first
	 * have supplied at least one note.
	 */
	private ModelBankSynthNote getTouchNote(int y) {
		int noteLineSize = 0;
		int number = (y - initialY - noteLineSize) / timeSizeY;
		if (number < 0)
			number = 0;
		if (number >= notes.length)
			number = notes.length - 1;
		return notes[number];
	}

	/**
	 * Controls debug:
	 */
	public void debugEvent(MotionEvent event) {
	   String action="";
	   switch ( event.getAction() ) {
	      case MotionEvent.ACTION_CANCEL:
	          action="CANCEL";
	          break;
	      case MotionEvent.ACTION_DOWN:
	          action="DOWN";
	          break;
	      case MotionEvent.ACTION_OUTSIDE:
	          action="OUTSIDE";
	          break;
	      case MotionEvent.ACTION_MOVE:
	          action="MOVE";
	          break;
	      case MotionEvent.ACTION_UP:
	          action="UP";
	   }

	   //Log historical points:
	   for(int i=0;i<event.getHistorySize();i++) {
	     Log.v("Historical", "X: "+event.getHistoricalX(i)+" Y: "+event.getHistoricalY(i)+" Press: "+event.getHistoricalPressure(i));
	   }

	   //Log the current event's position and the current event
	   Log.v("Action: "+action+" Point: ", "X: "+event.getX()+" Y: "+event.getY()+" Press: "+event.getPressure());
	}
	
	/**
	 * Logs the same action name and point plus the note name, the given time and the gesture's
	 * start column.
	 */
	public void debugNote(ModelBankSynthNote note, int time, MotionEvent event) {
		String action="";
		switch ( event.getAction() ) {
	      case MotionEvent.ACTION_CANCEL:
	          action="CANCEL";
	          break;
	      case MotionEvent.ACTION_DOWN:
	          action="DOWN";
	          break;
	      case MotionEvent.ACTION_OUTSIDE:
	          action="OUTSIDE";
	          break;
	      case MotionEvent.ACTION_MOVE:
	          action="MOVE";
	          break;
	      case MotionEvent.ACTION_UP:
	          action="UP";
		}
		
		Log.v("Action: "+action+" Point: ", "X: "+event.getX()+" Y: "+event.getY()+" Press: "+event.getPressure());
		Log.v("Note", note.getNoteName(controller.getBaseNote())+" at "+time+" "+action+"    last time: "+lastTime);
		
	}
	
	/**
	 * The null and isRecycled checks let this run more than once without recycling a bitmap twice.
	 */
	public void onDestroy() {
		if( bitNoteBlack!=null && !bitNoteBlack.isRecycled() ) {
			bitNoteBlack.recycle();
			bitNoteBlack = null;
		}
		if( bitNoteSelectedBlack!=null && !bitNoteSelectedBlack.isRecycled() ) {
			bitNoteSelectedBlack.recycle();
			bitNoteSelectedBlack = null;
		}
		if( bitNoteWhite!=null && !bitNoteWhite.isRecycled() ) {
			bitNoteWhite.recycle();
			bitNoteWhite = null;
		}
		if( bitNoteSelectedWhite!=null && !bitNoteSelectedWhite.isRecycled() ) {
			bitNoteSelectedWhite.recycle();
			bitNoteSelectedWhite = null;
		}
	}
}
