// Stand-in server (test code): the core services of the real server, answered from the Store:
// accounts and sessions (register, login, refresh, check_username, get_account_info, save_account),
// the song list (get_my_banks, with quotas and the instrument catalogue), songs and banks
// (song_workflow, load_bank, save_bank with its plain stand-in renderer), notifications, bug
// reports and the files under /res/ and /person/img/.
package net.pellaro.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pellaro.standin.Store.Account;
import net.pellaro.standin.Store.Bank;
import net.pellaro.standin.Store.Song;

import org.w3c.dom.Element;

public class CoreServices {
	/** The instrument catalogue (server configuration): category name, device, feature, description. */
	static final String[][] CATEGORIES = {
		{ "Keys", "synth", "", "Pianos and organs" },
		{ "Leads", "synth", "pack_synth_leads", "Synth leads" },
		{ "Kits", "drums", "", "Drum kits" },
	};
	/** Instruments: category index, id, name, free ("0": behind the restrictions feature), disabled. */
	static final String[][] INSTRUMENTS = {
		{ "0", "1", "Piano", "1", "" },
		{ "0", "2", "Organ", "0", "0" },
		{ "1", "3", "Square lead", "1", "" },
		{ "1", "4", "Saw lead", "1", "" },
		{ "2", "5", "Acoustic kit", "1", "" },
		{ "2", "6", "Electro kit", "1", "3,4" },
	};
	static final int LAST_INST_ID = 6;

	public static void register(final StandInServer server) {
		final Store store = server.store;

		server.service("register", new Service() {
			public Reply handle(Call call) throws Exception {
				String username = call.field("username", "");
				String email = call.field("email", "");
				if ("1".equals(call.field("later"))) {
					username = "guest" + store.newId();
					email = "";
				} else {
					checkUsername(store, username);
					if (call.field("password", "").length() == 0 || !email.contains("@"))
						throw new ServiceError("info", "Enter an email and a password");
				}
				Account account = store.createAccount(username, call.field("password", ""), email);
				store.openSession(call, account);
				return accountInfo(account);
			}
		});
		Service login = new Service() {
			public Reply handle(Call call) throws Exception {
				return accountInfo(store.account(call));
			}
		};
		server.service("login", login);
		server.service("refresh", login);
		server.service("get_account_info", login);
		server.service("check_username", new Service() {
			public Reply handle(Call call) throws Exception {
				checkUsername(store, call.field("username", ""));
				return Reply.ok();
			}
		});
		server.service("save_account", new Service() {
			public Reply handle(Call call) throws Exception {
				Account account = store.account(call);
				String name = call.field("name", account.username);
				synchronized (store) {
					if (!name.equalsIgnoreCase(account.username)) {
						checkUsername(store, name);
						store.accounts.remove(account.username.toLowerCase());
						store.accounts.put(name.toLowerCase(), account);
					}
					account.username = name;
					account.email = call.field("email", account.email);
					if (call.field("password", "").length() > 0)
						account.password = call.field("password");
					for (String field : call.fields.keySet())
						if (field.startsWith("notif_"))
							account.settings.put(field, call.field(field));
				}
				return Reply.ok();
			}
		});
		server.service("get_notifications", new Service() {
			public Reply handle(Call call) throws Exception {
				Account account = store.account(call);
				String events = account.settings.get("notif_events");
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><notifications>");
				synchronized (store) {
					if (!"0".equals(account.settings.get("notif_enabled")))
						for (Store.Notification n : account.notifications)
							if (events == null || n.type.equals("message") || ("," + events + ",").contains("," + n.type + ","))
								xml.append("<notification type=\"").append(Store.attr(n.type)).append("\" title=\"").append(Store.attr(n.title))
										.append("\" body=\"").append(Store.attr(n.body)).append("\" extra=\"").append(Store.attr(n.extra)).append("\"/>");
					account.notifications.clear();
				}
				return Reply.xml(xml.append("</notifications>").toString());
			}
		});
		server.service("get_my_banks", new Service() {
			public Reply handle(Call call) throws Exception {
				return myBanks(store, store.account(call), call);
			}
		});
		server.service("song_workflow", new Service() {
			public Reply handle(Call call) throws Exception {
				Account account = store.account(call);
				if (!"create".equals(call.action("parameters")))
					throw new ServiceError("error", "Unknown song action");
				Map<String, String> params = call.actionParams("parameters");
				Song song;
				synchronized (store) {
					if (songsLeft(store, account) == 0)
						throw new ServiceError("quota", songsMessage(account));
					song = store.createSong(account, store.newId(), params.get("name"));
					if ("1".equals(params.get("collab"))) {
						song.collabSession = store.newId();
						song.members.add(account);
					}
				}
				return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><song id=\"" + song.id + "\"/>");
			}
		});
		server.service("load_bank", new Service() {
			public Reply handle(Call call) throws Exception {
				return loadBank(store, store.account(call), call.xml("parameters"));
			}
		});
		server.service("save_bank", new Service() {
			public Reply handle(Call call) throws Exception {
				return saveBank(store, store.account(call), call.xml("parameters"));
			}
		});

