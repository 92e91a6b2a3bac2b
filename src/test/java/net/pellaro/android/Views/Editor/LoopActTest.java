/*
 * Runs the loop editor, LoopAct, under Robolectric. setUp builds a new song with one loop and
 * makes that song the app's current song. openLoop and openEmptyLoop open SongAct, click the loop
 * in its part list and start LoopAct from the intent SongAct produced, so the editor receives the
 * same extras it gets in the app. The row, image and contextItem helpers read the editor's channel
 * list and drive its context menu. The checks look at the ModelBankLoop's channels, the song's
 * settings and the banks the Host server stored after Host.finishTasks has run the queued
 * requests.
 */
package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankLoopChannel;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelEffect;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.R;
import net.pellaro.android.Start;
import net.pellaro.android.Utils.Task;
import net.pellaro.android.Utils.Util;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The loop editor, opened from a song's loop in the song editor. */
@RunWith(RobolectricTestRunner.class)
public class LoopActTest {

	private App app;
	private ModelBankSong song;
	private ModelBankLoop loop;
	private LoopAct act;

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.login("looper");
		app = (App) RuntimeEnvironment.getApplication();
		// The song is set as current before any activity starts, because SongAct lists the parts
		// of the current song.
		song = ModelBankSong.createNew();
		song.setName("Song");
		app.modelContainer().setCurrentSong(song);
		// This is the song's only loop, so SongAct shows it in its first row.
		loop = song.createNewLoop("Loop 1");
	}

	/** Two drum channels, then SongAct's row opens the loop editor. */
	private LoopAct openLoop() throws Exception {
		// Banks are created by the song and then added to the loop, each one becoming a channel.
		// Two drum channels give the tests rows 0 and 1.
		loop.addBank(song.createNewBank(ModelBank.BANK_TYPE_DRUMS));
		loop.addBank(song.createNewBank(ModelBank.BANK_TYPE_DRUMS));
		return openEmptyLoop();
	}

	/**
	 * Goes through SongAct instead of starting LoopAct directly, so the editor gets the intent the
	 * app would build. It also assigns act for the other helpers.
	 */
	private LoopAct openEmptyLoop() throws Exception {
		SongAct songAct = Robolectric.buildActivity(SongAct.class).setup().get();
		ListView parts = (ListView) songAct.findViewById(R.id.ListParts);
		// The ListView creates no row views under Robolectric until it is populated, and without
		// that getChildAt(0) returns null.
		shadowOf(parts).populateItems();
		parts.getChildAt(0).findViewById(R.id.LinearLoop).performClick();
		// The started intent is captured rather than launched, and the assertion checks that it
		// targets LoopAct.
		Intent intent = shadowOf(songAct).getNextStartedActivity();
		assertEquals(LoopAct.class.getName(), intent.getComponent().getClassName());
		act = Robolectric.buildActivity(LoopAct.class, intent).setup().get();
		return act;
	}

	/**
	 * Idles the main looper first so adapter changes posted by earlier clicks reach the list, then
	 * rebuilds its rows. The result is null for a position with no row.
	 */
	private View row(int position) {
		ListView list = (ListView) act.findViewById(R.id.ListUnits);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/**
	 * Returns the resource id the view's drawable was created from, which lets icons be compared
	 * with R.drawable constants. It throws if the view is not an ImageView.
	 */
	private int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Builds the context menu the way the framework would, with the row's LinearBank view as its
	 * target so the activity knows which channel it is for. menuInfo is null, and an item missing
	 * from the menu reaches onContextItemSelected as null.
	 */
	private void contextItem(int position, int item) {
		ContextMenuBuilder menu = new ContextMenuBuilder(act);
		act.onCreateContextMenu(menu, row(position).findViewById(R.id.LinearBank), null);
		act.onContextItemSelected(menu.findItem(item));
	}

	@Test
	public void addsADeviceAndOpensItsEditor() throws Exception {
		openLoop();
		act.findViewById(R.id.LoopHeader).findViewById(R.id.ButtonNew).performClick();
		// LinearDev2 in the device dialog adds a synth channel.
		ShadowDialog.getLatestDialog().findViewById(R.id.LinearDev2).performClick();
		assertEquals(3, loop.channels.size());
		// The new channel's bank becomes current, and the synth editor is started for it.
		assertEquals(ModelBank.BANK_TYPE_SYNTH, app.modelContainer().getCurrentBank().getType());
		assertEquals(SynthAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// The new channel is the third row, and it is named after its device type and count.
		assertEquals("Synth 1", ((TextView) row(2).findViewById(R.id.TextName)).getText().toString());

		// Tapping a channel's device opens its editor.
		row(0).findViewById(R.id.LinearBank).performClick();
		// A tap on a channel's device makes that channel's bank current before its editor starts.
		assertEquals(loop.channels.get(0).getBank(), app.modelContainer().getCurrentBank());
		assertEquals(DrumsAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusesDevicesPastTheChannelLimit() throws Exception {
		openLoop();
		// Channels are added through the model until it refuses, so the button below is pressed at
		// the limit.
		while (loop.canAddChannels())
			loop.addBank(song.createNewBank(ModelBank.BANK_TYPE_DRUMS));
		act.findViewById(R.id.LoopHeader).findViewById(R.id.ButtonNew).performClick();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertEquals(act.getString(R.string.loop_channel_limit), message.getText().toString());
		// The refusal adds nothing: the loop stays at 16 channels.
		assertEquals(16, loop.channels.size());
	}

	@Test
	public void barsMuteAndSolo() throws Exception {
		openLoop();
		// A new channel plays in every bar.
		assertEquals(R.drawable.loop_channel_on, image(row(0).findViewById(R.id.ImageTime1 + 2)));
		row(0).findViewById(R.id.ImageTime1 + 2).performClick();
		assertFalse(loop.channels.get(0).inTime(2));
		assertEquals(R.drawable.loop_channel_off, image(row(0).findViewById(R.id.ImageTime1 + 2)));

		// Solo is exclusive and unmutes; mute clears the solo.
		row(1).findViewById(R.id.ToggleMute).performClick();
		row(1).findViewById(R.id.ToggleSolo).performClick();
		row(0).findViewById(R.id.ToggleSolo).performClick();
		assertTrue(loop.channels.get(0).isSolo());
		assertFalse(loop.channels.get(1).isSolo());
		assertFalse(loop.channels.get(1).isMute());
		// Muting a soloed channel drops its solo.
		row(0).findViewById(R.id.ToggleMute).performClick();
		assertFalse(loop.channels.get(0).isSolo());
		assertTrue(loop.channels.get(0).isMute());
		assertEquals(R.drawable.btn_m_on, image(row(0).findViewById(R.id.ToggleMute)));
	}

	@Test
	public void volumeAsAValueAndPanAsACurve() throws Exception {
		openLoop();
		row(0).findViewById(R.id.ImageVol).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.SeekParam)).setProgress(45);
		dialog.dismiss();
		assertEquals(90, loop.channels.get(0).getVol());
		// The knob icon is picked from the stored volume.
		assertEquals(R.drawable.knob9, image(row(0).findViewById(R.id.ImageVol)));

		row(0).findViewById(R.id.ImagePan).performClick();
		dialog = ShadowDialog.getLatestDialog();
		// The bend radio swaps the single pan value for a curve editor.
		dialog.findViewById(R.id.RadioParamBend).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.BendParam).getVisibility());
		dialog.dismiss();
		assertTrue(loop.channels.get(0).isPanBend());
		// A pan set as a curve has no single knob position, so the knob shows its off image.
		assertEquals(R.drawable.knob_off, image(row(0).findViewById(R.id.ImagePan)));
	}

	@Test
	public void playsTheRenderedLoopAndSavesIt() throws Exception {
		openLoop();
		act.findViewById(R.id.ButtonPlay).performClick();
		// Play renders the loop through server tasks, which also save it, so the loop gets an id
		// and stored XML.
		Host.finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());
		assertTrue(loop.id >= 0);
		Store.Bank stored = Host.server.store.banks.get(loop.id);
		// The stored loop has one channel element for each of the two channels.
		assertEquals(2, Store.descendants(stored.element(), "channel").size());

		// Reports playback at 0.3 of the loop, and the bar at ImageTime1 + 1 is then drawn as the
		// current one.
		act.onPlayerProgressChange(0.3f);
		assertEquals(R.drawable.loop_channel_on_current, image(row(0).findViewById(R.id.ImageTime1 + 1)));
		// A second press of Play stops the player.
		act.findViewById(R.id.ButtonPlay).performClick();
		assertFalse(act.getPlayer().isPlaying());
	}

	@Test
	public void emptyLoopDoesNotPlay() throws Exception {
		openEmptyLoop();
		act.findViewById(R.id.ButtonPlay).performClick();
		// A loop with no channels queues no render task.
		assertEquals(0, Task.getTaskCount(act));
		assertFalse(act.getPlayer().isPlaying());
	}

	@Test
	public void channelMenuClonesCopiesAndDeletes() throws Exception {
		openLoop();
		// Bar 0 is turned off and the channel muted, so the later copy and paste has state to
		// carry over.
		row(0).findViewById(R.id.ImageTime1).performClick();
		row(0).findViewById(R.id.ToggleMute).performClick();
		// A device the server does not know yet is not cloned.
		contextItem(0, R.id.ItemClone);
		// A channel whose bank has no server id yet is refused for cloning, with a message.
		assertEquals(act.getString(R.string.bank_clone_save_first),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		// After the save the clone succeeds, and its task adds a third channel with a new bank of
		// its own.
		contextItem(0, R.id.ItemClone);
		Host.finishTasks(act);
		assertEquals(3, loop.channels.size());
		assertTrue(loop.channels.get(2).getBank().id != loop.channels.get(0).getBank().id);

		contextItem(0, R.id.ItemEditName);
		Dialog name = ShadowDialog.getLatestDialog();
		((TextView) name.findViewById(R.id.EditName)).setText("Kick");
		// The name is applied when the rename dialog is dismissed, and the row shows it once the
		// looper has run.
		name.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kick", loop.channels.get(0).getBank().getName());
		assertEquals("Kick", ((TextView) row(0).findViewById(R.id.TextName)).getText().toString());

		contextItem(0, R.id.ItemCopy);
		contextItem(1, R.id.itemPaste);
		// Pasting copies the mute and the bar pattern onto channel 1.
		assertTrue(loop.channels.get(1).isMute());
		assertFalse(loop.channels.get(1).inTime(0));

		// The bank id is taken before the delete, since the channel is gone afterwards.
		long deleted = loop.channels.get(1).getBank().id;
		contextItem(1, R.id.ItemDelete);
		// The delete waits for the confirmation's OK.
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, loop.channels.size());
		act.findViewById(R.id.ButtonSave).performClick();
		Host.finishTasks(act);
		// Saving the loop removes the deleted channel's bank from the server, and the stored loop
		// keeps two channels.
		assertNull(Host.server.store.banks.get(deleted));
		assertEquals(2, Store.descendants(Host.server.store.banks.get(loop.id).element(), "channel").size());
	}

	/**
	 * Populates a dialog's list and clicks an entry by position, through the shadow so no row view
	 * is needed.
	 */
	private void pick(Dialog list, int position) {
		ListView items = (ListView) list.findViewById(R.id.ListView);
		shadowOf(items).populateItems();
		shadowOf(items).performItemClick(position);
	}

	@Test
	public void channelStripEffectsEqAndSends() throws Exception {
		// Both the server account and the client's ModelFeatures get the features, so the client
		// shows the controls and the server holds the same features for that account.
		Store.Account account = Host.server.store.accountByName("looper");
		account.features.add("loop_effects");
		account.features.add("restrictions");
		ModelFeatures.instance().setFeatures(new String[] {"loop_effects", "restrictions"});
		openLoop();
		row(0).findViewById(R.id.ImageFx).performClick();
		Dialog strip = ShadowDialog.getLatestDialog();
		((SeekBar) strip.findViewById(R.id.SeekFx1)).setProgress(30);
		assertEquals(30, loop.channels.get(0).getFx1());
		strip.findViewById(R.id.ButtonAddEffect).performClick();
		// Effects are picked by their position in the add dialog, and they join the channel's
		// chain in the order they are picked.
		pick(ShadowDialog.getLatestDialog(), 1);
		strip.findViewById(R.id.ButtonAddEffect).performClick();
		pick(ShadowDialog.getLatestDialog(), 7);
		assertEquals("delay", loop.channels.get(0).getEffect(0).getId());
		assertEquals("reverb", loop.channels.get(0).getEffect(1).getId());
		// Editing an effect opens its dialog.
		ListView effects = (ListView) strip.findViewById(R.id.ListEffects);
		shadowOf(effects).populateItems();
		// Clicking the reverb, the second entry, opens a dialog with reverb controls.
		shadowOf(effects).performItemClick(1);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.LinearEffectReverb));
		ShadowDialog.getLatestDialog().dismiss();

		strip.findViewById(R.id.ButtonEq).performClick();
		// A point dragged off the zero line stays selected; its Q slider's end is q 1.
		Dialog eq = ShadowDialog.getLatestDialog();
		// The EQ dialog's view is laid out only after the looper runs, and a tap before that would
		// miss it.
		shadowOf(Looper.getMainLooper()).idle();
		// A tap near the top left adds a point away from the zero line and selects it, so the Q
		// slider acts on that point.
		SynthActTest.tap(eq.findViewById(R.id.ViewEq), 10, 10);
		SeekBar q = (SeekBar) eq.findViewById(R.id.SeekEqQ);
		q.setProgress(q.getMax());
		// The slider at its maximum gives q exactly 1.
		assertEquals(1f, loop.channels.get(0).eq.getPoints().get(0).q, 0f);
		eq.dismiss();
		// Bypass is a flag on the channel's EQ, separate from its points.
		strip.findViewById(R.id.ToggleBypass).performClick();
		assertTrue(loop.channels.get(0).eq.isBypass());
	}

	@Test
	public void anAutoWahStoredWithoutItsWaveOpensUnchanged() throws Exception {
		ModelFeatures.instance().setFeatures(new String[] {"loop_effects"});
		openLoop();
		ModelEffect wah = loop.channels.get(0).addEffect(ModelEffect.EFFECT_LOOP_AUTOWAH);
		// Leaves the wave parameter, index 3, empty, so the dialog opens on a stored value it may
		// not recognise.
		wah.setParam(3, "");
		row(0).findViewById(R.id.ImageFx).performClick();
		ListView effects = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListEffects);
		shadowOf(effects).populateItems();
		shadowOf(effects).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.SpinnerAutowahWave));
		// Opening the dialog does not write a default into the empty parameter.
		assertEquals("", wah.getParam(3));
	}

	@Test
	public void effectsChainKeepsItsOrder() throws Exception {
		openLoop();
		ModelBankLoopChannel channel = loop.channels.get(0);
		channel.addEffect("delay");
		channel.addEffect("reverb");
		channel.addEffect("chorus");
		// Moving index 2 to 0 puts chorus first and shifts delay and reverb down one each.
		channel.moveEffect(2, 0);
		assertEquals("chorus", channel.getEffect(0).getId());
		assertEquals("delay", channel.getEffect(1).getId());
		// Deleting index 1 removes delay, leaving chorus and reverb.
		channel.deleteEffect(1);
		assertEquals("reverb", channel.getEffect(1).getId());
		assertEquals(2, channel.getEffects().size());
	}

	@Test
	public void propertiesNameTempoAndBaseNote() throws Exception {
		openLoop();
		act.findViewById(R.id.ImageProperties).performClick();
		Dialog properties = ShadowDialog.getLatestDialog();
		((TextView) properties.findViewById(R.id.EditName)).setText("Verse");
		((SeekBar) properties.findViewById(R.id.SeekBpm)).setProgress(40);
		((android.widget.Spinner) properties.findViewById(R.id.SpinnerBaseNote)).setSelection(7);
		// The name and spinner listeners run only after the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Verse", loop.getName());
		assertEquals(100, song.getBpm());
		assertEquals(7, loop.getBaseNote());
		// The editor's title follows the loop's new name.
		assertEquals("Verse", ((TextView) act.findViewById(R.id.UnitTitle)).getText().toString());
	}

	@Test
	public void fxChannelsAndMixer() throws Exception {
		openLoop();
		act.findViewById(R.id.LoopHeader).findViewById(R.id.ButtonFxChannel).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.SeekFx2ParamA)).setProgress(3);
		assertEquals(3, loop.getFx2ParamA());
		assertEquals(act.getString(R.string.time) + ": 1/4", ((TextView) dialog.findViewById(R.id.TextFx2ParamA)).getText().toString());
		dialog.dismiss();

		act.findViewById(R.id.LoopHeader).findViewById(R.id.ButtonMixer).performClick();
		dialog = ShadowDialog.getLatestDialog();
		LinearLayout rows = (LinearLayout) dialog.findViewById(R.id.LinearChannels);
		// The mixer's channel list has 4 children for this loop's two channels.
		assertEquals(4, rows.getChildCount());
		((SeekBar) dialog.findViewById(R.id.SeekMasterParam)).setProgress(40);
		assertEquals(40, song.getMasterVolume());
		// Play from the mixer: the render's levels reach its meters.
		dialog.findViewById(R.id.ButtonPlay).performClick();
		Host.finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.TextVumeterDb).getVisibility());
	}

	@Test
	public void aChannelFaderFollowsTheWholeDrag() throws Exception {
		openLoop();
		act.findViewById(R.id.LoopHeader).findViewById(R.id.ButtonMixer).performClick();
		View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Laying out the decor view gives the fader a size and position, which the coordinates
		// below rely on.
		Devices.layout(window);
		SeekBar fader = (SeekBar) ((LinearLayout) window.findViewById(R.id.LinearChannels)).getChildAt(0).findViewById(R.id.SeekParam);
		float x = fader.getWidth() / 2f, y = fader.getHeight() / 2f;
		// Converts the fader's centre into window coordinates by adding every ancestor's left and
		// top, up to the decor view, less its scroll.
		for (View view = fader; view != window; view = (View) view.getParent()) {
			x += view.getLeft() - view.getScrollX();
			y += view.getTop() - view.getScrollY();
		}
		// The finger goes down in the fader's middle and moves left a tenth of it at a time.
		long time = SystemClock.uptimeMillis();
		// Touches go in through the window, so the fader gets them as a real drag would, from the
		// window down.
		window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// Three moves of a tenth of the fader's width each, to the left, with event times
		// increasing by 1 ms.
		for (int step = 1; step <= 3; step++)
			window.dispatchTouchEvent(MotionEvent.obtain(time, time + step, MotionEvent.ACTION_MOVE, x - step * fader.getWidth() / 10f, y, 0));
		// The final volume of 20 is reached only if the fader followed every move, not just the
		// first one.
		assertEquals(20, loop.channels.get(0).getVol());
	}

	@Test
	public void exportsAsTheDefaultRingtone() throws Exception {
		openLoop();
		// A free account is offered the upgrade that names the feature.
		shadowOf(act).clickMenuItem(R.id.itemExport);
		// With no export feature, the menu item opens the upgrade dialog, which names the missing
		// feature.
		assertEquals("Export of songs", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextFeature)).getText().toString());
		ModelFeatures.instance().setFeatures(new String[] { ModelFeatures.FEATURE_EXPORT });
		shadowOf(act).clickMenuItem(R.id.itemExport);
		// Util.EXPORT_TYPE_RINGTONE is also the position of the ringtone entry in the export list.
		pick(ShadowDialog.getLatestDialog(), Util.EXPORT_TYPE_RINGTONE);
		Host.finishTasks(act);
		// The export is written under the app's path and named after the loop.
		File exported = new File(Util.getPath(act), "Loop 1.ogg");
		// A file longer than 44 bytes shows that audio was written.
		assertTrue(exported.length() > 44);
		// The dialog's question shows as its title.
		shadowOf(Looper.getMainLooper()).idle();
		// Start.texts gathers the dialog's text, and it begins with the question about what to do
		// with the ringtone.
		assertTrue(Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith(act.getString(R.string.what_to_do_with_ringtone)));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
		// The make-default button sets the export as the system's default ringtone.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(act, RingtoneManager.TYPE_RINGTONE));
	}
}
