/*
 * Runs the collaboration room and its invitation screen end to end under Robolectric. setUp starts
 * Host, logs in annie and turns her song "Tune" into a collab session whose members are annie and
 * bobby. openRoom reaches CollabRoomAct the way a user does, through the song list, and
 * openInvitations builds CollabRoomInviteAct from the room's invite button, so every invitation
 * test first opens a room. act() sends another member's actions straight to the server's collab
 * handler with the song's session id, so the room has to pick up changes it did not make. After
 * each click that reaches the server, Host.finishTasks is called on the activity before its views
 * are read.
 */
package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.R;
import net.pellaro.android.Views.Main.MainAct;
import net.pellaro.standin.CollabServices;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The collaboration room and its invitations, with several accounts on the stand-in server: the
 * room opened from the song list, the invitations from the room.
 */
@RunWith(RobolectricTestRunner.class)
public class CollabRoomActTest {

	private App app;
	private Store store;
	private CollabServices collab;
	/**
	 * ann comes from Host.login and owns the song; bob comes from Host.account and takes part only
	 * through act().
	 */
	private Store.Account ann, bob;
	/**
	 * The shared song; its collabSession id is sent with every act() call, so it must be set
	 * before any member acts.
	 */
	private Store.Song tune;

	@Before
	public void setUp() throws Exception {
		// Host.start runs first because the store and the collab handler are read from Host.server
		// on the next lines.
		Host.start();
		app = (App) RuntimeEnvironment.getApplication();
		store = Host.server.store;
		collab = Host.server.collab;
		bob = Host.account("bobby");
		ann = Host.login("annie");
		tune = store.createSong(ann, store.newId(), "Tune");
		tune.collabSession = store.newId();
		// ann is added before bob, and the room's first member row is expected to read annie.
		tune.members.add(ann);
		tune.members.add(bob);
	}

	private MainAct songList() throws Exception {
		// setup() takes MainAct through create, start and resume, and finishTasks follows so the
		// song rows exist before a test reads them.
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.finishTasks(main);
		return main;
	}

	private static ListView list(Activity act, int id) {
		ListView list = (ListView) act.findViewById(id);
		// A ListView makes its child rows only after measure and layout, so without these two
		// calls getChildAt would return null; only rows that fit in the 1000 by 1000 area are
		// created.
		list.measure(1000, 1000);
		list.layout(0, 0, 1000, 1000);
		return list;
	}

