package net.pellaro.android.Views.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroller of the editors' views, declared in layouts; subclasses change how it
 * handles touches.
 */
public class ViewScrollView extends ScrollView {

	/**
	 * This is the constructor that layout inflation calls; subclasses need the same one.
	 */
	public ViewScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
