// Stand-in server (test code): the real server's publishing of a song. pre_publish_song checks that
// the account's song can be published; publish_song puts it in the review queue (the song list shows
// it locked until then). Both take <bank device="song" id="..."/>.
package net.pellaro.standin;

import net.pellaro.standin.Store.Account;
import net.pellaro.standin.Store.Song;

import org.w3c.dom.Element;

public class SongServices {

	public static void register(final StandInServer server) {
		final Store store = server.store;

		server.service("pre_publish_song", new Service() {
			public Reply handle(Call call) throws Exception {
				publishable(store, store.account(call), call.xml("parameters"));
				return Reply.ok();
			}
		});
		server.service("publish_song", new Service() {
			public Reply handle(Call call) throws Exception {
				Song song = publishable(store, store.account(call), call.xml("parameters"));
				synchronized (store) {
					song.locked = true;
				}
				return Reply.ok();
			}
		});
	}

	/** The owner's saved song, not a demo, with at least one part. */
	static Song publishable(Store store, Account account, Element bank) throws Exception {
		Song song = store.song(account, Long.parseLong(bank.getAttribute("id")));
		if (song.owner != account)
			throw new ServiceError("publication", "Only the owner can publish the song");
		if (song.tutorial)
			throw new ServiceError("publication", "A demo song can't be published");
		if (song.locked)
			throw new ServiceError("publication", "The song is already waiting for review");
		if (Store.descendants(Call.parse(song.xml), "part").isEmpty())
			throw new ServiceError("publication", "Save a song with at least one loop first");
		return song;
	}
}
