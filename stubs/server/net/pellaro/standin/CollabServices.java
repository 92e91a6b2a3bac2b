// Stand-in server (test code): the real server's collaboration rooms (service "collab"). A collab
// session belongs to a song of the Store (Song.collabSession, members, lockedBy, the Store's
// invitations); this class keeps the rest of a room: its messages, the moment of the lock, the
// associated band, the revision that the app's polling compares, and who has the room open. Bands
// and the people's styles are kept on the real site; here a test sets them (bands, styles).
package net.pellaro.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.pellaro.standin.Store.Account;
import net.pellaro.standin.Store.Invitation;
import net.pellaro.standin.Store.Song;

public class CollabServices {
	/** Members a session may have, invitations pending included. */
	public static final int MAX_MEMBERS = 5;
	/** Messages in a view of the room, and in each older page. */
	static final int MESSAGES_PAGE = 20;
	/** A person is in (active) while a collab call of theirs is this recent, unless invisible. */
	static final long ACTIVE_MS = 60 * 1000;

	public static class Band {
		public final long id;
		public final String name;
		public final List<Account> members = new ArrayList<Account>();

		Band(long id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static class Message {
		String author, date, text;
		boolean update;
	}

	static class Room {
		/** Oldest first; views show them newest first. */
		final List<Message> messages = new ArrayList<Message>();
		int changes = 0;
		String lockMoment = "";
		Band band;
	}

	private final Store store;
	private final Map<Long, Room> rooms = new HashMap<Long, Room>();
	private final Map<Long, String> invitationMoments = new HashMap<Long, String>();
	private final Map<Account, Long> seen = new HashMap<Account, Long>();
	/** People each account invited, for the "people I worked with" search. */
	private final Map<Account, Set<Account>> invited = new HashMap<Account, Set<Account>>();
	public final List<Band> bands = new ArrayList<Band>();
	public final Map<Account, Set<String>> styles = new HashMap<Account, Set<String>>();

	CollabServices(Store store) {
		this.store = store;
	}

	public static CollabServices register(StandInServer server) {
		final CollabServices collab = new CollabServices(server.store);
		server.service("collab", new Service() {
			public Reply handle(Call call) throws Exception {
				Account account = collab.store.account(call);
				return collab.handle(account, call.action("parameters"), call.actionParams("parameters"));
			}
		});
		return collab;
	}

	public Band addBand(String name, Account... members) {
		Band band = new Band(store.newId(), name);
		for (Account member : members)
			band.members.add(member);
		bands.add(band);
		return band;
	}

	/** An action of the collab service, called by an account (tests act as the other members here). */
	public Reply handle(Account me, String action, Map<String, String> params) throws Exception {
		synchronized (store) {
			seen.put(me, System.currentTimeMillis());
			return act(me, action, params);
		}
	}

	Reply act(Account me, String action, Map<String, String> params) throws Exception {
		if ("change_person_status".equals(action)) {
			me.collabStatus = Integer.parseInt(params.get("status"));
			return Reply.ok();
		}
		if ("reply_invitation".equals(action)) {
			replyInvitation(me, Long.parseLong(params.get("invitation")), "1".equals(params.get("status")));
			return Reply.ok();
		}
		if ("new_session".equals(action)) {
			Song song = store.song(me, Long.parseLong(params.get("song")));
			if (song.collabSession == null) {
				song.collabSession = store.newId();
				song.members.add(song.owner);
			}
			return Reply.xml(sessionXml(me, song, MESSAGES_PAGE));
		}
		Song song = session(me, params.get("session"));
		Room room = room(song);
		if ("view_session".equals(action))
			return Reply.xml(sessionXml(me, song, Integer.parseInt(params.get("msg_length"))));
		if ("refresh_view_session".equals(action)) {
			// Only a moved revision is worth the whole session.
			if (revision(song).equals(params.get("id_revision")))
				return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><collab_unchanged/>");
			return Reply.xml(sessionXml(me, song, MESSAGES_PAGE));
		}
		if ("view_messages".equals(action)) {
			int offset = Integer.parseInt(params.get("offset"));
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><collab more_messages=\"")
					.append(offset + MESSAGES_PAGE < room.messages.size() ? 1 : 0).append("\">");
			messagesXml(room, offset, MESSAGES_PAGE, xml);
			return Reply.xml(xml.append("</collab>").toString());
		}
		if ("post_message".equals(action)) {
			addMessage(room, me, params.get("text"), false);
		} else if ("lock_session".equals(action)) {
			if (song.lockedBy != null && song.lockedBy != me)
				throw new ServiceError("info", "It's " + song.lockedBy.username + "'s turn");
			song.lockedBy = me;
			room.lockMoment = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
			room.changes++;
		} else if ("unlock_session".equals(action)) {
			if (song.lockedBy != me)
				throw new ServiceError("info", "It isn't your turn");
			song.lockedBy = null;
			room.lockMoment = "";
			song.lastModified = System.currentTimeMillis();
			addMessage(room, me, params.get("text"), true);
			for (Account member : song.members)
				if (member != me)
					member.notifications.add(new Store.Notification("collab_commit", song.name,
							me.username + " changed the song: " + params.get("text"), Long.toString(song.id)));
		} else if ("view_invitations".equals(action)) {
			return Reply.xml(invitationsXml(me, song, params));
		} else if ("invite_people".equals(action)) {
			invite(me, song, params);
			return Reply.ok();
		} else if ("remove_invitation".equals(action)) {
			Invitation invitation = invitation(Long.parseLong(params.get("invitation")));
			if (invitation == null || invitation.song != song)
				throw new ServiceError("info", "The invitation was answered or removed");
			store.invitations.remove(invitation);
			room.changes++;
			return Reply.ok();
		} else {
			throw new ServiceError("error", "Unknown collab action " + action);
		}
		return Reply.xml(sessionXml(me, song, MESSAGES_PAGE));
	}

