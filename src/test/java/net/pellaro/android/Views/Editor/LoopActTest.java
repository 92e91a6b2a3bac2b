package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The loop editor, opened from a song's loop in the song editor. */
@RunWith(RobolectricTestRunner.class)
public class LoopActTest {

	private App app;
	private ModelBankSong song;
	private ModelBankLoop loop;

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.login("looper");
		app = (App) RuntimeEnvironment.getApplication();
		song = ModelBankSong.createNew();
		song.setName("Song");
		app.modelContainer().setCurrentSong(song);
		loop = song.createNewLoop("Loop 1");
	}

	/** SongAct's row opens the loop editor. */
	private LoopAct openLoop() {
		SongAct songAct = Robolectric.buildActivity(SongAct.class).setup().get();
		ListView parts = (ListView) songAct.findViewById(R.id.ListParts);
		shadowOf(parts).populateItems();
		parts.getChildAt(0).findViewById(R.id.LinearLoop).performClick();
		Intent intent = shadowOf(songAct).getNextStartedActivity();
		assertEquals(LoopAct.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoopAct.class, intent).setup().get();
	}

	private View row(LoopAct act, int position) {
		ListView list = (ListView) act.findViewById(R.id.ListUnits);
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	@Test
	public void addsADeviceAndOpensItsEditor() {
		LoopAct act = openLoop();
		act.findViewById(R.id.LoopHeader).findViewById(R.id.ButtonNew).performClick();
		Dialog devices = ShadowDialog.getLatestDialog();
		devices.findViewById(R.id.LinearDev1).performClick();
		assertEquals(1, loop.channels.size());
		assertEquals(DrumsAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Drums 1", ((TextView) row(act, 0).findViewById(R.id.TextName)).getText().toString());
	}
}
