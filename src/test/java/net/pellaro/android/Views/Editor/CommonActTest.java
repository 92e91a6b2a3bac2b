/*
 * Checks behaviour that the song and loop editors share through CommonAct. setUp logs in an
 * account, creates a song on the server and makes a new ModelBankSong with that id the app's
 * current, loaded song, so openSong can start SongAct from app.getIntent(0). openLoop adds a drums
 * loop, opens the song editor, clicks the first part row and builds LoopAct from the intent that
 * click started. It returns the controller rather than the activity, so a test can drive the
 * editor's lifecycle.
 */
package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.CacheFile;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** What every editor does through CommonAct, seen in the song and loop editors. */
@RunWith(RobolectricTestRunner.class)
public class CommonActTest {

	private App app;
	private Store store;
	private Store.Account account;
	private ModelBankSong song;

	@Before
	public void setUp() throws Exception {
		Host.start();
		account = Host.login("editor");
		store = Host.server.store;
		app = (App) RuntimeEnvironment.getApplication();
		song = ModelBankSong.createNew();
		song.id = store.createSong(account, store.newId(), "Tune").id;
		app.modelContainer().setCurrentSong(song);
		app.loadSong(song);
	}

	private SongAct openSong() {
		return Robolectric.buildActivity(SongAct.class, app.getIntent(0)).setup().get();
	}

	/** A new loop with drums, opened from its row in the song editor. */
	private ActivityController<LoopAct> openLoop() throws Exception {
		// The loop is added before SongAct is built; populateItems then creates the parts rows
		// without a layout pass so row 0 can be clicked.
		song.createNewLoop("Loop1").addBank(song.createNewBank(ModelBank.BANK_DRUMS));
		SongAct songAct = openSong();
		ListView parts = (ListView) songAct.findViewById(R.id.ListParts);
		shadowOf(parts).populateItems();
		parts.getChildAt(0).findViewById(R.id.LinearLoop).performClick();
		return Robolectric.buildActivity(LoopAct.class, shadowOf(songAct).getNextStartedActivity()).setup();
	}

	@Test
	public void anExploredSongOnlyPlays() throws Exception {
		song.createNewLoop("Loop1");
		// Explore-only mode leaves the editor disabled, with new, save and properties hidden.
		song.setExploreOnlyMode();
		SongAct act = openSong();
		assertFalse(act.isEnabled);
		assertEquals(View.GONE, act.findViewById(R.id.ButtonNew).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.ButtonSave).getVisibility());
		assertEquals(View.GONE, act.findViewById(R.id.ImageProperties).getVisibility());
	}

	@Test
	public void backFromTheBuyPageReloadsTheFeatures() throws Exception {
		SongAct act = openSong();
		assertFalse(ModelFeatures.instance().hasFeature("restrictions"));
		account.features.add("restrictions");
		ShadowActivity shadow = shadowOf(act);
		// The buy page is a plain VIEW intent under ACT_BUY; even a cancelled result makes the
		// editor reload features, so the feature added on the server after opening is now seen.
		act.startActivityForResult(new Intent(Intent.ACTION_VIEW), App.ACT_BUY);
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		Host.finishTasks(act);
		assertTrue(ModelFeatures.instance().hasFeature("restrictions"));
	}

	@Test
	public void inPerformanceModeAChangeWhilePlayingIsRenderedAndQueued() throws Exception {
		// Performance mode is switched on before the loop editor opens and stays on for the rest
		// of the test.
		ModelSettings.instance().togglePerformanceMode(app);
		LoopAct act = openLoop().get();
		ModelBankLoop loop = song.getParts().get(0).getLoop();
		act.findViewById(R.id.ButtonPlay).performClick();
		Host.finishTasks(act);
		assertTrue(act.getPlayer().isPlaying());
		// currentSource is the file being played; after the rename the bank is saved to the server
		// and a new, existing file is queued as nextSource while playback goes on.
		File playing = ReflectionHelpers.getField(act.getPlayer(), "currentSource");

		loop.setName("Riff");
		Host.finishTasks(act);
		assertTrue(Host.server.store.banks.get(loop.getId()).xml.contains("name=\"Riff\""));
		File next = ReflectionHelpers.getField(act.getPlayer(), "nextSource");
		assertTrue(next != playing && next.exists());
		assertTrue(act.getPlayer().isPlaying());
	}

	@Test
	public void anEditorInTheBackgroundIsNotToldOfCacheClearsTillItIsBack() throws Exception {
		ActivityController<LoopAct> loop = openLoop();
		CacheFile cache = app.getFileCache();
		// Pausing and stopping the loop editor clears the cache's listener; restart, start and
		// resume set it back to the same editor.
		loop.pause().stop();
		assertNull(ReflectionHelpers.getField(cache, "listener"));
		loop.restart().start().resume();
		assertSame(loop.get(), ReflectionHelpers.getField(cache, "listener"));
	}
}
