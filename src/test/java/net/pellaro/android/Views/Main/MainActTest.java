/*
 * Robolectric tests of the main screen, run against the Host server's store. Each test picks its
 * user through Host.account and seeds that user's songs or invitations. It then builds MainAct
 * with start(), which also finishes start-up tasks. The tests drive clicks, context-menu choices,
 * scrolling and the options menu. Checks cover list rows, dialogs, the next started activity, the
 * app's model container and the store. Whenever the adapter's contents change, list() is called
 * again so that row views exist before getChildAt reads them.
 */
package net.pellaro.android.Views.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Collab.ModelCollabStatus;
import net.pellaro.android.Models.ModelMarketLicense;
import net.pellaro.android.R;
import net.pellaro.android.Views.Common.DialogUpgrade;
import net.pellaro.android.Views.Editor.CollabRoomAct;
import net.pellaro.android.Views.Editor.SongAct;
import net.pellaro.android.Views.Editor.SynthActTest;
import net.pellaro.android.Views.Intro.IntroAct;
import net.pellaro.android.Views.Preferences.PreferencesAct;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The main screen: start-up, the song list and what is done from it. */
@RunWith(RobolectricTestRunner.class)
public class MainActTest {

	/**
	 * Taken from Host.server in setUp; tests create songs, members and invitations in it directly
	 * and then read back what the screen did.
	 */
	private Store store;
	/**
	 * The user account a test is run as, returned by Host.account; it owns the seeded songs and
	 * receives the invitations.
	 */
	private Store.Account me;

	@Before
	public void setUp() throws Exception {
		Host.start();
		store = Host.server.store;
	}

	/**
	 * Runs start-up tasks before returning, so the songs are already loaded when a test first
	 * reads the list.
	 */
	private MainAct start() throws Exception {
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.finishTasks(act);
		return act;
	}

	/**
	 * Each song gets a new id from the store; the tests expect the newest song at row 0, for
	 * example "Locked song", made last, is listed first.
	 */
	private Store.Song song(Store.Account owner, String name) {
		return store.createSong(owner, store.newId(), name);
	}

