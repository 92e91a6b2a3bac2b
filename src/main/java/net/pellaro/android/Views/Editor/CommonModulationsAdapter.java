/*
 * Supplies the waveform names from a string-array resource to a spinner, with an icon for each
 * position. Drop-down rows are inflated from a row layout, and a ViewHolder is cached in each
 * row's tag so recycled rows skip the child lookups. The collapsed spinner view depends on
 * completeView: either a restyled copy of the drop-down row or a bare icon. When withSampleAndHold
 * is false, the count drops the last array entry, so that entry is never offered.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.ListsAdapter;

public class CommonModulationsAdapter extends ListsAdapter implements SpinnerAdapter  {

	private Context act;
	public String[] modulations;
	/**
	 * Chosen at construction. True makes getView show icon plus name; false shows the icon alone.
	 */
	private boolean completeView;
	private boolean withSampleAndHold;
	private LayoutInflater inflater;
	
	public CommonModulationsAdapter(Context act, boolean withSampleAndHold, boolean completeView) {
		this.act = act;
		this.modulations = this.act.getResources().getStringArray(R.array.waveforms);
		this.completeView = completeView;
		this.withSampleAndHold = withSampleAndHold;
	    inflater = LayoutInflater.from(act);		
	}

	/**
	 * In complete mode this reuses getDropDownView and then shrinks and recolours the row, relying
	 * on the row's tag being a ViewHolder. Otherwise it builds a new ImageView on every call and
	 * ignores convertView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (completeView) {
			view = getDropDownView(position, convertView, parent);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.linear.setMinimumHeight(20);
			holder.name.setTextSize(14);
			holder.name.setTextColor(act.getResources().getColor(R.drawable.white));
		} 
		else {
			ImageView imageView = new ImageView(act);
			imageView.setImageResource(getImage(position));
			view = imageView;
		}
		return view;
	}

	
	/**
	 * Example: if the array holds six names and the flag is false, this returns 5, so position 5
	 * (the sample-and-hold icon in getImage) is never requested.
	 */
	public int getCount() {
		int count = modulations.length;
		if (!withSampleAndHold) // If no SampleAndHold view excluse that option
			count--;
		return count;
	}

	public String getItem(int pos) {
		return modulations[pos];
	}

	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Observers are dropped because the names come from a fixed resource array and never change
	 * after construction.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	public boolean hasStableIds() {
		return false;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 0;
	}

	public boolean isEmpty() {
		return false;
	}	
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	    if (convertView == null) {
	        convertView = inflater.inflate(R.layout.row_icon_text, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.TextName);
			holder.image = (ImageView) convertView.findViewById(R.id.ImageIcon);
			holder.linear = (LinearLayout) convertView.findViewById(R.id.Linear);
	        convertView.setTag(holder);
	        Util.changeFont((ViewGroup) convertView);
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
		holder.name.setText(modulations[position]);
		holder.image.setImageResource(getImage(position));        
	    return convertView;		
	}
		
	/**
	 * Maps positions 0 to 5 to icon ids in the same order as the waveform names. Any other
	 * position returns 0.
	 */
	public int getImage(int position) {
		int imageId = 0;
		switch (position) {
		case 0: imageId = R.drawable.ico_mod_sine; break;
		case 1: imageId = R.drawable.ico_mod_square; break;
		case 2: imageId = R.drawable.ico_mod_sawup; break;
		case 3: imageId = R.drawable.ico_mod_sawdown; break;
		case 4: imageId = R.drawable.ico_mod_triangle; break;
		case 5: imageId = R.drawable.ico_mod_sampleandhold; break;
		default:
		}
		return imageId;
	}
	
	class ViewHolder {
		ImageView image;
		TextView name;
		LinearLayout linear;
	}

}