	/** The collab song of a session, for one of its members; "sync_collab" otherwise. */
	Song session(Account me, String id) throws ServiceError {
		for (Song song : store.songs.values())
			if (song.collabSession != null && song.collabSession.toString().equals(id)) {
				if (!song.members.contains(me))
					throw new ServiceError("sync_collab", "You are not a member of this collaboration any more");
				return song;
			}
		throw new ServiceError("sync_collab", "This collaboration does not exist any more");
	}

	Room room(Song song) {
		Room room = rooms.get(song.collabSession);
		if (room == null) {
			room = new Room();
			rooms.put(song.collabSession, room);
		}
		return room;
	}

	void addMessage(Room room, Account author, String text, boolean update) {
		Message message = new Message();
		message.author = author.username;
		message.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		message.text = text == null ? "" : text;
		message.update = update;
		room.messages.add(message);
		room.changes++;
	}

	boolean active(Account account) {
		Long last = seen.get(account);
		return account.collabStatus != 1 && last != null && System.currentTimeMillis() - last < ACTIVE_MS;
	}

	/** Moves with each change of the room and with its members' presence. */
	String revision(Song song) {
		StringBuilder revision = new StringBuilder().append(room(song).changes).append('-').append(song.members.size())
				.append('-').append(pending(song).size()).append('-');
		for (Account member : song.members)
			revision.append(active(member) ? '1' : '0');
		return revision.toString();
	}

	List<Invitation> pending(Song song) {
		List<Invitation> list = new ArrayList<Invitation>();
		for (Invitation invitation : store.invitations)
			if (invitation.song == song)
				list.add(invitation);
		return list;
	}

	Invitation invitation(long id) {
		for (Invitation invitation : store.invitations)
			if (invitation.id == id)
				return invitation;
		return null;
	}

	String sessionXml(Account me, Song song, int messages) {
		Room room = room(song);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><collab id=\"").append(song.collabSession)
				.append("\" name=\"").append(Store.attr(song.name))
				.append("\" locked_by=\"").append(song.lockedBy == null ? "" : Store.attr(song.lockedBy.username)).append("\"");
		if (song.lockedBy != null)
			xml.append(" locked_img_hash=\"").append(Store.attr(song.lockedBy.imageHash)).append("\"");
		xml.append(" id_revision=\"").append(revision(song)).append("\" refresh_timeout=\"10\" locked_by_me=\"")
				.append(song.lockedBy == me ? 1 : 0).append("\" lock_moment=\"").append(room.lockMoment)
				.append("\" members_pending=\"").append(pending(song).size()).append("\" more_messages=\"")
				.append(messages < room.messages.size() ? 1 : 0).append("\" members_max=\"").append(MAX_MEMBERS)
				.append("\" band=\"").append(room.band == null ? "" : Long.toString(room.band.id))
				.append("\" band_name=\"").append(room.band == null ? "" : Store.attr(room.band.name)).append("\">");
		for (Account member : song.members)
			xml.append("<member name=\"").append(Store.attr(member.username)).append("\" active=\"").append(active(member) ? 1 : 0).append("\"/>");
		messagesXml(room, 0, messages, xml);
		return xml.append("</collab>").toString();
	}

	/** count messages from offset, newest first. */
	static void messagesXml(Room room, int offset, int count, StringBuilder xml) {
		for (int i = room.messages.size() - 1 - offset; i >= 0 && i > room.messages.size() - 1 - offset - count; i--) {
			Message message = room.messages.get(i);
			xml.append("<message author=\"").append(Store.attr(message.author)).append("\" date=\"").append(message.date)
					.append("\" song_update=\"").append(message.update ? 1 : 0).append("\">").append(Store.attr(message.text)).append("</message>");
		}
	}

