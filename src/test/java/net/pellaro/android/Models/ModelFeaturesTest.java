/*
 * Tests ModelFeatures against the Host server and the store billing mock: paid in-store items, the
 * web buy page, quota parsing and gating, the retry of a refused pending purchase, and the Amazon
 * installer path. Each test begins from Host.start(), so settings, features, cookies and the
 * server's accounts are fresh, and from an account "buyer" that the settings hold but that is not
 * logged in. The server-side account record lets a test change or read features on the server's
 * side, next to what the app itself reports.
 */
package net.pellaro.android.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.R;
import net.pellaro.android.Billing.BillingService;
import net.pellaro.android.Billing.PellaroPurchaseObserver;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Views.Editor.SongAct;
import net.pellaro.android.Views.Main.BrowserAct;
import net.pellaro.android.Views.Main.MainAct;
import net.pellaro.standin.Call;
import net.pellaro.standin.Purchases;
import net.pellaro.standin.Reply;
import net.pellaro.standin.Service;
import net.pellaro.standin.Store;
import net.pellaro.standin.StoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/** Quotas and features, purchases in the store and on the web. */
@RunWith(RobolectricTestRunner.class)
public class ModelFeaturesTest {
	/**
	 * Both set in setUp; account is the server's own record, so its features set shows what the
	 * server granted.
	 */
	private App app;
	private Store.Account account;

	@Before
	public void setUp() throws Exception {
		// Must run before any activity is built: it resets settings, features, the billing mock
		// and the media shadows that the activities use.
		Host.start();
		app = (App) RuntimeEnvironment.getApplication();
		account = Host.account("buyer");
	}

	/**
	 * Builds MainAct through its whole lifecycle, then drains the tasks it started at launch, so
	 * assertions see their results and not a screen still loading.
	 */
	private MainAct start() throws InterruptedException {
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.finishTasks(act);
		return act;
	}

