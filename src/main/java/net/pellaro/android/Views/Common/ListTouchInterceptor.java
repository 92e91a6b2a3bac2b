package net.pellaro.android.Views.Common;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.pellaro.android.R;

/**
 * List whose rows are reordered by dragging them by their handle (the row's ImageDrag view): the
 * row follows the finger, and on release it is dropped on the row under the finger
 * (DropListener.drop), or removed (RemoveListener.remove) when it was dragged sideways past half
 * the list's width. Without listeners it is a plain list.
 */
public class ListTouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;

	/** Row being dragged, its own background, its position and where the drag started. */
	private View dragView;
	private Drawable dragBackground;
	private int dragFrom = INVALID_POSITION;
	private float startX, startY;

	public ListTouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		removeListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
			int x = (int)ev.getX(), y = (int)ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// The child index is the adapter position minus the first visible position.
				View row = getChildAt(position - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.ImageDrag);
				if (handle != null) {
					Rect bounds = new Rect();
					handle.getDrawingRect(bounds);
					offsetDescendantRectToMyCoords(handle, bounds);
					// Only the handle's horizontal band is checked; pointToPosition has already
					// placed y in this row.
					if (x >= bounds.left && x <= bounds.right) {
						dragView = row;
						dragBackground = row.getBackground();
						dragFrom = position;
						startX = ev.getX();
						startY = ev.getY();
						dragView.setBackgroundResource(R.color.dragndrop_background);
						// A dialog that scrolls keeps the drag for the list.
						getParent().requestDisallowInterceptTouchEvent(true);
						// Taking the gesture sends the rest of it to onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragView == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragView.setTranslationX(ev.getX() - startX);
			dragView.setTranslationY(ev.getY() - startY);
			break;
		case MotionEvent.ACTION_UP:
		// Cancel restores the row just as release does, but calls no listener.
		case MotionEvent.ACTION_CANCEL:
			int from = dragFrom;
			dragView.setTranslationX(0);
			dragView.setTranslationY(0);
			// Restores the row's own background, which may be null.
			dragView.setBackgroundDrawable(dragBackground);
			dragView = null;
			dragFrom = INVALID_POSITION;
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				// Remove wins over drop. It needs more than half the width sideways, e.g. over 300
				// px in a 600 px list.
				if (removeListener != null && Math.abs(ev.getX() - startX) > getWidth() / 2) {
					removeListener.remove(from);
				} else if (dropListener != null) {
					dropListener.drop(from, targetPosition(ev.getY()));
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Position of the row under y, by the rows' laid-out bounds (the dragged row is moved only
	 * in drawing); above the list gives the first visible row, below it the last.
	 */
	private int targetPosition(float y) {
		int target = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			if (y >= getChildAt(i).getTop()) {
				target = getFirstVisiblePosition() + i;
			}
		}
		// Never past the last adapter item.
		return Math.min(target, getCount() - 1);
	}
}
