package net.pellaro.android.Views.Common;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ViewScrollView extends ScrollView {
	public ViewScrollView(Context context, AttributeSet attrs) { super(context, attrs); }
}