	/**
	 * Reads a TextView's text inside a dialog by id; a missing view fails with a
	 * NullPointerException.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void storePurchaseIsValidatedAndUnlocks() throws Exception {
		// SongAct is built with this new song as the container's current song.
		ModelBankSong song = ModelBankSong.createNew();
		song.setName("Song");
		app.modelContainer().setCurrentSong(song);
		final SongAct act = Robolectric.buildActivity(SongAct.class).setup().get();
		// Stays null until the listener runs, so "never called" can be told apart from a call with
		// false.
		final Boolean[] heard = { null };
		// As CommonInstrumentDialog's buy button does for a paid category.
		PellaroPurchaseObserver.OnAfterPurchaseListener listener = new PellaroPurchaseObserver.OnAfterPurchaseListener() {
			public void onAfterPurchase(boolean ok) {
				heard[0] = ok;
				act.onAfterPurchase(ok);
			}

			public BillingService getBillingService() {
				return act.getBillingService();
			}
		};
		// First attempt, before the store marks the item paid: the test expects no callback at all
		// and no feature.
		ModelFeatures.instance().buyInAppFeature(act, "pack_synth_leads", listener);
		Host.finishTasks(act);
		assertNull(heard[0]);
		assertFalse(ModelFeatures.instance().hasFeature("pack_synth_leads"));

		// Once the store reports the item paid, the same call is expected to give true, the
		// feature both locally and on the server account, an empty pending_purchases store and the
		// success toast.
		StoreStandIn.setPaid("pack_synth_leads");
		ModelFeatures.instance().buyInAppFeature(act, "pack_synth_leads", listener);
		Host.finishTasks(act);
		assertTrue(heard[0]);
		assertTrue(ModelFeatures.instance().hasFeature("pack_synth_leads"));
		assertTrue(account.features.contains("pack_synth_leads"));
		assertTrue(act.getSharedPreferences("pending_purchases", 0).getAll().isEmpty());
		assertEquals(app.getString(R.string.purchase_item_ok), ShadowToast.getTextOfLatestToast());
		// A purchase made for another account is refused.
		ModelSettings.instance().setUsername("other");
		ModelFeatures.instance().buyInAppFeature(act, "pack_synth_leads", listener);
		Host.finishTasks(act);
		assertFalse(heard[0]);
	}

	@Test
	public void buyPageThenFeaturesAreReloaded() throws Exception {
		MainAct act = start();
		act.findViewById(R.id.ButtonBuy).performClick();
		// The upgrade dialog's web button opens BrowserAct on the settings' buy URL.
		ShadowDialog.getLatestDialog().findViewById(R.id.ButtonUpgradePaypal).performClick();
		Intent page = shadowOf(act).getNextStartedActivity();
		assertEquals(BrowserAct.class.getName(), page.getComponent().getClassName());
		assertEquals(ModelSettings.instance().getBuyUrl(), page.getStringExtra("url"));
		// Paid on the web page.
		account.features.add(ModelFeatures.FEATURE_RESTRICTIONS);
		// Delivers RESULT_OK for that very intent, which is the cue the test expects MainAct to
		// answer with a feature reload.
		shadowOf(act).receiveResult(page, Activity.RESULT_OK, null);
		Host.finishTasks(act);
		assertTrue(ModelFeatures.instance().hasFeature(ModelFeatures.FEATURE_RESTRICTIONS));
	}

	@Test
	public void quotasCountAndFeaturesGate() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ModelFeatures features = ModelFeatures.instance();
		XmlPullParser parser = Xml.newPullParser();
		// songs_left allows one more song and carries the dialog's message; fxs is a total of 2.
		parser.setInput(new StringReader("<quotas><quota id=\"songs_left\" value=\"1\" message=\"No songs left\"/><quota id=\"fxs\" value=\"2\"/></quotas>"));
		features.loadQuotasFromXml(parser);
		// songs_left counts down; fxs is a total
		assertTrue(features.controlLeft(act, "songs_left"));
		// The first call used the one song left, so the second is refused and the upgrade dialog
		// shows the quota's message as its title.
		assertFalse(features.controlLeft(act, "songs_left"));
		assertEquals("No songs left", text(ShadowDialog.getLatestDialog(), R.id.TextUpgradeTitle));
		// A count of 1 passes under the total 2; a count of 2 does not.
		assertTrue(features.controlTotal(act, "fxs", 1));
		assertFalse(features.controlTotal(act, "fxs", 2));
		// No quota, no limit; the restrictions feature lifts them all
		assertTrue(features.controlLeft(act, "song_loops"));
		features.setFeatures(new String[] { ModelFeatures.FEATURE_RESTRICTIONS });
		// With the restrictions feature, songs_left already at zero passes, and so does 9 against
		// a total of 2.
		assertTrue(features.controlLeft(act, "songs_left"));
		assertTrue(features.controlTotal(act, "fxs", 9));
		// A missing feature in the demo song: a toast instead of the dialog
		ModelBankSong demo = ModelBankSong.createNew();
		// Set by reflection, as the test has no public way to mark a song as the demo.
		ReflectionHelpers.setField(demo, "isDemoSong", true);
		app.modelContainer().setCurrentSong(demo);
		// Cleared so that a null latest dialog below proves no dialog opened.
		ShadowDialog.reset();
		assertFalse(features.controlFeature(act, ModelFeatures.FEATURE_RECORDER, "Record"));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(app.getString(R.string.free_account) + "\nRecord", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedPurchaseIsRetriedAtStartAtMostThreeTimes() throws Exception {
		// Counts every amazon_validate_feature call while the Purchases handler still answers it,
		// here without validating the purchase.
		final int[] checks = { 0 };
		final Purchases purchases = new Purchases(Host.server.store);
		Host.server.service("amazon_validate_feature", new Service() {
			public Reply handle(Call call) throws Exception {
				checks[0]++;
				return purchases.handle(call);
			}
		});
		SharedPreferences pending = app.getSharedPreferences("pending_purchases", 0);
		// A pending Amazon purchase stored before launch, as an interrupted purchase would leave
		// it.
		pending.edit().putBoolean("isAmazon", true).putString("user_id", "amazon-user").putString("feature", "restrictions")
				.putString("purchase_token", "token").commit();
		MainAct act = start();
		// The launch itself makes the first check.
		assertEquals(1, checks[0]);
		// Three more tries, yet only two reach the server: launch gives 1, the next two give 2 and
		// 3, and the third is not sent once retries is 3.
		for (int i = 0; i < 3; i++) {
			ModelFeatures.instance().processPendingPurchase(act, app, act);
			Host.finishTasks(act);
		}
		assertEquals(3, checks[0]);
		assertEquals(3, pending.getInt("retries", 0));
		// The record stays stored and the feature stays locked.
		assertEquals("restrictions", pending.getString("feature", ""));
		assertFalse(ModelFeatures.instance().hasFeature("restrictions"));
	}

	@Test
	public void amazonBuildAsksAmazonAndNothingUnlocks() throws Exception {
		// Makes the app look installed from the Amazon store; settings are reloaded so they see
		// the installer.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		ModelSettings.instance().load(app);
		MainAct act = start();
		ModelFeatures.showUpgrade(act, "restrictions", "Record");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.ButtonUpgradeMarket).getVisibility());
		// The mocked PurchasingManager counts requests in a static field; read before the click to
		// compare after it.
		int requests = ReflectionHelpers.getStaticField(PurchasingManager.class, "requests");
		dialog.findViewById(R.id.ButtonUpgradeAmazon).performClick();
		Host.finishTasks(act);
		assertEquals(requests + 1, (int) ReflectionHelpers.getStaticField(PurchasingManager.class, "requests"));
		// Nothing is stored as pending and nothing unlocks, as no purchase answer arrives.
		assertTrue(app.getSharedPreferences("pending_purchases", 0).getAll().isEmpty());
		assertFalse(ModelFeatures.instance().hasFeature(ModelFeatures.FEATURE_RESTRICTIONS));
	}
}