	private static String text(View view, int id) {
		// A missing id gives a NullPointerException and a view that is not a TextView gives a
		// ClassCastException, so a wrong id fails the test at once.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The song list's first row, a collab song, opens the room. */
	private CollabRoomAct openRoom() throws Exception {
		MainAct main = songList();
		ListView songs = list(main, R.id.ListSongs);
		// Row 0 is expected to be tune; the intent it starts is checked to target CollabRoomAct
		// before the room is built from it, so the room gets exactly what the song list sent.
		songs.performItemClick(songs.getChildAt(0), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CollabRoomAct.class.getName(), intent.getComponent().getClassName());
		CollabRoomAct room = Robolectric.buildActivity(CollabRoomAct.class, intent).setup().get();
		Host.finishTasks(room);
		return room;
	}

	private Map<String, String> params(String... pairs) {
		Map<String, String> params = new HashMap<String, String>();
		// Reads alternating key and value arguments: ("text", "Hi") gives {text=Hi}; an odd count
		// makes pairs[i + 1] throw ArrayIndexOutOfBoundsException, and a repeated key keeps its
		// last value.
		for (int i = 0; i < pairs.length; i += 2)
			params.put(pairs[i], pairs[i + 1]);
		return params;
	}

	/** Another member's action in the room. */
	private void act(Store.Account member, String action, String... pairs) throws Exception {
		Map<String, String> params = params(pairs);
		// The session is put after the caller's pairs, so it replaces any "session" pair passed
		// in.
		params.put("session", tune.collabSession.toString());
		collab.handle(member, action, params);
	}

	@Test
	public void showsMembersLockAndMessagesRefreshedWhileOpenAndOlderAtTheEnd() throws Exception {
		// bob takes the lock before the room opens, so the room shows his turn and hides ann's
		// action button.
		act(bob, "lock_session");
		// 25 messages: one page of 20 is shown on opening and the other 5 are left for the
		// end-of-list load.
		for (int i = 1; i <= 25; i++)
			act(bob, "post_message", "text", "Message " + i);
		CollabRoomAct room = openRoom();

		assertEquals("It's bobby's turn", text(room.getWindow().getDecorView(), R.id.TextAction));
		assertEquals(View.GONE, room.findViewById(R.id.ButtonAction).getVisibility());
		assertEquals(View.VISIBLE, room.findViewById(R.id.ImageProfileLock).getVisibility());
		ListView members = list(room, R.id.ListMembers);
		assertEquals("annie", text(members.getChildAt(0), R.id.TextName));
		assertEquals(R.drawable.status_online, shadowOf(((android.widget.ImageView) members.getChildAt(1).findViewById(R.id.ImageStatusActive)).getDrawable()).getCreatedFromResId());
		ListView messages = list(room, R.id.ListMessages);
		// Newest first: 20 of the 25 are shown, with Message 25 at the top.
		assertEquals(20, messages.getCount());
		assertEquals("Message 25", text(messages.getChildAt(0), R.id.TextMessage));

		// The end of the list brings the older messages.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(messages, "mOnScrollListener");
		// Robolectric does not scroll, so the listener is read from the ListView's private field
		// and called by hand: a fling, then first visible 15 with 5 visible out of 20 items, and
		// 15 + 5 = 20 reaches the end.
		scroll.onScrollStateChanged(messages, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		scroll.onScroll(messages, 15, 5, 20);
		Host.finishTasks(room);
		assertEquals(25, messages.getCount());
		// All 25 are now in the model's collab messages, the oldest, Message 1, last at index 24.
		assertEquals("Message 1", app.modelContainer().getCurrentSong().collab.messages.get(24).message);

		// While it is open, the room follows the others' commits.
		act(bob, "unlock_session", "text", "New drums");
		// Advancing the main looper ten seconds lets the open room's delayed refresh run;
		// finishTasks then completes the fetch it starts.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		Host.finishTasks(room);
		// With the lock free the action button offers to take the turn, and bob's commit text
		// comes in as the newest message, marked as an update.
		assertEquals(room.getString(R.string.collab_get_lock), ((TextView) room.findViewById(R.id.ButtonAction)).getText().toString());
		assertEquals("New drums", text(list(room, R.id.ListMessages).getChildAt(0), R.id.TextMessage));
		assertEquals(View.VISIBLE, list(room, R.id.ListMessages).getChildAt(0).findViewById(R.id.TextUpdate).getVisibility());
	}

	@Test
	public void postsAMessageAndRefusesAnEmptyOne() throws Exception {
		CollabRoomAct room = openRoom();
		room.findViewById(R.id.ButtonNewMessage).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.EditMessage)).setText("  ");
		dialog.findViewById(R.id.ButtonSend).performClick();
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(room.getString(R.string.collab_message_empty), text(error.getWindow().getDecorView(), R.id.message));
		error.dismiss();

		((EditText) dialog.findViewById(R.id.EditMessage)).setText("Hello bob");
		dialog.findViewById(R.id.ButtonSend).performClick();
		Host.finishTasks(room);
		// A sent message closes the dialog and shows up at the top of the list with ann as its
		// author.
		assertFalse(dialog.isShowing());
		assertEquals("Hello bob", text(list(room, R.id.ListMessages).getChildAt(0), R.id.TextMessage));
		assertEquals("annie", text(list(room, R.id.ListMessages).getChildAt(0), R.id.TextAuthor));
	}

