package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.pellaro.android.Models.Bank.ModelBankArpeggiator;
import net.pellaro.android.Models.Bank.ModelBankSynth;
import net.pellaro.android.R;

/**
 * Arpeggiator custom view
 */
public class ArpGridView extends View {
	/**
	 * Display density scale
	 */
	final float scale = getContext().getResources().getDisplayMetrics().density;
	/**
	 * Model of bank
	 */
	protected ModelBankArpeggiator arp;
	/**
	 * Activity for callbacks
	 */
	protected ArpAct act;
	/**
	 * common paint
	 */
	private Paint paint;
	/**
	 * Key type of each note in an octave, used as index into the key bitmaps.
	 * It also decides how far the next key is shifted right:
	 * 0 by shiftX, 1 by shiftX / 2, 2 and 3 by shiftX + shiftX / 2
	 */
	private int [] notes =  {
		0,	// C
		1,	// C#
		2,	// D
		1,	// D#
		3,	// E
		0,	// F
		1,	// F#
		2,	// G
		1,	// G#
		2,	// A
		1,	// A#
		3	// B
	};
	/**
	 * Offset left accounts for additional space if key C is not the first to be drawn
	 */
	private int offsetLeft = (int)(0 * scale);	// offet does not apply
	/**
	 * Offset x axis for each key
	 */
	private int [] offsetsX;
	/**
	 * Top offset of the keys, main note markers are drawn above it
	 */
	private int offsetTop = (int)(20 * scale);
	/**
	 * Shift to X axis for keys
	 */
	private int shiftX = (int)(30 * scale);
	/**
	 * Current compas set during playback
	 */
	private int compas = 0;
	/**
	 * Bitmaps for notes
	 */
	private Bitmap[] bitNotesOn;
	private Bitmap[] bitNotesOff;
	/**
	 * Bitmap for main note depending on the active / inactive state
	 */
	private Bitmap bitMainOn;
	private Bitmap bitMainOff;

	/**
	 * Default constructor
	 * @param Context context
	 * @param AttributeSet attrs
	 */
	public ArpGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// load all the bitmaps
		paint = new Paint();
		bitMainOn = BitmapFactory.decodeResource(this.getResources(), R.drawable.arp_main_on);
		bitMainOff = BitmapFactory.decodeResource(this.getResources(), R.drawable.arp_main_off);
		bitNotesOn = new Bitmap[4];
		bitNotesOn[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.arp_keyon_a);
		bitNotesOn[1] = BitmapFactory.decodeResource(this.getResources(), R.drawable.arp_keyon_b);
		bitNotesOn[2] = BitmapFactory.decodeResource(this.getResources(), R.drawable.arp_keyon_c);
		bitNotesOn[3] = BitmapFactory.decodeResource(this.getResources(), R.drawable.arp_keyon_d);
		bitNotesOff = new Bitmap[4];
		bitNotesOff[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.arp_keyoff_a);
		bitNotesOff[1] = BitmapFactory.decodeResource(this.getResources(), R.drawable.arp_keyoff_b);
		bitNotesOff[2] = BitmapFactory.decodeResource(this.getResources(), R.drawable.arp_keyoff_c);
		bitNotesOff[3] = BitmapFactory.decodeResource(this.getResources(), R.drawable.arp_keyoff_d);
		// init offsets
		int pos = offsetLeft;
		// Each key's left edge is the running sum of the shifts of the keys before it, e.g. with
		// shiftX 30: C 0, C# 30, D 45, D# 90, E 105, F 150.
		this.offsetsX = new int[notes.length];
		for (int i = 0; i < notes.length; i++) {
			offsetsX[i] = pos;
			if (notes[i] == 0) {
				pos += shiftX;
			}
			if (notes[i] == 1) {
				pos += shiftX / 2;
			}
			if (notes[i] == 2 || notes[i] == 3) {
				pos += shiftX + shiftX / 2;
			}
		}
	}

	/**
	 * Sets arpeggiator model
	 * @param ArpAct act
	 * @param ModelBankArpeggiator arp
	 */
	public void setArpeggiator(ArpAct act, ModelBankArpeggiator arp) {
		this.arp = arp;
		this.act = act;
	}

	/**
	 * Logic for grid drawing
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (this.arp == null) return;

		// Main note markers are placed at an even shiftX spacing, not at the key offsets.
		int pos = (int)(0 * scale);
		// main notes
		for (int i = 0; i < this.notes.length; i++) {
			// A marker is drawn only for pressed notes, on or off depending on whether it is the
			// main note of the current compas.
			if (this.arp.isPressed(i, this.compas)) {
				canvas.drawBitmap((this.arp.isMainNote(i, this.compas)) ? bitMainOn : bitMainOff, pos, 0, paint);
			}
			pos += this.shiftX;
		}
		// notes
		for (int i = 0; i < this.notes.length; i++) {
			canvas.drawBitmap((this.arp.isPressed(i, this.compas)) ? bitNotesOn[this.notes[i]] : bitNotesOff[this.notes[i]], this.offsetsX[i], this.offsetTop, paint);
		}
	}

	/**
	 * On touch down selects a note or sets the main note
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!this.isEnabled()) return false;

		boolean result = false;
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch(action) {
			case MotionEvent.ACTION_DOWN: {
				// The first guess assumes even shiftX spacing, matching the marker row above the
				// keys.
				int note = (x - this.offsetLeft) / this.shiftX;
				if (note < 0 || note >= this.offsetsX.length) return result;
				//check if white or black
				if (!ModelBankSynth.NOTES_WHITE[note] && (y - this.offsetTop > this.bitNotesOff[1].getHeight())) {
					int diff = (x - this.offsetLeft) % this.shiftX;
					if (diff < this.shiftX / 2) {
						note -= 1;
					} else {
						note += 1;
					}
				}
				// Touches at or above offsetTop can only move the main note to an already pressed
				// note.
				if (y <= this.offsetTop && this.arp.isPressed(note, this.compas)) {
					this.arp.setMainNote(note, this.compas);
					invalidate();
					result = true;
				} else if (y > this.offsetTop) {
					this.act.OnNoteSelected(this.arp.getNote(note));
					result = true;
				}
				break;
			}
		}
		return result;
	}

	/**
	 * Makes sure the note bitmaps get released
	 */
	public void onDestroy() {
		// release
		for (int i = 0; i < this.bitNotesOff.length; i++) {
			// Recycled bitmaps are set to null so onDraw must not run after onDestroy; the main
			// note bitmaps are not released here.
			if (this.bitNotesOff[i] != null && !this.bitNotesOff[i].isRecycled()) {
				this.bitNotesOff[i].recycle();
				this.bitNotesOff[i] = null;
			}
		}
		for (int i = 0; i < this.bitNotesOn.length; i++) {
			if (this.bitNotesOn[i] != null && !this.bitNotesOn[i].isRecycled()) {
				this.bitNotesOn[i].recycle();
				this.bitNotesOn[i] = null;
			}
		}
	}
	/**
	 * @return int number of current compas
	 */
	public int getCompas() {
		return this.compas;
	}

	/**
	 * Sets current compas
	 * @param currentCompas
	 */
	public void setCompas(int currentCompas) {
		this.compas = currentCompas;
	}

}