	/**
	 * Without populateItems Robolectric lays out no rows and getChildAt returns null; it must be
	 * called again after the adapter changes.
	 */
	private ListView list(MainAct act) {
		ListView list = (ListView) act.findViewById(R.id.ListSongs);
		shadowOf(list).populateItems();
		return list;
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Stands in for a long-press choice: the menu info gives the row position as both position and
	 * id, with no target view, and is passed through the context-menu feature.
	 */
	private void contextItem(MainAct act, int item, final int position) {
		act.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void startsWithTheSplashOnceThenTheIntroWithoutAnAccount() throws Exception {
		// The splash is checked before finishTasks, while start-up work is still pending.
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.splashscreen).getVisibility());
		Host.finishTasks(act);
		// The licence check ran and was refused; the start goes on to the account.
		assertFalse(((ModelMarketLicense) ReflectionHelpers.getField(act, "licenseChecker")).loaded());
		assertEquals(IntroAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// A second MainAct built in the same test skips the splash.
		assertEquals(View.GONE, start().findViewById(R.id.splashscreen).getVisibility());
	}

	@Test
	public void listsMySongsWithTheirMarksAndLoadsTheNextPageAtTheEnd() throws Exception {
		// 22 plain songs, one collab song and one locked song make 24, more than the first page of
		// SONGS_BY_PAGE rows shows.
		me = Host.account("bob");
		Store.Account carol = store.createAccount("carol", Host.PASSWORD, "carol@example.com");
		for (int i = 1; i <= 22; i++)
			song(me, "Song " + i);
		Store.Song collab = song(me, "Band song");
		collab.collabSession = store.newId();
		collab.members.add(me);
		collab.members.add(carol);
		song(me, "Locked song").locked = true;
		MainAct act = start();
		ListView list = list(act);
		assertEquals(MainAct.SONGS_BY_PAGE, list.getAdapter().getCount());
		assertEquals("Locked song", text(list.getChildAt(0), R.id.TextName));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ImageLock).getVisibility());
		// The collab row's count text ends in 2 for its two members; the plain row below shows no
		// song-type image but does show a date.
		assertEquals("\u27152", text(list.getChildAt(1), R.id.TextCountCollab));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.ImageSongType).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.ImageSongType).getVisibility());
		assertTrue(text(list.getChildAt(2), R.id.TextDate).length() > 0);
		assertEquals(act.getString(R.string.free_account), text(act.getWindow().getDecorView(), R.id.TextAccount));
		assertEquals("Version 1.0", text(act.getWindow().getDecorView(), R.id.TextVersion));

		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// The touch-scroll state comes first, then onScroll(first 10, visible 10, total 20): 10 +
		// 10 reaches the 20th item, so the end of the list is in view and the next page is
		// fetched.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScroll(list, 10, 10, 20);
		Host.finishTasks(act);
		// All 24 songs are now listed, the oldest, "Song 1", last at index 23, and the container
		// reports no more songs to fetch.
		assertEquals(24, list.getAdapter().getCount());
		assertEquals("Song 1", text(list(act).getChildAt(23), R.id.TextName));
		assertFalse(((App) act.getApplication()).modelContainer().moreSongs());
	}

	@Test
	public void createsSongsUntilTheQuotaShowsTheUpgrade() throws Exception {
		me = Host.account("dora");
		// 2 old songs plus a plain new song and a collab new song make 4; the collab one is the
		// 4th in the store's list for this user.
		for (int i = 0; i < 2; i++)
			song(me, "Old " + i);
		MainAct act = start();
		act.findViewById(R.id.ButtonNew).performClick();
		Host.finishTasks(act);
		act.findViewById(R.id.ButtonNewCollab).performClick();
		Host.finishTasks(act);
		assertEquals(4, store.songsOf(me).size());
		assertTrue(store.songsOf(me).get(3).collabSession != null);
		assertEquals(4, list(act).getAdapter().getCount());
		assertTrue(text(list(act).getChildAt(1), R.id.TextName).startsWith("Song "));
		// A fifth song made elsewhere after the list loaded: the server refuses one more.
		song(me, "Elsewhere");
		act.findViewById(R.id.ButtonNew).performClick();
		Host.finishTasks(act);
		assertEquals("Free accounts keep up to 5 songs", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.TextUpgradeTitle));
		assertEquals(5, store.songsOf(me).size());
		// The free account's 5 songs are used up.
		ShadowDialog.getLatestDialog().dismiss();
		// With 5 songs the upgrade dialog opens on the click itself, before any task runs, and
		// shows the second entry of the features array.
		act.findViewById(R.id.ButtonNew).performClick();
		Dialog upgrade = ShadowDialog.getLatestDialog();
		assertTrue(upgrade instanceof DialogUpgrade);
		assertTrue(upgrade.isShowing());
		assertEquals(act.getResources().getStringArray(R.array.features)[1], text(upgrade.getWindow().getDecorView(), R.id.TextFeature));
	}

	@Test
	public void opensASongInTheEditorAndACollabSongInItsRoom() throws Exception {
		me = Host.account("eric");
		song(me, "Solo");
		Store.Song collab = song(me, "Together");
		collab.collabSession = store.newId();
		collab.members.add(me);
		MainAct act = start();
		ListView list = list(act);
		// Newest first: "Together" is row 0 and "Solo" row 1; the click loads "Solo" into the
		// container before SongAct is started.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Host.finishTasks(act);
		Intent editor = shadowOf(act).getNextStartedActivity();
		assertEquals(SongAct.class.getName(), editor.getComponent().getClassName());
		App app = (App) act.getApplication();
		assertTrue(app.modelContainer().getCurrentSong().isLoaded());
		assertEquals("Solo", app.modelContainer().getCurrentSong().getName());
		// The editor built from that intent stays open because the current song is already loaded.
		assertFalse(Robolectric.buildActivity(SongAct.class, editor).setup().get().isFinishing());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// A collab song opens its room straight from the click, with no tasks run first.
		assertEquals(CollabRoomAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clonesAndDeletesFromTheContextMenu() throws Exception {
		me = Host.account("fred");
		Store.Song original = song(me, "Original");
		MainAct act = start();
		// Cloning row 0 adds the copy to both the store and the list.
		contextItem(act, R.id.ItemClone, 0);
		Host.finishTasks(act);
		assertEquals(2, store.songsOf(me).size());
		assertEquals(2, list(act).getAdapter().getCount());

		// The original is now row 1, below its newer clone; it is deleted only after ButtonOk in
		// the confirmation dialog.
		contextItem(act, R.id.ItemDelete, 1);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.ButtonOk).performClick();
		Host.finishTasks(act);
		assertFalse(store.songsOf(me).contains(original));
		assertEquals(1, list(act).getAdapter().getCount());
	}

	@Test
	public void answersInvitationsFromTheirNotificationAndChangesMyPresence() throws Exception {
		me = Host.account("ivan");
		Store.Account carol = store.createAccount("carol", Host.PASSWORD, "carol@example.com");
		Store.Song[] jams = new Store.Song[3];
		for (int i = 0; i < 3; i++) {
			jams[i] = song(carol, "Jam " + i);
			jams[i].collabSession = store.newId();
			jams[i].members.add(carol);
			// Three invitations from the same sender, one per song, answered in the order they
			// were added.
			store.invitations.add(new Store.Invitation(store.newId(), carol, me, jams[i], "Join me"));
		}
		// The notif_type and notif_hash extras tell MainAct it was opened from an invitation
		// notification, so after start-up it shows the invitation dialog.
		Intent notification = new Intent(RuntimeEnvironment.getApplication(), MainAct.class)
			.putExtra("notif_type", "collab_invite").putExtra("notif_hash", 7L);
		MainAct act = Robolectric.buildActivity(MainAct.class, notification).setup().get();
		Host.finishTasks(act);
		Dialog invitations = ShadowDialog.getLatestDialog();
		assertTrue(invitations instanceof MainCollabInvitationDialog);
		assertEquals("carol invites you to collaborate on \"Jam 0\"", text(invitations.getWindow().getDecorView(), R.id.TextInvitationHeader));
		assertEquals("Join me", text(invitations.getWindow().getDecorView(), R.id.TextInvitationMessage));
		// Accepting adds the user to "Jam 0", which then heads the song list, and the same dialog
		// moves on to "Jam 1".
		invitations.findViewById(R.id.ButtonAccept).performClick();
		Host.finishTasks(act);
		assertTrue(jams[0].members.contains(me));
		assertEquals("Jam 0", text(list(act).getChildAt(0), R.id.TextName));
		assertEquals("carol invites you to collaborate on \"Jam 1\"", text(invitations.getWindow().getDecorView(), R.id.TextInvitationHeader));
		// Declining leaves "Jam 1" without the user and drops its invitation, so "Jam 2" is the
		// only invitation left in the store.
		invitations.findViewById(R.id.ButtonDecline).performClick();
		Host.finishTasks(act);
		assertFalse(jams[1].members.contains(me));
		assertEquals(jams[2], store.invitations.get(0).song);
		assertEquals("carol invites you to collaborate on \"Jam 2\"", text(invitations.getWindow().getDecorView(), R.id.TextInvitationHeader));
		// "Later" closes the dialog and leaves the one remaining invitation counted in the header.
		invitations.findViewById(R.id.ButtonLater).performClick();
		Host.finishTasks(act);
		assertFalse(invitations.isShowing());
		assertEquals("1 invitation", text(act.getWindow().getDecorView(), R.id.TextInvitations));
		// The header's count opens them again.
		act.findViewById(R.id.TextInvitations).performClick();
		assertEquals("carol invites you to collaborate on \"Jam 2\"", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.TextInvitationHeader));
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonLater).performClick();

		// The status dialog's first row sets the presence to invisible on the server; the header
		// then says the user is not available and hides the invitation count.
		act.findViewById(R.id.LinearStatus).performClick();
		ListView statuses = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ListView);
		shadowOf(statuses).populateItems();
		statuses.performItemClick(statuses.getChildAt(0), 0, 0);
		Host.finishTasks(act);
		assertEquals(ModelCollabStatus.INVISIBLE, me.collabStatus);
		assertEquals(act.getString(R.string.invitation_not_available), text(act.getWindow().getDecorView(), R.id.TextStatus));
		assertEquals(View.GONE, act.findViewById(R.id.TextInvitations).getVisibility());
	}

	@Test
	public void menuOpensTheTutorialTheUpgradeTheSettingsAndExits() throws Exception {
		me = Host.account("gina");
		MainAct act = start();
		// The tutorial starts with the create-song tip.
		shadowOf(act).clickMenuItem(R.id.itemTutorial);
		assertEquals(act.getString(R.string.tips_tuto_song_create), text(act.getWindow().getDecorView(), R.id.TextTip));
		// Closed, the tip comes back from the hint button.
		act.findViewById(R.id.ButtonTipClose).performClick();
		assertFalse(act.findViewById(R.id.LinearTips).isShown());
		assertTrue(act.findViewById(R.id.ButtonHint).isShown());
		act.findViewById(R.id.ButtonHint).performClick();
		assertTrue(act.findViewById(R.id.LinearTips).isShown());
		// New song is where the tip's arrow is.
		Host.finishTasks(act);
		View arrow = act.findViewById(R.id.ImageArrow);
		SynthActTest.tap(arrow, arrow.getWidth() / 2, arrow.getHeight() / 2);
		Host.finishTasks(act);
		// Creating the song moves the tutorial on to the tip about selecting it.
		assertEquals(act.getString(R.string.tips_tuto_song_selec), text(act.getWindow().getDecorView(), R.id.TextTip));
		// The new song is where the next arrow's head is, near its bottom: it opens.
		SynthActTest.tap(arrow, arrow.getWidth() / 2, arrow.getHeight() * 3 / 4);
		// The list clicks its row once the pressed state has been shown.
		ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS);
		Host.finishTasks(act);
		// The options menu then opens the upgrade dialog, the settings screen, and finally exits
		// by finishing MainAct.
		assertEquals(SongAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		shadowOf(act).clickMenuItem(R.id.itemBuyFull);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUpgrade);
		shadowOf(act).clickMenuItem(R.id.itemSettings);
		assertEquals(PreferencesAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		shadowOf(act).clickMenuItem(R.id.itemExit);
		assertTrue(act.isFinishing());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void showsTheServersTextAdAndAppAd() throws Exception {
		me = Host.account("hugo");
		MainAct act = start();
		assertEquals(View.VISIBLE, act.findViewById(R.id.LinearAd).getVisibility());
		assertTrue(text(act.getWindow().getDecorView(), R.id.TextAd).length() > 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MainAdDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		Intent market = shadowOf(act).getNextStartedActivity();
		assertNotNull(market);
		assertTrue(market.getDataString().startsWith("market://details?id="));
	}
}
