package net.pellaro.android.Views.Common;

import android.widget.BaseAdapter;

/**
 * Base of the app's list adapters. Each subclass reads its rows from its own model by position,
 * so the row id is the position: context menus use AdapterContextMenuInfo.id as the index.
 */
public abstract class ListsAdapter extends BaseAdapter {

	/**
	 * The position itself, not a model object; subclasses read their rows by it.
	 */
	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return position;
	}
}
