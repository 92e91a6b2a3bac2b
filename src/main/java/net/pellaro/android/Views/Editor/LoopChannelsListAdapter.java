/*
 * Feeds a list of a loop's channels, one row per channel. Each row is built from the channel's
 * bank name, type icon, mute and solo state, volume and pan knobs and four time slots. Taps on the
 * toggles, knobs, effects button and time slots change the channel or loop only while the
 * activity's isEnabled is true; the row edit tap is not guarded. After a change,
 * notifyDataSetChanged redraws the list from the model, and the dialogs opened from the knobs and
 * the effects button trigger the same redraw when dismissed. setCurrentTime stores which slot
 * getView marks as current.
 */
package net.pellaro.android.Views.Editor;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankLoopChannel;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.ListsAdapter;

public class LoopChannelsListAdapter extends ListsAdapter {

	private LayoutInflater inflater;
	ModelBankLoop loop;
	LoopAct act;
	
	/**
	 * colorLink is for names of banks shared by more than one loop; colorNormal is for all others.
	 */
	int colorNormal, colorLink;

	/**
	 * Index of the highlighted time slot, 0 to 3; the starting value of -1 matches no slot, so
	 * nothing is highlighted.
	 */
	int currentTime; 

	public LoopChannelsListAdapter(LoopAct activity, ModelBankLoop loop) {
		super();
		
		this.currentTime = -1;
		this.loop = loop;
		this.act = activity;
		inflater = LayoutInflater.from(activity);
		colorNormal = Color.parseColor("#FF5E00");
		colorLink= Color.parseColor("#FBB03B");
	}

	@Override
	public int getCount() {
		return loop.channels.size();
	}

	class ViewHolder {
		LinearLayout linear;
		TextView name;
		ImageView image, imageLink;
		ImageView imageVol, imagePan;
		ImageButton imageFx;

		ImageView toggleMute, toggleSolo;

		ImageView imageTimes[];
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ModelBankLoopChannel currentChannel = loop.channels.get(position);
		// A new row is inflated on every call and convertView is not reused, so every listener and
		// image below is set from scratch.
		final View newView = inflater.inflate(R.layout.loop_row, null);
		final ViewHolder holder = new ViewHolder();

		holder.linear = (LinearLayout) newView.findViewById(R.id.Linear);
		holder.name = (TextView) newView.findViewById(R.id.TextName);
		holder.image = (ImageView) newView.findViewById(R.id.Image);
		holder.imageLink = (ImageView) newView.findViewById(R.id.ImageLink);
		holder.imageVol = (ImageView) newView.findViewById(R.id.ImageVol);
		holder.imagePan = (ImageView) newView.findViewById(R.id.ImagePan);
		holder.imageFx = (ImageButton) newView.findViewById(R.id.ImageFx);

		holder.toggleMute = (ImageView) newView.findViewById(R.id.ToggleMute);
		holder.toggleSolo = (ImageView) newView.findViewById(R.id.ToggleSolo);

		holder.imageTimes = new ImageView[4];
		for (int i = 0; i < 4; i++) {
			// Relies on the four time view ids being consecutive, starting at ImageTime1.
			holder.imageTimes[i] = (ImageView)newView.findViewById(R.id.ImageTime1 + i);
		}

		Util.changeFont((ViewGroup)newView);

