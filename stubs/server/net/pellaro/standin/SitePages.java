// Stand-in server (test code): the web site's plain HTML pages, which the app shows in its WebViews
// (the main screen's pager and BrowserAct), made from the Store: a profile (band/{username}), the
// community's songs sent for publishing (browse/pub_song/all/all, ?my_songs=1 the account's own),
// a song's page (song/{id}) with its preview (song/{id}.mp3), news, the bands, the forum, the terms,
// the account's storage and the pages of our other apps (apps/{package}). Song pages carry the
// calls a real page makes to the app (umc_handler, umc_player). Also the ads of the song list.
package net.pellaro.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SitePages {
	/** Another app of ours that the song list advertises to free accounts. */
	static final String AD_APP = "net.pellaro.drums_free";

	/** The site of the server started last (the ads' links). */
	private static String site;
	private final Store store;

	private SitePages(StandInServer server) {
		store = server.store;
		site = server.url() + "/";
	}

	public static void register(StandInServer server) {
		final SitePages pages = new SitePages(server);
		for (final String prefix : new String[] { "/account/", "/browse/", "/song/", "/band/", "/bands/", "/news", "/forum", "/apps/" })
			server.path(prefix, new Service() {
				public Reply handle(Call call) throws Exception {
					return pages.handle(prefix + call.field("path", ""), call);
				}
			});
	}

	/** The ads of get_my_banks: free accounts are offered the full version and another app. */
	static String ads(Store.Account account) {
		if (account.type != Store.TYPE_FREE)
			return "";
		return "<ad text=\"" + Store.attr("<b>Full version</b>: more songs, loops and effects") + "\" url=\"" + site
				+ "account/upgrade\"/><ad_app app=\"" + AD_APP + "\" url=\"" + site + "apps/" + AD_APP + "\"/>";
	}

	private Reply handle(String path, Call call) throws Exception {
		synchronized (store) {
			if (path.startsWith("/song/") && path.endsWith(".mp3")) {
				Store.Song song = store.songs.get(Long.parseLong(path.substring(6, path.length() - 4)));
				return song == null ? Reply.notFound() : Reply.bytes(Media.notes(duration(song)), "audio/mpeg");
			}
			if (path.startsWith("/song/")) {
				Store.Song song = store.songs.get(Long.parseLong(path.substring(6)));
				return song == null ? Reply.notFound() : page(song.name, songItem(song));
			}
			if (path.startsWith("/band/")) {
				Store.Account band = store.accountByName(java.net.URLDecoder.decode(path.substring(6), "UTF-8"));
				return band == null ? Reply.notFound() : page(band.username, songs(store.songsOf(band)));
			}
			if (path.startsWith("/browse/")) {
				List<Store.Song> list = new ArrayList<Store.Song>();
				Store.Account me = "1".equals(call.field("my_songs")) ? me(call) : null;
				for (Store.Song song : store.songs.values())
					if (me != null ? song.owner == me : song.locked)
						list.add(song);
				return page(me != null ? "My songs" : "Community", songs(list));
			}
			if (path.equals("/news")) {
				List<Store.Song> list = new ArrayList<Store.Song>(store.songs.values());
				Collections.reverse(list);
				return page("News", songs(list.subList(0, Math.min(10, list.size()))));
			}
			if (path.startsWith("/bands/")) {
				StringBuilder items = new StringBuilder();
				for (Store.Account band : store.accounts.values())
					items.append("<li><a href=\"").append(site).append("band/").append(Store.attr(band.username)).append("\">")
							.append(Store.attr(band.username)).append("</a></li>");
				return page("Bands", items.toString());
			}
			if (path.startsWith("/forum")) {
				return page("Forum", "<li><a href=\"mailto:support@webhost.example\">support@webhost.example</a></li>");
			}
			if (path.equals("/account/terms")) {
				return page("Terms of use", "<li>Songs you publish may be listened to and remixed by others.</li>");
			}
			if (path.equals("/account/storage")) {
				Store.Account me = me(call);
				return page("Storage", me == null ? "<li>Log in first.</li>"
						: "<li>" + me.storageUsed + " KB of " + me.storageMax + " KB used</li>");
			}
			if (path.startsWith("/apps/")) {
				String app = Store.attr(path.substring(6));
				return page(app, "<li><a href=\"#\" onclick=\"umc_handler.showMarket('" + app + "')\">Get it</a></li>");
			}
		}
		return Reply.notFound();
	}

	/** The account of the page's session cookie, or null. */
	private Store.Account me(Call call) {
		return call.session == null ? null : store.sessions.get(call.session);
	}

	/** Seconds of a song's preview: a note a part, at least one. */
	private static int duration(Store.Song song) throws Exception {
		return Math.max(1, Store.descendants(Call.parse(song.xml), "part").size());
	}

	private String songs(List<Store.Song> songs) throws Exception {
		StringBuilder items = new StringBuilder();
		for (Store.Song song : songs)
			items.append(songItem(song));
		return items.toString();
	}

	/** A song with the page's calls to the app: play the preview, remix, explore, download. */
	private String songItem(Store.Song song) throws Exception {
		String mp3 = site + "song/" + song.id + ".mp3";
		String name = Store.attr(song.name).replace("'", "\\'");
		return "<li><a href=\"" + site + "song/" + song.id + "\">" + Store.attr(song.name) + "</a> by <a href=\"" + site
				+ "band/" + Store.attr(song.owner.username) + "\">" + Store.attr(song.owner.username) + "</a>"
				+ " <button onclick=\"umc_player.play('" + mp3 + "', '" + duration(song) + "')\">Play</button>"
				+ " <button onclick=\"umc_handler.song_remix('" + song.id + "')\">Remix</button>"
				+ " <button onclick=\"umc_handler.song_explore('" + song.id + "')\">Explore</button>"
				+ " <button onclick=\"umc_handler.download_song('" + mp3 + "', '" + name + "', '', '"
				+ Store.attr(song.owner.username) + "')\">Download</button></li>";
	}

	private static Reply page(String title, String items) {
		return Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Store.attr(title)
				+ "</title></head><body><h1>" + Store.attr(title) + "</h1><ul>" + items + "</ul></body></html>");
	}
}
