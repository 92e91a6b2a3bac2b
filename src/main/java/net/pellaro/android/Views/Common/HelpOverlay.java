package net.pellaro.android.Views.Common;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

/**
 * Overlay screen showing arrows.<br/>
 * Frequently used to show helpful tips on what are the buttons used for.
 */
public class HelpOverlay {
	/**
	 * Activity
	 */
	protected Activity unit;
	/**
	 * Display density of the unit
	 */
	final float scale;
	/**
	 * Array of all tips
	 */
	protected HelpTip[] tips;
	/**
	 * Overlay for tips
	 */
	protected LinearLayout linear;
	/**
	 * Overlay to indicate exact position of which tip is defined
	 */
	protected LinearLayout linearArrow;
	/**
	 * Button to restore the minimized tips
	 */
	protected Button bHint;
	/**
	 * Current tip index
	 */
	protected int cursor = 0;
	/**
	 * If the tips window is minimized, e.g. after the user closes it
	 */
	protected static boolean minimized = false;

	/**
	 * Text view of the tip title
	 */
	protected TextView textTipTitle;
	/**
	 * Text view of the tip
	 */
	protected TextView textTip;
	/**
	 * Image view of the arrow
	 */
	protected ImageView arrow;
	/**
	 * Image view of the tip
	 */
	protected ImageView image;
	/**
	 * Button closing the tip form
	 */
	protected ImageButton btnClose;
	/**
	 * Button hint next
	 */
	protected Button btnNext;

