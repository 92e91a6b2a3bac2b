/*
 * Drives the site's pages inside MainAct's ViewPager and in BrowserAct, with the account alice on
 * the server and every URL built from the settings' site URL. page() reads the WebView of
 * whichever pager item is current, so it is called again after each header click changes the page.
 * The tests reach the page's JavaScript interfaces, umc_handler and umc_player, through
 * ShadowWebView and call them as the page would, then check what the app started, saved or loaded
 * back into the WebView. Activities started for a result are built from their intents and their
 * results are handed back by hand, in the order the app would see them.
 */
package net.pellaro.android.Views.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Xml;
import android.widget.Button;
import android.widget.ListView;
import java.io.StringWriter;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Views.Editor.LoopAct;
import net.pellaro.standin.Call;
import org.xmlpull.v1.XmlSerializer;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.ModelNotification;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Common.DialogUpgrade;
import net.pellaro.android.Views.Editor.SongAct;
import net.pellaro.android.Views.Intro.RegisterAct;
import net.pellaro.android.Views.Preferences.PreferencesAct;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The site's pages in the main screen's pager and in BrowserAct, and what a page asks of the app. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	private Store store;
	private Store.Account me;
	private String site;

	@Before
	public void setUp() throws Exception {
		Host.start();
		store = Host.server.store;
		me = Host.account("alice");
		site = ModelSettings.instance().getSiteUrl();
	}

	private MainAct start() throws Exception {
		MainAct act = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.finishTasks(act);
		return act;
	}

	/** The WebView of the page on screen. */
	private ShadowWebView page(MainAct act) {
		ViewPager pager = (ViewPager) act.findViewById(R.id.PagerMain);
		// Finds the webview inside the pager child whose index equals the current item.
		return shadowOf((WebView) pager.getChildAt(pager.getCurrentItem()).findViewById(R.id.webview));
	}

	@Test
	public void headerLabelsAndProfileImageOpenThePagesAndBackReturnsToTheSongs() throws Exception {
		MainAct act = start();
		// The profile image opens alice's band page, and the community and news labels open their
		// own pages in the pager.
		act.findViewById(R.id.ImageProfile).performClick();
		assertEquals(site + "band/alice", page(act).getLastLoadedUrl());
		act.findViewById(R.id.TextCommunity).performClick();
		assertEquals(site + "browse/pub_song/all/all", page(act).getLastLoadedUrl());
		act.findViewById(R.id.TextNews).performClick();
		assertEquals(site + "news", page(act).getLastLoadedUrl());

		// With history, back goes back once in the WebView; without it, back returns the pager to
		// item 0, the songs.
		page(act).setCanGoBack(true);
		act.onBackPressed();
		assertEquals(1, page(act).getGoBackInvocations());
		page(act).setCanGoBack(false);
		act.onBackPressed();
		assertEquals(0, ((ViewPager) act.findViewById(R.id.PagerMain)).getCurrentItem());
	}

	@Test
	public void opensSitePagesInTheBrowserWithTheSession() throws Exception {
		MainAct main = start();
		RegisterAct register = Robolectric.buildActivity(RegisterAct.class).setup().get();
		// The terms button starts BrowserAct, which loads the terms page with a session cookie set
		// for the site and reloads on the refresh item.
		register.findViewById(R.id.ButtonTerms).performClick();
		Intent terms = shadowOf(register).getNextStartedActivity();
		BrowserAct browser = Robolectric.buildActivity(BrowserAct.class, terms).setup().get();
		ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.webview));
		assertEquals(site + "account/terms", web.getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie(site).contains("session="));
		shadowOf(browser).clickMenuItem(R.id.itemRefresh);
		assertEquals(1, web.getReloadInvocations());
		browser.onBackPressed();
		assertTrue(browser.isFinishing());

		PreferencesAct preferences = Robolectric.buildActivity(PreferencesAct.class).setup().get();
		preferences.findViewById(R.id.ButtonStorageView).performClick();
		Intent storage = shadowOf((Activity) preferences).getNextStartedActivity();
		browser = Robolectric.buildActivity(BrowserAct.class, storage).setup().get();
		assertEquals(site + "account/storage", shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());

		Store.Song song = store.createSong(me, store.newId(), "Rendered");
		// A render_ready notification, built from a line whose fields are split by "||" and whose
		// last field is the song id, leads to that song's page.
		PendingIntent notification = ModelNotification.createFromCSV("render_ready||Ready||Body||" + song.id).getIntent(main);
		Intent songPage = shadowOf(notification).getSavedIntent();
		browser = Robolectric.buildActivity(BrowserAct.class, songPage).setup().get();
		assertEquals(site + "song/" + song.id, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void pageRemixesExploresDownloadsAndOpensUpgradeStoreAndMail() throws Exception {
		Store.Account bob = store.createAccount("bobby", Host.PASSWORD, "bobby@example.com");
		Store.Song song = store.createSong(bob, store.newId(), "Bob's hit");
		song.locked = true;
		MainAct act = start();
		act.findViewById(R.id.TextCommunity).performClick();
		MainWebFrag.GenericHandler handler = (MainWebFrag.GenericHandler) page(act).getJavascriptInterface("umc_handler");

		// Remixing adds one song to alice's songs on the server, brings the pager back to the
		// songs and leaves one song in the app's model.
		handler.song_remix("" + song.id);
		Host.finishTasks(act);
		assertEquals(1, store.songsOf(me).size());
		assertEquals(0, ((ViewPager) act.findViewById(R.id.PagerMain)).getCurrentItem());
		assertEquals(1, ((App) act.getApplication()).modelContainer().getCountSongs());

		act.findViewById(R.id.TextCommunity).performClick();
		// Explore opens SongAct for a result with ACT_IMPORT_EXPLORE and puts the current song in
		// explore-only mode; a cancelled result is then handed back.
		handler.song_explore("" + song.id);
		Host.finishTasks(act);
		ShadowActivity.IntentForResult explore = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(SongAct.class.getName(), explore.intent.getComponent().getClassName());
		assertEquals(App.ACT_IMPORT_EXPLORE, explore.requestCode);
		assertTrue(((App) act.getApplication()).modelContainer().getCurrentSong().isExploreOnlyMode());
		assertFalse(Robolectric.buildActivity(SongAct.class, explore.intent).setup().get().isFinishing());
		shadowOf(act).receiveResult(explore.intent, Activity.RESULT_CANCELED, null);

		// The download is saved under the app path's saved folder, named by the given title plus
		// .mp3.
		handler.download_song(site + "song/" + song.id + ".mp3", "Bobs hit", "", "bobby");
		Host.finishTasks(act);
		File mp3 = new File(Util.getPath(act) + "/saved/Bobs hit.mp3");
		assertTrue(mp3.length() > 44);

		handler.show_upgrade();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogUpgrade);
		handler.showMarket("net.pellaro.drums_free");
		assertTrue(shadowOf(act).getNextStartedActivity().getDataString().startsWith("market://details?id=net.pellaro.drums_free"));
		// A mailto link becomes a chooser wrapping a SEND intent.
		page(act).getWebViewClient().shouldOverrideUrlLoading(null, "mailto:support@webhost.example");
		Intent mail = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// A link out of the site opens in the browser, away from the page's handlers; the site's own stay here.
		assertTrue(page(act).getWebViewClient().shouldOverrideUrlLoading(null, "http://outside.example/page"));
		Intent outside = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://outside.example/page", outside.getDataString());
		// A site page returns false, so the WebView loads it itself.
		assertFalse(page(act).getWebViewClient().shouldOverrideUrlLoading(null, site + "news"));
	}

	@Test
	public void pageDrivesThePreviewPlayerAndIsToldItsState() throws Exception {
		Store.Song song = store.createSong(me, store.newId(), "Preview");
		MainAct act = start();
		act.findViewById(R.id.TextCommunity).performClick();
		ShadowWebView web = page(act);
		MainWebFrag.WebPlayHandler player = (MainWebFrag.WebPlayHandler) web.getJavascriptInterface("umc_player");
		// The player reports each state change by loading a javascript: URL that fires a core
		// event on the page.
		player.play(site + "song/" + song.id + ".mp3", "1");
		Host.finishTasks(act);
		assertTrue(web.getLastLoadedUrl().startsWith("javascript:kernel.evts.disparar('core."));
		player.pause();
		assertEquals("javascript:kernel.evts.disparar('core.isPaused', {});", web.getLastLoadedUrl());
		player.resume();
		assertEquals("javascript:kernel.evts.disparar('core.isPlaying', {});", web.getLastLoadedUrl());
		player.seek(0.5f);
		player.seek_volume(50);
		player.stop();
		Host.finishTasks(act);
		// FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>;
		// position 2 is the community page.
		MainWebFrag community = (MainWebFrag) act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.PagerMain + ":2");
		assertFalse(community.player.isPlaying());
	}

	@Test
	public void importsAPublishedLoopIntoTheOpenSong() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		// Bob's published song with one loop, saved as the app saves a song.
		ModelBankSong hit = ModelBankSong.createNew();
		hit.setName("Bob's hit");
		hit.createNewLoop("Beat");
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter xml = new StringWriter();
		serializer.setOutput(xml);
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "banks");
		hit.toXml(serializer, false);
		serializer.endTag(null, "banks");
		serializer.endDocument();
		Store.Account bob = store.createAccount("bobby", Host.PASSWORD, "bobby@example.com");
		Store.Song published = store.songs.get(store.saveBanks(bob, Call.parse(xml.toString())).get(hit.id));
		published.locked = true;

		ModelBankSong mine = ModelBankSong.createNew();
		mine.id = store.createSong(me, store.newId(), "Mine").id;
		app.modelContainer().setCurrentSong(mine);
		app.loadSong(mine);
		SongAct editor = Robolectric.buildActivity(SongAct.class, app.getIntent(0)).setup().get();
		// The import item opens BrowserAct for a result, and the page's explore call there opens
		// the published song for a result in turn.
		shadowOf(editor).clickMenuItem(R.id.itemImport);
		ShadowActivity.IntentForResult browse = shadowOf(editor).getNextStartedActivityForResult();
		BrowserAct browser = Robolectric.buildActivity(BrowserAct.class, browse.intent).setup().get();
		MainWebFrag.GenericHandler handler = (MainWebFrag.GenericHandler) shadowOf((WebView) browser.findViewById(R.id.webview)).getJavascriptInterface("umc_handler");
		handler.song_explore("" + published.id);
		Host.finishTasks(browser);

		// The explored song, then its loop, whose editor offers the import.
		ShadowActivity.IntentForResult explore = shadowOf(browser).getNextStartedActivityForResult();
		SongAct explored = Robolectric.buildActivity(SongAct.class, explore.intent).setup().get();
		ListView parts = (ListView) explored.findViewById(R.id.ListParts);
		shadowOf(parts).populateItems();
		parts.getChildAt(0).findViewById(R.id.LinearLoop).performClick();
		ShadowActivity.IntentForResult open = shadowOf(explored).getNextStartedActivityForResult();
		LoopAct loop = Robolectric.buildActivity(LoopAct.class, open.intent).setup().get();
		// In the loop editor of an explored song the Save button reads as import, and clicking it
		// finishes the loop editor.
		Button importButton = (Button) loop.findViewById(R.id.ButtonSave);
		assertEquals(app.getString(R.string.do_import), importButton.getText().toString());
		importButton.performClick();
		assertTrue(loop.isFinishing());

		// Results go back by hand from the innermost screen out: loop to explored song, explored
		// song to browser, which then finishes, and browser to editor; the current song stays the
		// user's own and gains the imported loop.
		shadowOf(explored).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(loop).getResultIntent());
		shadowOf(browser).receiveResult(explore.intent, Activity.RESULT_OK, shadowOf(explored).getResultIntent());
		assertTrue(browser.isFinishing());
		shadowOf(editor).receiveResult(browse.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		Host.finishTasks(editor);
		assertEquals(mine, app.modelContainer().getCurrentSong());
		assertEquals(1, mine.getCountLoops());
	}
}
