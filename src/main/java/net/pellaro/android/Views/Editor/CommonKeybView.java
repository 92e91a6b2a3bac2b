/*
 * Draws a row of twelve keyboard keys from four pairs of pressed and released bitmaps, and reports
 * taps as key indexes 0 to 11. The constructor works out each key's left edge from the notes shape
 * table. For every index, onDraw asks the listener whether the key is pressed, which picks the
 * bitmap and adds a name label, and whether it is a detected note, which adds an orange "(*)"
 * marker. onTouchEvent turns a down touch into an index and passes it to onNoteSelectedlistener.
 * Nothing is drawn until setListener is called.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.pellaro.android.Models.Bank.ModelBankSynth;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class CommonKeybView extends View {
	final float scale = getContext().getResources().getDisplayMetrics().density;
	/**
	 * Each entry picks one of the four bitmap shapes for that key and how far the next key starts
	 * along the row.
	 */
	private int[] notes = new int[] { 0, 1, 2, 1, 3, 0, 1, 2, 1, 2, 1, 3 };
	private int offsetTop, offsetLeft, shiftX;
	private Paint paintNoteWhite, paintNoteBlack, paintNoteDetected, paint;
	private Bitmap[] bitNotesOn, bitNotesOff;
	private int offsetsX[];

	public CommonKeybView(Context context, AttributeSet attrs) {
		super(context, attrs);
		offsetTop = (int) (0 * scale);
		offsetLeft = (int) (0 * scale);
		shiftX = (int) (30 * scale);

		paintNoteWhite = new Paint();
		// The extra 0.5 rounds the density-scaled size to the nearest pixel instead of cutting it
		// off.
		paintNoteWhite.setTextSize(14 * scale + 0.5f);
		paintNoteWhite.setStyle(Paint.Style.FILL);
		paintNoteWhite.setAntiAlias(true);
		paintNoteWhite.setColor(Color.WHITE);
		paintNoteWhite.setTypeface(Util.fontNormal);
		paintNoteWhite.setTextAlign(Paint.Align.CENTER);
		paintNoteBlack = new Paint(paintNoteWhite);
		paintNoteDetected = new Paint(paintNoteWhite);

		paintNoteDetected.setTextSize(14 * scale + 0.5f);
		paintNoteDetected.setColor(Color.parseColor("#FBB03B"));
		paint = new Paint();

		bitNotesOn = new Bitmap[4];
		bitNotesOn[0] = BitmapFactory.decodeResource(getResources(), R.drawable.arp_keyon_a);
		bitNotesOn[1] = BitmapFactory.decodeResource(getResources(), R.drawable.arp_keyon_b);
		bitNotesOn[2] = BitmapFactory.decodeResource(getResources(), R.drawable.arp_keyon_c);
		bitNotesOn[3] = BitmapFactory.decodeResource(getResources(), R.drawable.arp_keyon_d);

		bitNotesOff = new Bitmap[4];
		bitNotesOff[0] = BitmapFactory.decodeResource(getResources(), R.drawable.arp_keyoff_a);
		bitNotesOff[1] = BitmapFactory.decodeResource(getResources(), R.drawable.arp_keyoff_b);
		bitNotesOff[2] = BitmapFactory.decodeResource(getResources(), R.drawable.arp_keyoff_c);
		bitNotesOff[3] = BitmapFactory.decodeResource(getResources(), R.drawable.arp_keyoff_d);

		// Each step adds the full width after shape 0, half a width after shape 1, and one and a
		// half widths after shapes 2 and 3. At density 1 (shiftX 30) this gives the edges 0, 30,
		// 45, 90, 105, 150, 180, 195, 240, 255, 300 and 315.
		offsetsX = new int[notes.length];
		int left = offsetLeft;
		for (int i = 0; i < notes.length; i++) {
			offsetsX[i] = left;
			if (notes[i] == 0)
				left = left + shiftX;
			if (notes[i] == 1)
				left = left + shiftX / 2;
			if (notes[i] == 2 || notes[i] == 3)
				left = left + shiftX + shiftX / 2;
		}
	}

	CommonKeybViewListener listener;

	public static interface CommonKeybViewListener {
		public boolean isPressed(int index);

		public boolean isDetectedNote(int index);

		public void onNoteSelectedlistener(int index);
	}

	public void setListener(CommonKeybViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (listener != null) {
			Bitmap bitmap;
			for (int i = 0; i < notes.length; i++) {
				boolean pressed = listener.isPressed(i);
				if (pressed)
					bitmap = bitNotesOn[notes[i]];
				else
					bitmap = bitNotesOff[notes[i]];

				canvas.drawBitmap(bitmap, offsetsX[i], offsetTop, paint);
				if (pressed) {
					// Names of keys flagged white are drawn 20 pixels above the view's bottom, and
					// the others 45 dp from the top, each centred on the key bitmap.
					if (ModelBankSynth.NOTES_WHITE[i])
						canvas.drawText(ModelBankSynth.NOTES_NAMES[i], offsetsX[i] + bitNotesOn[notes[i]].getWidth() / 2, getHeight() - 20, paintNoteWhite);
					else
						canvas.drawText(ModelBankSynth.NOTES_NAMES[i], offsetsX[i] + bitNotesOn[notes[i]].getWidth() / 2, 45 * scale, paintNoteBlack);
				}
				if (listener.isDetectedNote(i))
					canvas.drawText("(*)", offsetsX[i] + bitNotesOn[notes[i]].getWidth() / 2, 15 * scale, paintNoteDetected);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		boolean processed = false;
		int action = event.getAction();
		int x = (int) event.getX(), y = (int) event.getY();

		if (action == MotionEvent.ACTION_DOWN) {
			// Divides the row into equal columns of shiftX; with shiftX 30, x = 50 gives column 1.
			int note = (x - offsetLeft) / shiftX;
			if (note >= 0 && note < offsetsX.length) {
				// Below a black key: pick the neighbouring white key depending on the touched half
				if (!ModelBankSynth.NOTES_WHITE[note] && offsetTop + y > bitNotesOff[1].getHeight()) {
					int diff = (x - offsetLeft) % shiftX;
					if (diff < shiftX / 2)
						note = note - 1;
					else
						note = note + 1;
				}
				// Only down events inside the keys' top edge are reported and consumed; moves and
				// ups return false.
				if (y > offsetTop) {
					listener.onNoteSelectedlistener(note);
					processed = true;
				}
			}
		}

		return processed;
	}

	/**
	 * Recycles every key bitmap and nulls its entry, so a second call skips them; the view should
	 * not be drawn afterwards.
	 */
	public void onDestroy() {
		for (int i = 0; i < bitNotesOff.length; i++) {
			if (bitNotesOff[i] != null && !bitNotesOff[i].isRecycled()) {
				bitNotesOff[i].recycle();
				bitNotesOff[i] = null;
			}
		}
		for (int i = 0; i < bitNotesOn.length; i++) {
			if (bitNotesOn[i] != null && !bitNotesOn[i].isRecycled()) {
				bitNotesOn[i].recycle();
				bitNotesOn[i] = null;
			}
		}
	}
}
