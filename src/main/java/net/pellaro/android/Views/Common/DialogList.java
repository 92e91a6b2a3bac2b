/*
 * Shows a full-screen, untitled dialog with a titled list of strings, optionally scrolled to a
 * preselected item. A tap reports the position to the listener and then dismisses the dialog. The
 * inner adapter draws each row with an optional icon, a lock badge for positions listed as paid
 * and a new badge for positions listed as new. Rows read these fields when they are drawn, so they
 * should be set before the dialog is shown.
 */
package net.pellaro.android.Views.Common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;

public class DialogList extends Dialog{
	
	String title;
	String items[];
	DialogListListener listener;
	ListView listView;
	/**
	 * When set, it must hold one drawable id per item, indexed by list position.
	 */
	int itemsIcons[] = null;
	int selected = -1;
	/**
	 * Item positions that get a lock badge; the empty default means no row shows one.
	 */
	int paidItems[] = new int[0];
	int newItems[] = new int[0];
	/**
	 * Picks the badge image for paid positions: unlocked when true, locked when false.
	 */
	boolean arePaid = false;


	public DialogList(Context context, String title, String[] items) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.items = items;
		setCanceledOnTouchOutside(true);
	}
	
	public DialogList(Context context, String title, String[] items, int selected) {
		super(context, R.style.PellaroThemeDialog);
		this.title = title;
		this.items = items;
		this.selected = selected;
		setCanceledOnTouchOutside(true);
	}


	public void setListener(DialogListListener listener) {
		this.listener = listener;
	}
	
	public void setPaidItems(int[] items, boolean paid) {
		this.paidItems = items;
		this.arePaid = paid;
	}
	
	public void setNewItems(int[] items) {
		this.newItems = items;
	}
	
	public void setIcons(int[] icons) {
		this.itemsIcons = icons;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.dialog_list);
		((TextView)findViewById(R.id.alertTitle)).setText(title);
		listView = (ListView)findViewById(R.id.ListView);
		// A transparent cache hint stops the list from drawing an opaque background behind its
		// rows while scrolling over the dialog theme.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				listener.onOptionSelected(pos);
				DialogList.this.dismiss();
			}
		});
		listView.setFastScrollEnabled(true);
		listView.setAdapter(new DialogListAdapter());
		// A negative value means no preselection; otherwise the list opens scrolled to that item.
		if (selected >= 0) listView.setSelection(selected);
	}

	public class DialogListAdapter extends ListsAdapter {
		class ViewHolder { ImageView icon; TextView name; ImageView lock; ImageView imageNew; }
		private LayoutInflater inflater;
		
		public DialogListAdapter() {
			this.inflater = LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			ViewHolder holder;

			// Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
			// only when none is passed in, and reused rows read the holder back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dialog_list_item, null);
				holder = new ViewHolder();

				holder.icon = (ImageView)convertView.findViewById(R.id.ImageIcon);
				holder.name = (TextView)convertView.findViewById(R.id.TextName);
				holder.lock = (ImageView)convertView.findViewById(R.id.ImageLock);
				holder.imageNew = (ImageView)convertView.findViewById(R.id.ImageNew);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}


			// icon
			if (itemsIcons == null) {
				// One icon setting covers the whole list, so a recycled row never needs its icon
				// made visible again.
				holder.icon.setVisibility(View.GONE);
			} else {
				holder.icon.setImageResource(itemsIcons[position]);
			}
			
			// lock
			if (Util.inArray(paidItems, position)) {
				holder.lock.setVisibility(View.VISIBLE);
				if (arePaid) {
					holder.lock.setImageResource(R.drawable.unlocked);
				} else {
					holder.lock.setImageResource(R.drawable.locked);
				}
			} else {
				holder.lock.setVisibility(View.GONE);
			}
			
			// new
			if (Util.inArray(newItems, position)) {
				holder.imageNew.setVisibility(View.VISIBLE);
			} else {
				holder.imageNew.setVisibility(View.GONE);
			}
			
			// name
			holder.name.setText(items[position]);
			return convertView;
		}

	}
	
	public interface DialogListListener {
		public void onOptionSelected(int option);
	}

}
