package net.pellaro.android.Views.Common;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {
	public TextProgressBar(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setText(String text) {}
}
