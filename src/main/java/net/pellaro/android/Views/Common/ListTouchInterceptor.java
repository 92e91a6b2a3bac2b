package net.pellaro.android.Views.Common;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListTouchInterceptor extends ListView {
	public interface DropListener { void drop(int from, int to); }
	public interface RemoveListener { void remove(int which); }
	public ListTouchInterceptor(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setDropListener(DropListener l) {}
	public void setRemoveListener(RemoveListener l) {}
}
