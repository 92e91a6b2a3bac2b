/*
 * Binds a list of effects to list rows that show each effect's name and two toggles: mute, drawn
 * with bypass icons, and solo. Rows are reused through a holder kept in the view's tag. Each bind
 * attaches new click listeners that change the shared effect objects in place and then call
 * notifyDataSetChanged, so the icons are redrawn from model state. Solo is exclusive across the
 * list, and turning solo on clears that effect's mute.
 */
package net.pellaro.android.Views.Editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.pellaro.android.Models.Bank.ModelEffect;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.ListsAdapter;

class CommonEffectListAdapter extends ListsAdapter {
	
	/**
	 * Keeps a row's child views so a recycled row needs no findViewById lookups.
	 */
	class ViewHolder {
		ImageView icon;
		TextView name;
		ImageView toggleMute;
		ImageView toggleSolo;
	}
	
	private LayoutInflater inflater;
	/**
	 * The caller's list is kept as given, and the toggle listeners change its elements in place.
	 */
	protected ArrayList<ModelEffect> effects;

	public CommonEffectListAdapter(Context act, ArrayList<ModelEffect> effects) {
		this.effects = effects;
		inflater = LayoutInflater.from(act);
	}
	
	public int getCount() {
		return effects.size();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ModelEffect currentEffect = effects.get(position);
		ViewHolder holder = null;

		// Only a new row is inflated and refonted; a recycled row already holds its holder in the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.effect_list_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ImageDrag);
			holder.name = (TextView) convertView.findViewById(R.id.TextName);
			holder.toggleMute = (ImageView) convertView.findViewById(R.id.ToggleMute);
			holder.toggleSolo = (ImageView) convertView.findViewById(R.id.ToggleSolo);
			convertView.setTag(holder);
			
			Util.changeFont((ViewGroup)convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.name.setText(currentEffect.getName());
		// Listeners are set on every bind because a recycled row may have shown another effect.
		// Muting clears solo first, so a soloed, unmuted effect ends up unsoloed and muted.
		holder.toggleMute.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (currentEffect.isSolo()) {
					currentEffect.setSolo(false);
				}
				
				currentEffect.setMute(!currentEffect.isMute());
				CommonEffectListAdapter.this.notifyDataSetChanged();
			}
		});
		
		holder.toggleSolo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// The tapped effect flips its solo and every other effect loses its solo. With
				// three effects and index 0 soloed, tapping index 2 leaves only index 2 soloed,
				// and it is also unmuted.
				for (int i = 0; i < effects.size(); i++) {
					ModelEffect effect = effects.get(i);
					if (i == position) {
						effect.setSolo(!effect.isSolo());
						if (effect.isSolo())
							effect.setMute(false);
					} else {
						if (effect.isSolo())
							effect.setSolo(false);
					}
				}
				
				CommonEffectListAdapter.this.notifyDataSetChanged();
			}
		});
		
		// Icons come from the current model state, so the rebind after notifyDataSetChanged shows
		// each toggle's new state.
		if (currentEffect.isSolo()) {
			holder.toggleSolo.setImageResource(R.drawable.btn_s_on);
		} else {
			holder.toggleSolo.setImageResource(R.drawable.btn_s_off);
		}

		if (currentEffect.isMute()) {
			holder.toggleMute.setImageResource(R.drawable.btn_bypass_on);
		} else {
			holder.toggleMute.setImageResource(R.drawable.btn_bypass_off);
		}
		
		return convertView;
	}

}
