package net.pellaro.android.Views.Common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

/**
 * Helper class for one tip info
 */
public class HelpTip {
	/**
	 * Title of tip
	 */
	protected int title;
	/**
	 * Text of tip
	 */
	protected int text;
	/**
	 * Image of tip
	 */
	protected int image = -1;
	/**
	 * Gravity of tip
	 */
	protected int grav;
	/**
	 * Rotation degree of tip image
	 */
	protected int degree;
	/**
	 * X coord
	 */
	protected int x;
	/**
	 * Y coord
	 */
	protected int y;
	/**
	 * Gravity of arrow
	 */
	protected int arrowGrav;
	/**
	 * If the tip advances only after a change has been made
	 */
	public boolean waitChange = false;


	/**
	 * Default constructor
	 * @param int title
	 * @param int text
	 * @param int degree
	 * @param int grav
	 * @param int arrowGrav
	 * @param int x
	 * @param int y
	 */
	public HelpTip(int title, int text, int degree, int grav, int arrowGrav, int x, int y) {
		// title and text are resource ids, with -1 meaning none, as HelpOverlay checks.
		this.title = title;
		this.text = text;
		this.grav = grav;
		this.degree = degree;

		// x and y are in dp and are scaled by display density when the arrow is placed.
		this.x = x;
		this.y = y;

		this.arrowGrav = arrowGrav;
	}
	/**
	 * @return int
	 */
	public int getText() {
		return this.text;
	}

	/**
	 * @return int
	 */
	public int getGravity() {
		return this.grav;
	}

	/**
	 * @return int
	 */
	public int getRotation() {
		return this.degree;
	}
	/**
	 * @return int
	 */
	public int getX() {
		return this.x;
	}
	/**
	 * @return int
	 */
	public int getY() {
		return this.y;
	}
	/**
	 * @return int
	 */
	public int getArrowGrav() {
		return this.arrowGrav;
	}
	/**
	 * @param int image
	 */
	public void setImage(int image) {
		this.image = image;
	}
	/**
	 * @return HelpTip
	 */
	public HelpTip setWaitChange() {
		// Returns this so it can be chained on a newly built tip.
		this.waitChange = true;
		return this;
	}
	/**
	 * @return image or -1 if there has not been set any
	 */
	public int getImage() {
		return this.image;
	}

	/**
	 * Returns rotated bitmap drawable
	 * @param Activity unit
	 * @param int rotate
	 * @param int res
	 * @return
	 */
	protected BitmapDrawable getRotatedImage(Activity unit, int rotate, int res) {
		// decode the source bitmap, a rotated copy becomes the result image
		Bitmap bitmapOrg = BitmapFactory.decodeResource(unit.getResources(), res);
 		int width = bitmapOrg.getWidth();
 		int height = bitmapOrg.getHeight();
 		Matrix matrix = new Matrix();
 		matrix.postRotate(rotate);
 		// The rotated copy may have different dimensions than the source; filtering smooths the
 		// rotated pixels.
 		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
 		return new BitmapDrawable(rotatedBitmap);
	}
}