		OnClickListener onEditClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				act.editUnit(position);
			}
		};
		
		OnClickListener onTimeClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (act.isEnabled) {
					// The slot index is the view id's offset from ImageTime1; for example,
					// ImageTime1 + 2 gives slot 2.
					int time = v.getId() - R.id.ImageTime1;
					currentChannel.toggleTime(time);
					notifyDataSetChanged();
				}
			}
		};

		LinearLayout group = (LinearLayout) newView.findViewById(R.id.LinearBank);
		group.setOnClickListener(onEditClick);
		// The row position travels as the tag of the view that is registered for the context menu.
		group.setTag(new Integer(position));
		act.registerForContextMenu(group);

		holder.name.setText(currentChannel.getBank().getName());
		
		holder.image.setImageResource(ModelBank.getIconSmall(
				currentChannel.getBank().getType()
				));

		if (currentChannel.getBank().getCountLoopsUsed() > 1) {
			holder.imageLink.setVisibility(View.VISIBLE);
			holder.name.setTextColor(colorLink);
		} else {
			holder.imageLink.setVisibility(View.GONE);
			holder.name.setTextColor(colorNormal);
		}
		
		holder.toggleMute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (act.isEnabled) {
					// Any solo is cleared before mute flips.
					if (currentChannel.isSolo()) {
						currentChannel.setSolo(false);
					}
					currentChannel.setMute(!currentChannel.isMute());
					notifyDataSetChanged();
				}
			}
		});
		
		holder.toggleSolo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (act.isEnabled) {
					// Solo is toggled through the loop by row position rather than on the channel
					// alone.
					loop.toggleChannelSolo(position);
					notifyDataSetChanged();
				}
			}
		});
		
		if (currentChannel.isSolo()) {
			holder.toggleSolo.setImageResource(R.drawable.btn_s_on);
		} else {
			holder.toggleSolo.setImageResource(R.drawable.btn_s_off);
		}
		if (currentChannel.isMute()) {
			holder.toggleMute.setImageResource(R.drawable.btn_m_on);
		} else {
			holder.toggleMute.setImageResource(R.drawable.btn_m_off);
		}
		
		
		OnClickListener onVolClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (act.isEnabled) {
					LoopChannelVolPanDialog dlg = new LoopChannelVolPanDialog(act, true, currentChannel);
					dlg.setOnDismissListener(new OnDismissListener() {			
						@Override
						public void onDismiss(DialogInterface dialog) {
							notifyDataSetChanged();
						}
					});
					dlg.show();
				}
			}
		};
		OnClickListener onPanClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (act.isEnabled) {
					LoopChannelVolPanDialog dlg = new LoopChannelVolPanDialog(act, false, currentChannel);
					dlg.setOnDismissListener(new OnDismissListener() {			
						@Override
						public void onDismiss(DialogInterface dialog) {
							notifyDataSetChanged();
						}
					});
					dlg.show();
				}
			}
		};
		
		OnClickListener onFxClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (act.isEnabled) {
					LoopChannelFxDialog dlg = new LoopChannelFxDialog(act, currentChannel);
					dlg.setOnDismissListener(new OnDismissListener() {			
						@Override
						public void onDismiss(DialogInterface dialog) {
							notifyDataSetChanged();
						}
					});
					dlg.show();
				}
			}
		};
		
		holder.imageVol.setOnClickListener(onVolClick);
		holder.imagePan.setOnClickListener(onPanClick);
		
		holder.imageFx.setOnClickListener(onFxClick);
		
		// A volume driven by a curve shows the off knob instead of a level.
		if (currentChannel.isVolBend()) {
			holder.imageVol.setImageResource(R.drawable.knob_off);
		} else {
			// vol is 0 - 100 --> 0 - 8 (9 elements)
			int v = currentChannel.getVol() / 11;
			// Dividing by 11 maps 0 to 98 onto steps 0 to 8; only 99 and 100 give 9, which is
			// clamped to 8. For example, volume 50 gives knob1 + 4. This relies on the nine knob
			// drawables having consecutive ids.
			if (v >= 9) {
				v = 8;
			}
			holder.imageVol.setImageResource(R.drawable.knob1 + v);
		}
		
		if (currentChannel.isPanBend()) {
			holder.imagePan.setImageResource(R.drawable.knob_off);
		} else {
			// pan is 0 - 100 --> 0 - 8 (9 elements)
			int v = currentChannel.getPan() / 11;
			if (v >= 9) {
				v = 8;
			}
			holder.imagePan.setImageResource(R.drawable.knob1 + v);
		}

		int duration = currentChannel.getBank().getDuration();

		// A slot that is in time draws a block as long as the bank's duration, and the extra i++
		// steps skip slots a block has already drawn. Example: duration 2 with slots 0 and 2 in
		// time draws start, end, start, end.
		for (int i = 0; i < 4; i++) {
			if (currentChannel.inTime(i)) {
				// A duration other than 1, 2 or 4 matches no case and leaves that slot's image as
				// inflated.
				switch (duration) {
				case 1:
					holder.imageTimes[i].setImageResource(R.drawable.loop_channel_on);
					break;
				case 2:
					// A two-slot block cannot start at slot 3; the error is logged, and this i++
					// plus the loop's own step ends the loop.
					if (i > 2) {
						Log.e("timing", "Note with duration 2 in time " + i);
						i++;
						break;
					}
					holder.imageTimes[i].setImageResource(R.drawable.loop_channel_on_start);
					i++;
					holder.imageTimes[i].setImageResource(R.drawable.loop_channel_on_end);
					break;
				case 4:
					// A four-slot block may only start at slot 0; otherwise the error is logged
					// and i moves past slot 3, so the loop ends.
					if (i != 0) {
						Log.e("timing", "Note with duration 4 in time " + i);
						i += 3;
						break;
					}
					holder.imageTimes[i].setImageResource(R.drawable.loop_channel_on_start);
					i++;
					holder.imageTimes[i].setImageResource(R.drawable.loop_channel_on_middle);
					i++;
					holder.imageTimes[i].setImageResource(R.drawable.loop_channel_on_middle);
					i++;
					holder.imageTimes[i].setImageResource(R.drawable.loop_channel_on_end);
					break;
				}
			} else {
				holder.imageTimes[i].setImageResource(R.drawable.loop_channel_off);
			}
		}

		// Runs after the slot images are drawn, so the current marker overrides them; a slot gets
		// the marker only if activeInTime holds for it.
		for (int i = 0; i < 4; i++) {
			holder.imageTimes[i].setOnClickListener(onTimeClick);
			if (currentTime == i && currentChannel.activeInTime(i)) {
				holder.imageTimes[i].setImageResource(R.drawable.loop_channel_on_current);
			}
		}

		return newView;
	}

	/**
	 * Returns true only when the slot changes; it does not refresh the list itself.
	 */
	public boolean setCurrentTime(int time) {
		if (time != currentTime) {
			currentTime = time;
			return true;
		} else {
			return false;
		}
	}

}