	@Test
	public void takesTheTurnEditsAndCommitsFromTheEditorAndFromTheRoom() throws Exception {
		CollabRoomAct room = openRoom();
		// Taking the turn from the room sets the server's lock to ann and makes the edit button
		// offer plain editing.
		room.findViewById(R.id.ButtonAction).performClick();
		Host.finishTasks(room);
		assertSame(ann, tune.lockedBy);
		assertEquals(room.getString(R.string.collab_edit), text(room.getWindow().getDecorView(), R.id.ButtonEdit));

		room.findViewById(R.id.ButtonEdit).performClick();
		Host.finishTasks(room);
		// The editor is built from the intent the edit button started; with ann holding the turn
		// it shows Save.
		SongAct editor = Robolectric.buildActivity(SongAct.class, shadowOf(room).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.ButtonSave).getVisibility());
		// Back in the editor with the turn opens a commit dialog; sending it finishes the editor,
		// frees the lock and sends bob a notification made of ann's name and the text.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog commit = ShadowDialog.getLatestDialog();
		((EditText) commit.findViewById(R.id.EditMessage)).setText("Added drums");
		commit.findViewById(R.id.ButtonSend).performClick();
		Host.finishTasks(editor);
		assertTrue(editor.isFinishing());
		assertNull(tune.lockedBy);
		assertEquals("annie changed the song: Added drums", bob.notifications.get(0).body);

