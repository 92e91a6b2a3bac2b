// Stand-in server (test code): the real server's data, kept in memory: accounts, sessions, songs and
// the banks the app saved, notifications, bug reports. Services of every area read and write it
// through StandInServer.store; tests reach it the same way (e.g. to add a notification).
package net.pellaro.standin;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Store {
	public static final int TYPE_FREE = 0;
	public static final int TYPE_PREMIUM = 1;

	public static class Account {
		public final long id;
		public String username, password, email;
		public int type = TYPE_FREE;
		public final Set<String> features = new LinkedHashSet<String>();
		/** Storage in KB: what the account's recordings and samples take, and its limit. */
		public long storageUsed = 0, storageMax = 20 * 1024;
		/** The notification settings sent with save_account (notif_enabled, notif_events...). */
		public final Map<String, String> settings = new HashMap<String, String>();
		/** Pending notifications, handed out (and dropped) by get_notifications. */
		public final List<Notification> notifications = new ArrayList<Notification>();
		/** Presence in collaborations: 0 available, 1 invisible, 2 ready. */
		public int collabStatus = 0;
		/** Changes when the person's picture changes. */
		public String imageHash = "1";

		Account(long id) {
			this.id = id;
		}
	}

	public static class Notification {
		public final String type, title, body, extra;

		public Notification(String type, String title, String body, String extra) {
			this.type = type;
			this.title = title;
			this.body = body;
			this.extra = extra;
		}
	}

	public static class Song {
		public final long id;
		public final Account owner;
		public String name;
		/** The song's own bank (basics, effects, parts) as the app last saved it. */
		public String xml;
		public boolean tutorial, locked;
		public long lastModified = System.currentTimeMillis();
		/** Collaboration: the session id (null when the song is not shared), members, lock holder. */
		public Long collabSession;
		public final List<Account> members = new ArrayList<Account>();
		public Account lockedBy;

		Song(long id, Account owner) {
			this.id = id;
			this.owner = owner;
		}
	}

	/** A device or loop bank, stored as the app sent it (with server ids, deleted children dropped). */
	public static class Bank {
		public final long id;
		public final String device;
		public String xml;
		public final Account owner;

		Bank(long id, String device, String xml, Account owner) {
			this.id = id;
			this.device = device;
			this.xml = xml;
			this.owner = owner;
		}

		public Element element() throws Exception {
			return Call.parse(xml);
		}
	}

	public static class Invitation {
		public final long id;
		public final Account from, to;
		public final Song song;
		public String message;

		public Invitation(long id, Account from, Account to, Song song, String message) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.song = song;
			this.message = message;
		}
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final Map<String, Account> sessions = new HashMap<String, Account>();
	public final Map<Long, Song> songs = new LinkedHashMap<Long, Song>();
	public final Map<Long, Bank> banks = new LinkedHashMap<Long, Bank>();
	public final List<Invitation> invitations = new ArrayList<Invitation>();
	public final List<String> bugReports = new ArrayList<String>();
	private long nextId = 1000;

	public synchronized long newId() {
		return nextId++;
	}

	public synchronized Account createAccount(String username, String password, String email) {
		Account account = new Account(newId());
		account.username = username;
		account.password = password;
		account.email = email;
		accounts.put(username.toLowerCase(), account);
		return account;
	}

	public synchronized Account accountByName(String username) {
		return username == null ? null : accounts.get(username.toLowerCase());
	}

	/**
	 * The account a call acts for: the credentials it carries (which open a new session, set as the
	 * cookie), else its session cookie. Wrong credentials or no session: a "login" error. The reply
	 * tells the account's features.
	 */
	public synchronized Account account(Call call) throws ServiceError {
		Account account;
		String username = call.field("auth_username");
		if (username != null) {
			account = accountByName(username);
			if (account == null || !account.password.equals(call.field("auth_password", "")))
				throw new ServiceError("login", "Wrong username or password");
			openSession(call, account);
		} else {
			account = call.session == null ? null : sessions.get(call.session);
			if (account == null)
				throw new ServiceError("login", "Please log in");
		}
		call.replyHeaders.put(Reply.FEATURES_HEADER, String.join(",", account.features));
		return account;
	}

	public synchronized void openSession(Call call, Account account) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, account);
		call.session = session;
		call.replyHeaders.put("Set-Cookie", StandInServer.SESSION_COOKIE + "=" + session + "; Path=/");
	}

	/** A song the account may open and save: its own, or one it collaborates in. */
	public synchronized Song song(Account account, long id) throws ServiceError {
		Song song = songs.get(id);
		if (song == null)
			throw new ServiceError("error", "Song " + id + " does not exist");
		if (song.owner != account && !song.members.contains(account))
			throw new ServiceError("error", "Song " + id + " is not yours");
		return song;
	}

	public synchronized Song createSong(Account owner, long id, String name) {
		Song song = new Song(id, owner);
		song.name = name;
		song.xml = "<bank device=\"song\" id=\"" + id + "\" status=\"0\"><basics name=\"" + attr(name)
				+ "\" bpm=\"120\" time_sign=\"0\" audio_profile=\"0\" master_vol=\"70\" master_type=\"2\""
				+ " master_type_auto_config=\"0\" license=\"1\" engine_version=\"2\" can_change_license=\"1\"/>"
				+ "<effects/><parts/></bank>";
		songs.put(id, song);
		return song;
	}

	public synchronized List<Song> songsOf(Account account) {
		List<Song> list = new ArrayList<Song>();
		for (Song song : songs.values())
			if (song.collabSession == null ? song.owner == account : song.members.contains(account))
				list.add(song);
		return list;
	}

	/**
	 * Stores the banks of a save_bank document (<banks><bank device id status>...</bank>...</banks>)
	 * in the account's song: new (negative) ids get server ids, and references to them (a channel's
	 * or part's bank) follow; status 3 deletes a bank (a song, with device "song"; a collab song that
	 * others are in is left); elements inside a bank with status 3 are dropped. Returns the id map,
	 * temporary to server id.
	 */
	public synchronized Map<Long, Long> saveBanks(Account account, Element root) throws Exception {
		Map<Long, Long> ids = new LinkedHashMap<Long, Long>();
		List<Element> list = children(root, "bank");
		for (Element bank : list) {
			long id = Long.parseLong(bank.getAttribute("id"));
			if (id < 0 && !ids.containsKey(id))
				ids.put(id, newId());
		}
		for (Element bank : list) {
			remap(bank, "id", ids);
			NodeList refs = bank.getElementsByTagName("*");
			for (int i = 0; i < refs.getLength(); i++)
				remap((Element) refs.item(i), "bank", ids);
		}
		for (Element bank : list) {
			long id = Long.parseLong(bank.getAttribute("id"));
			String device = bank.getAttribute("device");
			boolean delete = "3".equals(bank.getAttribute("status"));
			if (device.equals("song")) {
				Song song = songs.get(id);
				if (song != null)
					song(account, id);
				if (delete) {
					// A member leaves a collaboration that others go on with.
					if (song != null && song.collabSession != null && song.members.size() > 1) {
						song.members.remove(account);
						if (song.lockedBy == account)
							song.lockedBy = null;
					} else
						songs.remove(id);
					continue;
				}
				if (song == null)
					song = createSong(account, id, "");
				Element basics = children(bank, "basics").get(0);
				if (!basics.hasAttribute("can_change_license"))
					basics.setAttribute("can_change_license", "1");
				if (!basics.hasAttribute("engine_version"))
					basics.setAttribute("engine_version", "2");
				song.name = basics.getAttribute("name");
				song.xml = clean(bank);
				song.lastModified = System.currentTimeMillis();
			} else if (delete) {
				banks.remove(id);
			} else {
				banks.put(id, new Bank(id, device, clean(bank), account));
			}
		}
		return ids;
	}

	private static void remap(Element element, String attribute, Map<Long, Long> ids) {
		if (!element.hasAttribute(attribute))
			return;
		Long mapped = ids.get(Long.parseLong(element.getAttribute(attribute)));
		if (mapped != null)
			element.setAttribute(attribute, mapped.toString());
	}

	/** The bank as stored: its deleted children (status 3) dropped, the others clean (status 0). */
	private static String clean(Element bank) throws Exception {
		NodeList all = bank.getElementsByTagName("*");
		List<Element> deleted = new ArrayList<Element>();
		for (int i = 0; i < all.getLength(); i++) {
			Element element = (Element) all.item(i);
			if ("3".equals(element.getAttribute("status")))
				deleted.add(element);
			else if (element.hasAttribute("status"))
				element.setAttribute("status", "0");
		}
		for (Element element : deleted)
			if (element.getParentNode() != null)
				element.getParentNode().removeChild(element);
		bank.setAttribute("status", "0");
		return toXml(bank);
	}

	/**
	 * The banks a song holds, in the order the app loads them: each part's loop after the banks of
	 * its channels, each bank once.
	 */
	public synchronized List<Bank> songBanks(Song song) throws Exception {
		Map<Long, Bank> ordered = new LinkedHashMap<Long, Bank>();
		for (Element part : descendants(Call.parse(song.xml), "part")) {
			Bank loop = banks.get(Long.parseLong(part.getAttribute("bank")));
			if (loop == null || ordered.containsKey(loop.id))
				continue;
			addLoop(loop, ordered);
		}
		return new ArrayList<Bank>(ordered.values());
	}

	/** A loop and, before it, the banks its channels play. */
	public synchronized void addLoop(Bank loop, Map<Long, Bank> ordered) throws Exception {
		for (Element channel : descendants(loop.element(), "channel")) {
			Bank bank = banks.get(Long.parseLong(channel.getAttribute("bank")));
			if (bank != null)
				ordered.put(bank.id, bank);
		}
		ordered.put(loop.id, loop);
	}

	/** The load_bank reply of a song: its banks, then the song's own bank. */
	public synchronized String songXml(Song song) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><banks>");
		for (Bank bank : songBanks(song))
			xml.append(bank.xml);
		return xml.append(song.xml).append("</banks>").toString();
	}

	/** A copy of a bank under a new id (a loop: with copies of its channels' banks), for owner. */
	public synchronized List<Bank> cloneBank(Bank bank, Account owner) throws Exception {
		Map<Long, Bank> originals = new LinkedHashMap<Long, Bank>();
		if (bank.device.equals("loop"))
			addLoop(bank, originals);
		else
			originals.put(bank.id, bank);
		Map<Long, Long> ids = new HashMap<Long, Long>();
		for (Long id : originals.keySet())
			ids.put(id, newId());
		List<Bank> copies = new ArrayList<Bank>();
		for (Bank original : originals.values()) {
			Element element = original.element();
			remap(element, "id", ids);
			NodeList refs = element.getElementsByTagName("channel");
			for (int i = 0; i < refs.getLength(); i++)
				remap((Element) refs.item(i), "bank", ids);
			Bank copy = new Bank(ids.get(original.id), original.device, toXml(element), owner);
			banks.put(copy.id, copy);
			copies.add(copy);
		}
		return copies;
	}

	/** A copy of a whole song (its loops and their banks), owned by owner. */
	public synchronized Song cloneSong(Song song, Account owner) throws Exception {
		Element element = Call.parse(song.xml);
		Map<Long, Long> loops = new HashMap<Long, Long>();
		for (Bank bank : songBanks(song))
			if (bank.device.equals("loop")) {
				List<Bank> copies = cloneBank(bank, owner);
				loops.put(bank.id, copies.get(copies.size() - 1).id);
			}
		for (Element part : descendants(element, "part"))
			remap(part, "bank", loops);
		Song copy = createSong(owner, newId(), song.name);
		element.setAttribute("id", Long.toString(copy.id));
		copy.xml = toXml(element);
		return copy;
	}

	// XML helpers --------------------------------------------------------------------------

	public static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && ((Element) node).getTagName().equals(name))
				list.add((Element) node);
		return list;
	}

	public static List<Element> descendants(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	public static String toXml(Node node) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}

	/** Text escaped for an XML attribute value. */
	public static String attr(String value) {
		if (value == null)
			return "";
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
