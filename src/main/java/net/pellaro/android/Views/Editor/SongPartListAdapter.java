/*
 * Fills the song editor's list with one row per song part, each showing the part name and
 * act.loopsByCompas time cells for the compas being shown. Cell i on compas c maps to the part's
 * time index loopsByCompas*c+i. A positive value is drawn as an "on" cell with its number. Tapping
 * a cell toggles that time, and tapping the row asks the activity to edit the part.
 */
package net.pellaro.android.Views.Editor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelBankSongPart;
import net.pellaro.android.R;
import net.pellaro.android.Utils.ExceptionLoopsInfo;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.ListsAdapter;

/**
 * Adapter for listview of song parts ( song editor )
 * 
 *
 */

public class SongPartListAdapter extends ListsAdapter {
	
	ModelBankSong song;
	SongAct act;
	private LayoutInflater inflater;
	/**
	 * Index of the compas whose cells are drawn; setCompas only stores it, so the caller must
	 * refresh the list to show the change.
	 */
	int currentCompas=0;
	
	// Constructor
	public SongPartListAdapter( SongAct act, ModelBankSong song) {
		this.song=song;
		this.act=act;
        this.inflater = LayoutInflater.from(act);
	};

	
	@Override
	public int getCount() {
		return song.getParts().size();
	}
	
	public void setCompas(int compas) {
		this.currentCompas=compas;
	}
	
	public int getCompas() {
		return currentCompas;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ModelBankSongPart part=song.getParts().get(position);
		ViewHolder holder;
		int i;
		
		if(convertView==null) {
			// Inflating and the id lookups happen only for new rows; recycled rows reuse the
			// cached holder.
			convertView=inflater.inflate(R.layout.song_row, null);
			holder=new ViewHolder();
			holder.group=(LinearLayout) convertView.findViewById(R.id.LinearLoop);
			holder.name=(TextView)convertView.findViewById(R.id.TextName);
			holder.textTimes=new TextView[act.loopsByCompas];
			for(i=0;i<act.loopsByCompas;i++) {
				// Requires the cell ids to follow TextTime0 one by one, e.g. cell 2 is
				// TextTime0+2.
				holder.textTimes[i]=(TextView) convertView.findViewById(R.id.TextTime0+i);
				// Cells get tags -1, -2 and so on, while the row group gets its non-negative
				// position below, so the two can be told apart.
				holder.textTimes[i].setTag(new Integer(-1*(i+1)));				
				act.registerForContextMenu(holder.textTimes[i]);
			}
			convertView.setTag(holder);

			Util.changeFont((ViewGroup) convertView);
			
		}
		else {
			holder=(ViewHolder)convertView.getTag();
		}

		// Listeners
		 OnClickListener editListener=new OnClickListener() {	
				@Override
				public void onClick(View v) {
					act.editSongPart(part);
				}
			};
		 holder.group.setOnClickListener(editListener);
		 holder.group.setTag(new Integer(position));
		 act.registerForContextMenu(holder.group);
		 OnClickListener timeListener=new OnClickListener() {
			 public void onClick(View v) {
				 if(act.isEnabled) {
					 // Cell index recovered from the id offset, the reverse of the lookup used
					 // when the row was built.
					 int time=v.getId()-R.id.TextTime0;
					 try {
						// With 4 loops per compas, compas 2 and cell 1, time index 9 is toggled;
						// if the part rejects it, its message is shown as a toast and the list is
						// not refreshed.
						part.toggleTime((act.loopsByCompas*currentCompas)+time);
						notifyDataSetChanged();
						act.updateCompas(0);
					} catch (ExceptionLoopsInfo e) {
						Util.showToast(act, e.getMessage());
					}
				 }
			 }
		 };
		 
		 for(i=0;i<act.loopsByCompas;i++) {
			 holder.textTimes[i].setOnClickListener(timeListener);
		 }

		// Loop name
		holder.name.setText(part.getName());

		// Time
		for(i=0;i<act.loopsByCompas;i++) {
			int time=part.getTime(act.loopsByCompas*currentCompas+i);
			// Zero or negative values show as empty "off" cells.
			if(time>0) {
				holder.textTimes[i].setText(Integer.toString(time));
				holder.textTimes[i].setBackgroundResource(R.drawable.song_grid_on);
			}
			else {
				holder.textTimes[i].setText("");
				holder.textTimes[i].setBackgroundResource(R.drawable.song_grid_off);
			}
		}
		
		return convertView;
	}
	


	class ViewHolder {  
		LinearLayout group;
		TextView name;
		TextView[] textTimes;
    }
	
}