		// The turn again, given back from the room.
		room.findViewById(R.id.ButtonAction).performClick();
		Host.finishTasks(room);
		room.findViewById(R.id.ButtonAction).performClick();
		commit = ShadowDialog.getLatestDialog();
		((EditText) commit.findViewById(R.id.EditMessage)).setText("Longer intro");
		commit.findViewById(R.id.ButtonSend).performClick();
		Host.finishTasks(room);
		assertNull(tune.lockedBy);
		// The commit text also becomes the room's newest message.
		assertEquals("Longer intro", text(list(room, R.id.ListMessages).getChildAt(0), R.id.TextMessage));
	}

	@Test
	public void whileAnotherMemberHoldsTheTurnTheSongIsOnlyViewed() throws Exception {
		act(bob, "lock_session");
		CollabRoomAct room = openRoom();
		// While bob holds the lock the edit button reads as viewing, the editor hides Save, back
		// finishes it and the lock stays with bob.
		assertEquals(room.getString(R.string.collab_edit_view), text(room.getWindow().getDecorView(), R.id.ButtonEdit));
		room.findViewById(R.id.ButtonEdit).performClick();
		Host.finishTasks(room);
		SongAct editor = Robolectric.buildActivity(SongAct.class, shadowOf(room).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, editor.findViewById(R.id.ButtonSave).getVisibility());
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(editor.isFinishing());
		assertSame(bob, tune.lockedBy);
	}

	@Test
	public void turnsAPlainSongIntoACollabFromItsEditor() throws Exception {
		// A song on the server with no collab session; a new ModelBankSong with the same id
		// becomes the app's current, loaded song before the editor opens.
		Store.Song plain = store.createSong(ann, store.newId(), "Plain");
		ModelBankSong song = ModelBankSong.createNew();
		song.id = plain.id;
		app.modelContainer().setCurrentSong(song);
		app.loadSong(song);
		SongAct editor = Robolectric.buildActivity(SongAct.class, app.getIntent(0)).setup().get();
		editor.findViewById(R.id.ImageCollab).performClick();
		// The editor opens the room for a result, so the intent is taken from the for-result list.
		Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
		CollabRoomAct room = Robolectric.buildActivity(CollabRoomAct.class, intent).setup().get();
		// A room built on its own has no caller, so SongAct is set as its calling activity to
		// match how the editor opened it.
		shadowOf(room).setCallingActivity(new ComponentName(editor, SongAct.class));
		// Before activation only the activate section shows and the collab actions are hidden.
		assertEquals(View.VISIBLE, room.findViewById(R.id.LinearCollabActivate).getVisibility());
		assertEquals(View.GONE, room.findViewById(R.id.LinearCollabActions).getVisibility());

		room.findViewById(R.id.ButtonActivate).performClick();
		Host.finishTasks(room);
		// Activation makes the model song a collab with ann as its only member, and the room
		// switches to its actions and member list.
		assertTrue(song.isCollab());
		assertEquals(Arrays.asList(ann), plain.members);
		assertEquals(View.VISIBLE, room.findViewById(R.id.LinearCollabActions).getVisibility());
		assertEquals("annie", text(list(room, R.id.ListMembers).getChildAt(0), R.id.TextName));
		// Back to the editor, which is what the room's editing button means there.
		room.findViewById(R.id.ButtonEdit).performClick();
		assertTrue(room.isFinishing());
	}

	// Invitations ----------------------------------------------------------------------------

	private CollabRoomInviteAct openInvitations(CollabRoomAct room) throws Exception {
		// The invite button starts CollabRoomInviteAct, which is built from that intent and given
		// time to load its lists.
		room.findViewById(R.id.ButtonInvite).performClick();
		CollabRoomInviteAct invite = Robolectric.buildActivity(CollabRoomInviteAct.class, shadowOf(room).getNextStartedActivity()).setup().get();
		Host.finishTasks(invite);
		return invite;
	}

	private void search(CollabRoomInviteAct invite, int button, String name) throws Exception {
		// The people tab is chosen first because the name field and the search buttons used here
		// are on it; button picks name search or style search.
		invite.getTabHost().setCurrentTabByTag("people");
		((EditText) invite.findViewById(R.id.EditName)).setText(name);
		invite.findViewById(button).performClick();
		Host.finishTasks(invite);
	}

	private void send(CollabRoomInviteAct invite, int next, String message) throws Exception {
		// next is the current tab's next button; it opens a message dialog, which is filled in and
		// sent, and an empty message is accepted, as the band invite shows.
		invite.findViewById(next).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.EditMessage)).setText(message);
		dialog.findViewById(R.id.ButtonSend).performClick();
		Host.finishTasks(invite);
	}

	@Test
	public void invitesPeopleAndABandSeesTheSentOnesAndRemovesOne() throws Exception {
		Store.Account carl = store.createAccount("carlos", Host.PASSWORD, "c@example.com");
		Store.Account dave = store.createAccount("david", Host.PASSWORD, "d@example.com");
		Store.Account erin = store.createAccount("erinn", Host.PASSWORD, "e@example.com");
		// The Band holds ann and dave, so inviting it reaches dave.
		collab.addBand("The Band", ann, dave);
		// Styles: ann rock, erin pop and rock, carl jazz; erin is the only other account sharing a
		// style with ann, and the style search later finds only erinn.
		collab.styles.put(ann, new HashSet<String>(Arrays.asList("rock")));
		collab.styles.put(erin, new HashSet<String>(Arrays.asList("pop", "rock")));
		collab.styles.put(carl, new HashSet<String>(Arrays.asList("jazz")));
		CollabRoomInviteAct invite = openInvitations(openRoom());
		// The invitation screen opens on the band tab.
		assertEquals("band", invite.getTabHost().getCurrentTabTag());

		// Three letters is refused with the username minimum message; five letters, carlo, finds
		// carlos alone.
		search(invite, R.id.ButtonSearch, "car");
		assertEquals(invite.getString(R.string.register_username_min), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
		search(invite, R.id.ButtonSearch, "carlo");
		ListView people = list(invite, R.id.ListPeople);
		assertEquals(1, people.getCount());
		// Ticking carlos's row and sending shows a toast, switches to the sent tab and stores the
		// invitation with its message at index 0.
		people.getChildAt(0).findViewById(R.id.LinearRow).performClick();
		send(invite, R.id.ButtonPeopleNext, "Join us");
		assertEquals(invite.getString(R.string.collab_invite_done), ShadowToast.getTextOfLatestToast());
		assertEquals("sent", invite.getTabHost().getCurrentTabTag());
		assertEquals("carlos", text(list(invite, R.id.ListSent).getChildAt(0), R.id.TextNameTo));
		assertEquals("Join us", store.invitations.get(0).message);

		// The style search takes an empty name and still returns a result, erinn alone.
		search(invite, R.id.ButtonSearchStyles, "");
		people = list(invite, R.id.ListPeople);
		assertEquals(1, people.getCount());
		assertEquals("erinn", text(people.getChildAt(0), R.id.TextName));

		invite.getTabHost().setCurrentTabByTag("band");
		ListView bands = list(invite, R.id.ListBands);
		((RadioButton) bands.getChildAt(0).findViewById(R.id.CheckName)).setChecked(true);
		// Building the chosen band's row again leaves the list as it is, so it is not rebuilt without end.
		final int[] changes = { 0 };
		bands.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				changes[0]++;
			}
		});
		assertTrue(((RadioButton) bands.getAdapter().getView(0, null, bands).findViewById(R.id.CheckName)).isChecked());
		assertEquals(0, changes[0]);
		// The band invite goes to dave, listed second after carlos, and the band list is then
		// disabled.
		send(invite, R.id.ButtonBandNext, "");
		assertEquals("david", text(list(invite, R.id.ListSent).getChildAt(1), R.id.TextNameTo));
		assertFalse(invite.findViewById(R.id.ListBands).isEnabled());

		// The context menu info points at row 0 of the sent list, carlos's invitation.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list(invite, R.id.ListSent).getChildAt(0), 0, 0);
		// A dynamic proxy MenuItem answers getItemId with ItemDelete and getMenuInfo with that
		// info; every other method returns null, which throws if a method with a primitive return
		// type is called.
		invite.onContextItemSelected((MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MenuItem.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("getItemId") ? (Object) R.id.ItemDelete : method.getName().equals("getMenuInfo") ? info : null;
			}
		}));
		// Confirming the delete dialog and running the main looper removes carlos's invitation,
		// leaving dave's alone at index 0 of the sent list and of the store.
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonOk).performClick();
		ShadowLooper.idleMainLooper();
		Host.finishTasks(invite);
		assertEquals(1, list(invite, R.id.ListSent).getCount());
		assertEquals(dave, store.invitations.get(0).to);
	}

	@Test
	public void theMemberLimitIsKept() throws Exception {
		// Four accounts whose names start with band; bandcarl is made a member, so the name search
		// for band lists the other three.
		for (String name : new String[] { "bandcarl", "banddave", "banderin", "bandfrank" })
			store.createAccount(name, Host.PASSWORD, name + "@example.com");
		tune.members.add(store.accountByName("bandcarl"));
		CollabRoomInviteAct invite = openInvitations(openRoom());
		search(invite, R.id.ButtonSearch, "band");
		ListView people = list(invite, R.id.ListPeople);
		assertEquals(3, people.getCount());
		// 3 members and 2 ticked make the 5 a collaboration may have.
		people.getChildAt(0).findViewById(R.id.LinearRow).performClick();
		people.getChildAt(1).findViewById(R.id.LinearRow).performClick();
		// The third tick would pass the limit: a toast warns, and the model keeps rows 0 and 1
		// selected and row 2 unselected.
		people.getChildAt(2).findViewById(R.id.LinearRow).performClick();
		assertEquals(invite.getString(R.string.collab_invite_left_limit), ShadowToast.getTextOfLatestToast());
		assertTrue(app.modelContainer().getCurrentSong().collab.invitationsPeople.get(1).selected);
		assertFalse(app.modelContainer().getCurrentSong().collab.invitationsPeople.get(2).selected);
	}
}
