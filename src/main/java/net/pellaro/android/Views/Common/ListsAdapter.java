package net.pellaro.android.Views.Common;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

import android.widget.BaseAdapter;

public abstract class ListsAdapter extends BaseAdapter {
	public Object getItem(int position) { return null; }
	public long getItemId(int position) { return position; }
}
