package net.pellaro.android.Views.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.R;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Utils.Task;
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

@RunWith(RobolectricTestRunner.class)
public class PreferencesActTest {
	private App app;
	private Store.Account account;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = (App) RuntimeEnvironment.getApplication();
		account = Host.login("pat");
	}

	private static void finishTasks(Context context) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (Task.getTaskCount(context) == 0)
				return;
			Thread.sleep(10);
		}
		fail("The tasks did not finish");
	}

	static void dump(View v, String indent) {
		String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
		String id = "";
		try { id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""; } catch (Exception e) {}
		if (v.getVisibility() == View.VISIBLE)
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + t);
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	private PreferencesAct open() throws InterruptedException {
		PreferencesAct act = Robolectric.buildActivity(PreferencesAct.class).setup().get();
		finishTasks(act);
		return act;
	}

	private static void type(PreferencesAct act, int id, String text) {
		((TextView) act.findViewById(id)).setText(text);
	}

	@Test
	public void accountTabShowsEditsAndSaves() throws Exception {
		account.storageUsed = 2048;
		PreferencesAct act = open();
		act.getTabHost().setCurrentTabByTag("account");
		finishTasks(act);
		assertEquals(app.getString(R.string.free_account), ((TextView) act.findViewById(R.id.TextRegType)).getText().toString());
		assertEquals("2 MB", ((TextView) act.findViewById(R.id.TextStorageUsed)).getText().toString());
		act.findViewById(R.id.ButtonStorageView).performClick();
		assertEquals(ModelSettings.instance().getSiteUrl() + "account/storage", shadowOf((Activity) act).getNextStartedActivity().getStringExtra("url"));
		act.findViewById(R.id.ButtonEdit).performClick();
		type(act, R.id.EditRegMail, "");
		act.findViewById(R.id.ButtonSave).performClick();
		assertEquals(app.getString(R.string.register_enter_email), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		type(act, R.id.EditRegMail, "pat@new.example.com");
		type(act, R.id.EditRegPassword, "better");
		act.findViewById(R.id.ButtonSave).performClick();
		finishTasks(act);
		assertEquals("pat@new.example.com", account.email);
		assertEquals("better", account.password);
		assertTrue(act.isFinishing());

		act = open();
		act.findViewById(R.id.ButtonLogout).performClick();
		assertFalse(ModelSettings.instance().isRegistered());
		assertTrue(act.isFinishing());
	}
}