	/**
	 * The bands the account is in, the session's pending invitations; with search_people the people
	 * found (by name, people worked with, or similar styles), leaving out members and the invited.
	 */
	String invitationsXml(Account me, Song song, Map<String, String> params) {
		Room room = room(song);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><collab_invitations band=\"")
				.append(room.band == null ? "" : Long.toString(room.band.id)).append("\" band_name=\"")
				.append(room.band == null ? "" : Store.attr(room.band.name)).append("\">");
		if (!"1".equals(params.get("search_people"))) {
			for (Band band : bands)
				if (band.members.contains(me))
					xml.append("<band id=\"").append(band.id).append("\" name=\"").append(Store.attr(band.name)).append("\"/>");
			for (Invitation invitation : pending(song))
				xml.append("<invitation id=\"").append(invitation.id).append("\" from=\"").append(Store.attr(invitation.from.username))
						.append("\" to=\"").append(Store.attr(invitation.to.username)).append("\" moment=\"")
						.append(invitationMoments.get(invitation.id)).append("\"/>");
			return xml.append("</collab_invitations>").toString();
		}
		Set<Account> found = new LinkedHashSet<Account>();
		if ("1".equals(params.get("people_contacted"))) {
			for (Song other : store.songs.values())
				if (other.members.contains(me))
					found.addAll(other.members);
			if (invited.containsKey(me))
				found.addAll(invited.get(me));
		} else if ("1".equals(params.get("people_styles"))) {
			Set<String> mine = styles.containsKey(me) ? styles.get(me) : new HashSet<String>();
			for (Map.Entry<Account, Set<String>> other : styles.entrySet())
				if (!java.util.Collections.disjoint(mine, other.getValue()))
					found.add(other.getKey());
		} else {
			String name = params.get("people_name").trim().toLowerCase();
			for (Account account : store.accounts.values())
				if (account.username.toLowerCase().contains(name))
					found.add(account);
		}
		found.removeAll(song.members);
		for (Invitation invitation : pending(song))
			found.remove(invitation.to);
		for (Account person : found)
			xml.append("<person id=\"").append(person.id).append("\" name=\"").append(Store.attr(person.username)).append("\" active=\"")
					.append(active(person) ? 1 : 0).append("\" status=\"").append(person.collabStatus).append("\"/>");
		return xml.append("</collab_invitations>").toString();
	}

	/** Invites people (ids) or a band's members (the band then belongs to the session), within MAX_MEMBERS. */
	void invite(Account me, Song song, Map<String, String> params) throws ServiceError {
		Room room = room(song);
		Set<Account> to = new LinkedHashSet<Account>();
		Band band = null;
		if (params.get("band") != null) {
			for (Band each : bands)
				if (Long.toString(each.id).equals(params.get("band")) && each.members.contains(me))
					band = each;
			if (band == null || room.band != null)
				throw new ServiceError("info", "This band can't be invited");
			to.addAll(band.members);
		} else {
			for (String id : params.get("people").split(","))
				for (Account account : store.accounts.values())
					if (Long.toString(account.id).equals(id.trim()))
						to.add(account);
		}
		to.removeAll(song.members);
		for (Invitation invitation : pending(song))
			to.remove(invitation.to);
		if (to.isEmpty())
			throw new ServiceError("info", "Nobody to invite");
		if (song.members.size() + pending(song).size() + to.size() > MAX_MEMBERS)
			throw new ServiceError("info", "A collaboration has " + MAX_MEMBERS + " members at most");
		room.band = band == null ? room.band : band;
		if (!invited.containsKey(me))
			invited.put(me, new LinkedHashSet<Account>());
		for (Account person : to) {
			Invitation invitation = new Invitation(store.newId(), me, person, song, params.get("text"));
			store.invitations.add(invitation);
			invitationMoments.put(invitation.id, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			invited.get(me).add(person);
			person.notifications.add(new Store.Notification("collab_invite", song.name,
					me.username + " invites you to collaborate on " + song.name, Long.toString(song.id)));
		}
		room.changes++;
	}

	/** Accepting makes the invited account a member of the song; either answer ends the invitation. */
	void replyInvitation(Account me, long id, boolean accept) throws ServiceError {
		Invitation invitation = invitation(id);
		if (invitation == null || invitation.to != me)
			throw new ServiceError("info", "The invitation was withdrawn");
		store.invitations.remove(invitation);
		if (accept && invitation.song.collabSession != null && store.songs.containsValue(invitation.song))
			invitation.song.members.add(me);
		if (invitation.song.collabSession != null)
			room(invitation.song).changes++;
	}
}