		server.path("/bug.php", new Service() {
			public Reply handle(Call call) throws Exception {
				synchronized (store) {
					store.bugReports.add(call.field("text", ""));
					return Reply.text(Integer.toString(store.bugReports.size()));
				}
			}
		});
		server.path("/res/", new Service() {
			public Reply handle(Call call) throws Exception {
				String path = call.field("path");
				if (path.matches("calibrate[12]\\.ogg"))
					return Reply.bytes(Media.notes(path.charAt(9) == '1' ? 2 : 4), "audio/wav");
				for (String[] inst : INSTRUMENTS)
					if (path.matches("instruments/" + CATEGORIES[Integer.parseInt(inst[0])][1] + "/" + inst[1] + "\\.(mp3|ogg)"))
						return Reply.bytes(Media.notes(72), "audio/wav"); // the synth plays notes 0..71, drums 0..16
				return Reply.notFound();
			}
		});
		server.path("/person/img/", new Service() {
			public Reply handle(Call call) throws Exception {
				Account account = store.accountByName(java.net.URLDecoder.decode(call.field("path"), "UTF-8"));
				if (account == null)
					return Reply.notFound();
				return Reply.bytes(Media.png(64, 64, 0x404040 | (account.username.hashCode() & 0x7f7f7f)), "image/png");
			}
		});
	}

	/** Usernames are at least 4 characters and unique: an "info" error otherwise. */
	static void checkUsername(Store store, String username) throws ServiceError {
		if (username.trim().length() < 4)
			throw new ServiceError("info", "The username is too short");
		if (store.accountByName(username) != null)
			throw new ServiceError("info", "The username is taken");
	}

	static Reply accountInfo(Account account) {
		return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><account username=\"" + Store.attr(account.username)
				+ "\" email=\"" + Store.attr(account.email) + "\" storage_used=\"" + account.storageUsed + "\" storage_max=\""
				+ account.storageMax + "\" features=\"" + Store.attr(String.join(",", account.features)) + "\"/>");
	}

	/** The account's songs, newest first, a page of them; quotas, instruments and invitations. */
	static Reply myBanks(Store store, Account account, Call call) throws Exception {
		Element filter = Store.descendants(call.xml("parameters"), "filter").get(0);
		int offset = Integer.parseInt(filter.getAttribute("offset"));
		int limit = Integer.parseInt(filter.getAttribute("limit"));
		String lastInst = filter.getAttribute("last_inst_id");
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		synchronized (store) {
			List<Song> songs = store.songsOf(account);
			List<Song> newestFirst = new ArrayList<Song>(songs);
			java.util.Collections.reverse(newestFirst);
			boolean premium = account.type == Store.TYPE_PREMIUM;
			xml.append("<banks more=\"").append(offset + limit < songs.size() ? 1 : 0).append("\" last_inst_id=\"").append(LAST_INST_ID)
					.append("\" person_img=\"").append(Store.attr(account.imageHash)).append("\" collab_status=\"").append(account.collabStatus).append("\">");
			xml.append("<quotas>").append(quota("songs_left", songsLeft(store, account), songsMessage(account)))
					.append(quota("song_loops", premium ? 32 : 8, "Up to %d loops in a song"))
					.append(quota("fxs", premium ? 8 : 2, "Up to %d effects on a channel")).append("</quotas>");
			for (Song song : newestFirst.subList(Math.min(offset, songs.size()), Math.min(offset + limit, songs.size()))) {
				xml.append("<bank id=\"").append(song.id).append("\" name=\"").append(Store.attr(song.name)).append("\" locked=\"")
						.append(song.locked ? 1 : 0).append("\" tutorial=\"").append(song.tutorial ? 1 : 0).append("\" last_modified=\"")
						.append(date.format(new Date(song.lastModified))).append("\"");
				if (song.collabSession != null) {
					xml.append(" collab_session=\"").append(song.collabSession).append("\" collab_members=\"").append(song.members.size()).append("\"");
					if (song.lockedBy != null)
						xml.append(" collab_locked_by=\"").append(Store.attr(song.lockedBy.username)).append("\" collab_locked_by_img=\"")
								.append(Store.attr(song.lockedBy.imageHash)).append("\"");
				}
				xml.append("/>");
			}
			if (lastInst.length() == 0 || Integer.parseInt(lastInst) < LAST_INST_ID) {
				xml.append("<instruments>");
				for (int c = 0; c < CATEGORIES.length; c++) {
					xml.append("<inst_cat name=\"").append(CATEGORIES[c][0]).append("\" device=\"").append(CATEGORIES[c][1])
							.append("\" feature=\"").append(CATEGORIES[c][2]).append("\" desc=\"").append(CATEGORIES[c][3]).append("\">");
					for (String[] inst : INSTRUMENTS)
						if (Integer.parseInt(inst[0]) == c)
							xml.append("<inst id=\"").append(inst[1]).append("\" name=\"").append(inst[2]).append("\" free=\"").append(inst[3])
									.append("\" icon=\"0\" disabled=\"").append(inst[4]).append("\" new=\"0\"/>");
					xml.append("</inst_cat>");
				}
				xml.append("</instruments>");
			}
			xml.append(SitePages.ads(account)).append("<invitations>");
			for (Store.Invitation invitation : store.invitations)
				if (invitation.to == account)
					xml.append("<invitation id=\"").append(invitation.id).append("\" from=\"").append(Store.attr(invitation.from.username))
							.append("\" song_id=\"").append(invitation.song.id).append("\" song_name=\"").append(Store.attr(invitation.song.name))
							.append("\" message=\"").append(Store.attr(invitation.message)).append("\"/>");
			xml.append("</invitations></banks>");
		}
		return Reply.xml(xml.toString());
	}

	/**
	 * A quota: what is left (songs_left), or the most a song or channel holds (song_loops, fxs;
	 * the app refuses one more when it holds that many). Its message (%d: the value) titles the
	 * app's upgrade dialog.
	 */
	static String quota(String id, int value, String message) {
		return "<quota id=\"" + id + "\" value=\"" + value + "\" message=\"" + String.format(message, value) + "\"/>";
	}

	static String songsMessage(Account account) {
		return "Free accounts keep up to " + maxSongs(account) + " songs";
	}

	static int maxSongs(Account account) {
		return account.type == Store.TYPE_PREMIUM ? 50 : 5;
	}

	/** The songs the account may still make: its own songs, tutorials aside, count against its limit. */
	static int songsLeft(Store store, Account account) {
		int left = maxSongs(account);
		for (Song song : store.songsOf(account))
			if (song.owner == account && !song.tutorial)
				left--;
		return Math.max(0, left);
	}

	/** A song with all its banks, a bank (a loop with its channels' banks), or (clone='1') a copy. */
	static Reply loadBank(Store store, Account account, Element query) throws Exception {
		long id = Long.parseLong(query.getAttribute("id"));
		String device = query.getAttribute("device");
		boolean clone = "1".equals(query.getAttribute("clone"));
		synchronized (store) {
			if (device.equals("song")) {
				Song song = clone || (store.songs.containsKey(id) && store.songs.get(id).locked) ? store.songs.get(id) : store.song(account, id);
				if (song == null)
					throw new ServiceError("error", "Song " + id + " does not exist");
				return Reply.xml(store.songXml(clone ? store.cloneSong(song, account) : song));
			}
			Bank bank = store.banks.get(id);
			if (bank == null || !bank.device.equals(device))
				throw new ServiceError("error", "Bank " + id + " does not exist");
			Map<Long, Bank> banks = new LinkedHashMap<Long, Bank>();
			if (clone)
				for (Bank copy : store.cloneBank(bank, account))
					banks.put(copy.id, copy);
			else if (device.equals("loop"))
				store.addLoop(bank, banks);
			else
				banks.put(bank.id, bank);
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><banks>");
			for (Bank each : banks.values())
				xml.append(each.xml);
			return Reply.xml(xml.append("</banks>").toString());
		}
	}

	/**
	 * Stores the banks; the reply carries the id map. With play= it also "renders" that bank: a WAV
	 * as long as the bank (its bars at the song's tempo), with the levels of the bank and the banks
	 * it holds; the metronome variant adds precount bars and clicks.
	 */
	public static Reply saveBank(Store store, Account account, Element root) throws Exception {
		Map<Long, Long> ids = store.saveBanks(account, root);
		StringBuilder map = new StringBuilder();
		for (Map.Entry<Long, Long> id : ids.entrySet())
			map.append(map.length() > 0 ? "," : "").append(id.getKey()).append("=").append(id.getValue());
		Reply reply = root.hasAttribute("play") ? render(store, root, ids) : Reply.ok();
		return map.length() > 0 ? reply.header(Reply.IDS_HEADER, map.toString()) : reply;
	}

	static Reply render(Store store, Element root, Map<Long, Long> ids) throws Exception {
		Element song = null;
		Song stored = store.songs.get(mapped(root.getAttribute("current_song"), ids));
		if (stored != null)
			song = Call.parse(stored.xml);
		long play = mapped(root.getAttribute("play"), ids);
		Element bank = store.banks.containsKey(play) ? store.banks.get(play).element() : song;
		Element songBasics = song == null ? null : Store.children(song, "basics").get(0);
		Element basics = bank == null || Store.children(bank, "basics").isEmpty() ? null : Store.children(bank, "basics").get(0);
		int bpm = number(songBasics, "bpm", number(basics, "bpm", 120));
		int beats = number(songBasics, "time_sign", 0) == 1 ? 3 : 4;
		int bars = number(root, "length", 0);
		if (bars <= 0)
			bars = bank == song && song != null ? songBars(store, song) : Math.max(1, number(bank, "duration", number(basics, "duration", 4)));
		double beat = 60.0 / bpm;
		double amplitude = 0.5 * number(root, "volume", 100) / 100;
		boolean metronome = "1".equals(root.getAttribute("metronome"));
		int precount = metronome ? number(root, "metronome_precount", 1) : 0;
		double clickAmplitude = 0.5 * number(root, "metronome_vol", 100) / 100;

		short[] samples = Media.silence((precount + bars) * beats * beat);
		if (precount > 0)
			Media.clicks(samples, 0, precount, beats, beat, clickAmplitude);
		double start = precount * beats * beat;
		for (int i = 0; i < bars * beats; i++)
			Media.tone(samples, start + i * beat, beat / 2, 330, amplitude);
		if (metronome && "1".equals(root.getAttribute("metronome_click_during_record")))
			Media.clicks(samples, start, bars, beats, beat, clickAmplitude);

		Map<String, String> levels = new LinkedHashMap<String, String>();
		levels.put(Long.toString(play), level(amplitude * number(basics, "vol", 100) / 100, false));
		if (bank != null)
			for (Element channel : Store.descendants(bank, "channel"))
				levels.put(channel.getAttribute("bank"), level(amplitude * number(channel, "vol", 100) / 100, "1".equals(channel.getAttribute("mute"))));
		levels.put("master", level(amplitude * number(songBasics, "master_vol", 70) / 70, false));
		levels.put("fx1", level(amplitude * number(basics, "fx_1_vol", 0) / 100, false));
		levels.put("fx2", level(amplitude * number(basics, "fx_2_vol", 0) / 100, false));
		StringBuilder header = new StringBuilder();
		for (Map.Entry<String, String> level : levels.entrySet())
			header.append(header.length() > 0 ? "," : "").append(level.getKey()).append("=").append(level.getValue());
		return Reply.bytes(Media.wav(samples), "audio/wav").header(Reply.VUMETER_HEADER, header.toString());
	}

	/** A song's length: for each slot up to the last one used, the longest loop playing in it. */
	static int songBars(Store store, Element song) throws Exception {
		List<int[]> rows = new ArrayList<int[]>();
		int last = -1;
		for (Element part : Store.descendants(song, "part")) {
			Bank loop = store.banks.get(Long.parseLong(part.getAttribute("bank")));
			String[] events = part.getAttribute("events").split("\\|");
			int duration = loop == null ? 1 : Math.max(1, number(Store.descendants(loop.element(), "basics").get(0), "duration", 1));
			int[] row = new int[events.length + 1];
			row[events.length] = duration;
			for (int i = 0; i < events.length; i++) {
				row[i] = events[i].equals("0") || events[i].isEmpty() ? 0 : 1;
				if (row[i] != 0)
					last = Math.max(last, i);
			}
			rows.add(row);
		}
		int bars = 0;
		for (int slot = 0; slot <= last; slot++) {
			int longest = 1;
			for (int[] row : rows)
				if (slot < row.length - 1 && row[slot] != 0)
					longest = Math.max(longest, row[row.length - 1]);
			bars += longest;
		}
		return Math.max(1, bars);
	}

	static long mapped(String id, Map<Long, Long> ids) {
		if (id == null || id.length() == 0)
			return 0;
		Long value = Long.parseLong(id);
		return ids.containsKey(value) ? ids.get(value) : value;
	}

	static int number(Element element, String attribute, int otherwise) {
		if (element == null || !element.hasAttribute(attribute))
			return otherwise;
		try {
			return Integer.parseInt(element.getAttribute(attribute));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** The peak level in dB (one decimal) of a tone of this amplitude, as "left:right". */
	static String level(double amplitude, boolean muted) {
		double db = muted || amplitude <= 0.001 ? -60 : Math.max(-60, 20 * Math.log10(amplitude));
		String value = String.format(java.util.Locale.US, "%.1f", db);
		return value + ":" + value;
	}
}
