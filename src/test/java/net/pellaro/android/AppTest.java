package net.pellaro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;

import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.Bank.ModelBankDrums;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Bank.ModelBankSynthArpCommon;
import net.pellaro.android.Utils.Request;
import net.pellaro.standin.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The song list from get_my_banks: pages, "more", quotas and the instrument catalogue. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void songListComesInPagesWithMore() throws Exception {
		Host.start();
		Store.Account account = Host.account("gus");
		for (String name : new String[] { "First", "Second", "Third" })
			Host.server.store.createSong(account, Host.server.store.newId(), name);
		App app = (App) RuntimeEnvironment.getApplication();
		Activity act = Robolectric.buildActivity(Activity.class).get();

		ArrayList<ModelBankSong> songs = app.loadSongs(act, null, 2);
		assertEquals("Third", songs.get(0).getName());
		assertEquals(2, songs.size());
		assertTrue(app.modelContainer().moreSongs());
		assertEquals(2, ModelFeatures.instance().getTotal("songs_left"));
		assertEquals(4, ModelBankSynthArpCommon.instruments.size());
		assertEquals(2, ModelBankDrums.instruments.size());

		Request next = new Request(app, app);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("service", "get_my_banks");
		map.put("parameters", "<query><filter device='song' offset='2' limit='2' last_inst_id='6'/></query>");
		next.addParameters(map);
		next.run();
		songs = app.loadSongsFromString(act, next.getContentAsString());
		assertEquals("First", songs.get(0).getName());
		assertEquals(1, songs.size());
		assertFalse(app.modelContainer().moreSongs());
	}
}