	/**
	 * Default constructor
	 * @param Activity unit
	 * @param HelpTip[] tips
	 */
	public HelpOverlay(Activity unit, HelpTip[] tips) {
		this.unit = unit;
		this.scale = unit.getResources().getDisplayMetrics().density;
		// The overlay layouts are added to the activity only once; a second HelpOverlay on the
		// same activity reuses the views already there.
		if (unit.findViewById(R.id.LinearTips) == null) {
			LayoutInflater inflater = LayoutInflater.from(unit.getApplicationContext());
			ViewGroup.LayoutParams layoutOverlay = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			this.unit.addContentView(inflater.inflate(R.layout.help_overlay, null), layoutOverlay);
			ViewGroup.LayoutParams layoutArrow = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			this.unit.addContentView(inflater.inflate(R.layout.help_arrow, null), layoutArrow);
		}

		this.tips = tips;

		this.linear = (LinearLayout) unit.findViewById(R.id.LinearTips);
		// Consumes clicks on the tip panel so they do not reach the views beneath it.
		this.linear.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ignore click if it is in tip overlay, prevent to hide
			}
		});

		this.linearArrow = (LinearLayout) unit.findViewById(R.id.LinearArrow);

		this.bHint = (Button) unit.findViewById(R.id.ButtonHint);
		if (this.bHint != null) {
			this.bHint.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// minimized is static, so restoring or closing here applies to every
					// HelpOverlay until changed again.
					minimized = false;
					show();
				}
			});
		}

		this.textTipTitle = (TextView) unit.findViewById(R.id.TextTipTitle);
		this.textTip = (TextView) unit.findViewById(R.id.TextTip);
		this.arrow = (ImageView) unit.findViewById(R.id.ImageArrow);

		this.image = (ImageView) unit.findViewById(R.id.ImageTip);

		this.btnClose = (ImageButton) unit.findViewById(R.id.ButtonTipClose);
		this.btnClose.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				minimized = true;
				show();
			}
		});

		this.btnNext = (Button) unit.findViewById(R.id.ButtonTipNext);
		this.btnNext.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cursor can reach tips.length; show() then returns without touching the views, so
				// the last tip stays on screen.
				if (cursor < HelpOverlay.this.tips.length) {
					cursor++;
					show();
				}
			}
		});
	}

	/**
	 * Makes every tip wait for a change before advancing
	 */
	public void setWaitOnAllTips() {
		for (int i = 0; i < tips.length; i++) {
			tips[i].setWaitChange();
		}
	}


	/**
	 * Updates linearlayout regarding settings of the
	 * current tip
	 */
	private void show() {
		// Guards against a cursor moved past the last tip by the next button or makeChange.
		if ((cursor < 0) || (cursor >= tips.length)) return;

		HelpTip tip = tips[cursor];
		String title = "";
		// A title of -1 means no title; the minimized hint button then shows an empty label.
		if (tip.title != -1) {
			title = unit.getString(R.string.tutorial) + " - " + unit.getString(tip.title);
		}

		if (minimized) {
			linearArrow.setVisibility(View.GONE);
			linear.setVisibility(View.GONE);
			if (bHint != null) {
				bHint.setVisibility(View.VISIBLE);
				bHint.setText(title);
			}

		} else {
			if (bHint != null) {
				bHint.setVisibility(View.GONE);
			}

			// A text of -1 shows only the arrow, without the tip panel.
			if (tip.text != -1) {
				linear.setVisibility(View.VISIBLE);
			} else {
				linear.setVisibility(View.GONE);	// just arrow
			}

			linearArrow.setVisibility(View.VISIBLE);
			// configure

			this.textTipTitle.setText(title);

			int img = tip.getImage();
			if (img == -1) {
				image.setVisibility(View.GONE);
			} else {
				image.setVisibility(View.VISIBLE);
				image.setImageResource(img);
			}

			if (tip.text != -1) {
				this.textTip.setText(tip.getText());
			} else {
				this.textTip.setText("");
			}

			FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) linear.getLayoutParams();
			linearParams.gravity = tip.getGravity();
			linear.setLayoutParams(linearParams);
			linearArrow.setGravity(tip.getArrowGrav());

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
			// Tip coordinates are in dp; adding 0.5 rounds to the nearest pixel, e.g. 10 dp at
			// density 1.5 gives 15 px.
			int x = (int) (tip.getX() * scale + 0.5f);
			int y = (int) (tip.getY() * scale + 0.5f);
			int right = x;
			int bottom = y;
			// For centred arrows the right and bottom margins are zero so the arrow is offset only
			// from the left and top.
			if ((tip.getArrowGrav() == Gravity.CENTER_HORIZONTAL) || (tip.getArrowGrav() == Gravity.CENTER)) {
				right = 0;
			}
			if ((tip.getArrowGrav() == Gravity.CENTER_VERTICAL) || (tip.getArrowGrav() == Gravity.CENTER)) {
				bottom = 0;
			}
			layoutParams.setMargins(x, y, right, bottom);
			arrow.setLayoutParams(layoutParams);
			arrow.setBackgroundDrawable(Util.getAnimatedArrow(unit, tip.getRotation()));
			// The arrow keeps its picture's size, whatever room its margins leave.
			layoutParams.width = arrow.getBackground().getIntrinsicWidth();
			layoutParams.height = arrow.getBackground().getIntrinsicHeight();

			// getAnimatedArrow must return an AnimationDrawable, otherwise this cast fails.
			AnimationDrawable frameAnimation = (AnimationDrawable) arrow.getBackground();
			frameAnimation.start();

			// No next button on the last tip, or on a tip that waits for makeChange to advance it.
			if (this.cursor >= this.tips.length - 1) {
				btnNext.setVisibility(View.GONE);
			} else if (tip.waitChange) {
				btnNext.setVisibility(View.GONE);	// wait the change
			} else {
				btnNext.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Tell help overlay that cursor should advance to the next
	 * tip in case the required condition has been reached
	 */
	public void makeChange() {
		if (cursor >= tips.length) return;

		// Only tips waiting for a change are advanced; calls on other tips are ignored.
		if (tips[cursor].waitChange) {
			cursor++;
			start();
		}
	}
	/**
	 * Shows help overlay information
	 */
	public void start() {
		// Past the last tip the overlay is hidden instead of shown.
		if (cursor >= tips.length) {
			linear.setVisibility(View.GONE);
			linearArrow.setVisibility(View.GONE);
			return;
		}

		show();
	}

	/**
	 * Hides overlay
	 */
	public void stop() {
		linear.setVisibility(View.GONE);
		linearArrow.setVisibility(View.GONE);
	}
}
