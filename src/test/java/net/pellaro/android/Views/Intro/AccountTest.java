/*
 * Robolectric tests of the account screens, run against the server store that Host exposes. Each
 * test seeds accounts in the store, builds RegisterAct, IntroAct or LoginAct, types into fields
 * and clicks buttons. It then calls Host.finishTasks so the screen's pending work is done before
 * anything is checked. The checks cover views, error dialogs, ModelSettings and what the store now
 * holds. The helpers type, text, errorOf and usernameTip wrap the steps the tests repeat.
 */
package net.pellaro.android.Views.Intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import net.pellaro.android.Host;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Views.Main.MainAct;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account screens: the intro, a new account, register later, log in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Read from Host.server after Host.start in each setUp; tests put accounts in it first and
	 * later check what registration or login left there.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, ahead of reading Host.server on the next line.
		Host.start();
		store = Host.server.store;
	}

	/**
	 * Casts to EditText, so the id must name an editable field; any other view type throws
	 * ClassCastException.
	 */
	private void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/**
	 * Takes any view root, so the same helper reads an activity's decor view and a dialog window's
	 * decor view.
	 */
	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The message of the error dialog that a click shows. */
	private String errorOf(Activity act, int button) {
		// The click must show a dialog synchronously; otherwise getLatestDialog returns whatever
		// dialog an earlier step left behind.
		act.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Dismissed before reading so it does not stay open over later clicks; its view tree can
		// still be read afterwards.
		dialog.dismiss();
		return text(dialog.getWindow().getDecorView(), R.id.message);
	}

	/** The username is checked on the server once typing has stopped for a second. */
	private String usernameTip(RegisterAct act, String username) throws Exception {
		type(act, R.id.EditRegUsername, username);
		// Moves the main looper's clock on by the full second the check waits for, so a check
		// posted while typing gets to run; finishTasks then waits for the server's answer before
		// the tip is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Host.finishTasks(act);
		return text(act.getWindow().getDecorView(), R.id.TextUsernamedTip);
	}

	@Test
	public void createsAnAccountAfterEachFieldAndConditionIsRight() throws Exception {
		// An existing "alice" makes the typed name collide, so the tip shows the server's
		// "Username taken".
		store.createAccount("alice", Host.PASSWORD, "alice@example.com");
		RegisterAct act = Robolectric.buildActivity(RegisterAct.class).setup().get();
		assertEquals("Username taken", usernameTip(act, "alice"));

		// Each click below fixes one more field, so each click reveals the next rule in turn: a
		// 3-letter name, then an e-mail without "@", then a missing password, then unchecked
		// terms.
		type(act, R.id.EditRegUsername, "bru");
		assertEquals(act.getString(R.string.register_username_min), errorOf(act, R.id.ButtonRegister));
		type(act, R.id.EditRegUsername, "bruno");
		type(act, R.id.EditRegMail, "bruno.example.com");
		assertEquals(act.getString(R.string.register_enter_email), errorOf(act, R.id.ButtonRegister));
		type(act, R.id.EditRegMail, "bruno@example.com");
		assertEquals(act.getString(R.string.register_enter_password), errorOf(act, R.id.ButtonRegister));
		type(act, R.id.EditRegPassword, "pw1234");
		assertEquals(act.getString(R.string.register_conditions_error), errorOf(act, R.id.ButtonRegister));
		// The first arrow marks the unchecked terms box; once that box is checked, the second
		// arrow points at the headphones box.
		assertEquals(View.VISIBLE, act.findViewById(R.id.ImageArrow1).getVisibility());
		((CheckBox) act.findViewById(R.id.CheckTerms)).setChecked(true);
		assertEquals(View.INVISIBLE, act.findViewById(R.id.ImageArrow1).getVisibility());
		assertEquals(act.getString(R.string.register_conditions_error), errorOf(act, R.id.ButtonRegister));
		assertEquals(View.VISIBLE, act.findViewById(R.id.ImageArrow2).getVisibility());
		((CheckBox) act.findViewById(R.id.CheckTermsHeadphones)).setChecked(true);

		// With every rule met, the click registers on the server; the screen finishes, the user is
		// logged in, and the store keeps the typed e-mail.
		act.findViewById(R.id.ButtonRegister).performClick();
		Host.finishTasks(act);
		assertTrue(act.isFinishing());
		assertTrue(ModelSettings.instance().isLogged());
		assertEquals("bruno@example.com", store.accountByName("bruno").email);
	}

	@Test
	public void registersLaterFromTheIntroAndGoesOnToTheMainScreen() throws Exception {
		// With no account, MainAct's start-up starts the intro; the captured intent both builds
		// IntroAct and later serves as the request that the result answers.
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.finishTasks(main);
		Intent introIntent = shadowOf(main).getNextStartedActivity();
		IntroAct intro = Robolectric.buildActivity(IntroAct.class, introIntent).setup().get();
		intro.findViewById(R.id.ButtonRegisterLater).performClick();
		Intent later = shadowOf(intro).getNextStartedActivity();
		RegisterAct register = Robolectric.buildActivity(RegisterAct.class, later).setup().get();
		// The register-later screen hides the username part, so only the two checkboxes are
		// needed.
		assertEquals(View.GONE, register.findViewById(R.id.LinearUsername).getVisibility());
		((CheckBox) register.findViewById(R.id.CheckTerms)).setChecked(true);
		((CheckBox) register.findViewById(R.id.CheckTermsHeadphones)).setChecked(true);
		register.findViewById(R.id.ButtonRegister).performClick();
		Host.finishTasks(register);
		assertTrue(register.isFinishing());
		assertEquals(1, store.accounts.size());

		// Delivering the intro's result back to MainAct lets it go on: the no-login panel goes and
		// the song list shows.
		shadowOf(main).receiveResult(introIntent, Activity.RESULT_CANCELED, null);
		Host.finishTasks(main);
		assertEquals(View.GONE, main.findViewById(R.id.LinearNoLogin).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ListSongs).getVisibility());
		assertNotNull(main.findViewById(R.id.TextAccount));
	}

	@Test
	public void logsInAndShowsTheLoginErrorOnAWrongPassword() throws Exception {
		store.createAccount("carla", Host.PASSWORD, "carla@example.com");
		LoginAct act = Robolectric.buildActivity(LoginAct.class).setup().get();
		type(act, R.id.EditUsername, "carla");
		type(act, R.id.EditPassword, "wrong");
		act.findViewById(R.id.ButtonLogin).performClick();
		Host.finishTasks(act);
		// A wrong password shows the server's message in a dialog and keeps the screen open for
		// another try.
		assertEquals("Wrong username or password", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.message));
		assertFalse(act.isFinishing());

		// The same screen, retried with the right password, finishes and stores the username in
		// ModelSettings.
		type(act, R.id.EditPassword, Host.PASSWORD);
		act.findViewById(R.id.ButtonLogin).performClick();
		Host.finishTasks(act);
		assertTrue(act.isFinishing());
		assertTrue(ModelSettings.instance().isLogged());
		assertEquals("carla", ModelSettings.instance().getUsername());
	}
}
