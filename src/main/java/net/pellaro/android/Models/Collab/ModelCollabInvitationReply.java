/*
 * Represents a received collaboration invitation read from a tag's attributes, tracks locally
 * whether it was accepted or declined, and writes the reply request. The private constructor means
 * instances come only from loadFromXml. toXml then sends the invitation id with status 1 or 2
 * through a collab ModelXmlService.
 */
package net.pellaro.android.Models.Collab;

import java.io.IOException;
import java.util.HashMap;

import net.pellaro.android.Models.ModelXmlService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ModelCollabInvitationReply {
	
	public static final int STATUS_ACCEPT = 1;
	public static final  int STATUS_REJECT = 2;
	
	protected String invitationId;
	protected String message;
	protected String username;
	protected long songId;
	protected String songName;
	protected boolean accepted = false;
	protected boolean declined = false;
	
	private ModelCollabInvitationReply() {
		
	}
	
	/**
	 * Reads the from, song_name, song_id, id and message attributes of the current tag. song_id
	 * must be present and numeric, or Long.parseLong throws NumberFormatException.
	 */
	public static ModelCollabInvitationReply loadFromXml(XmlPullParser parser) {
		ModelCollabInvitationReply invitation = new ModelCollabInvitationReply();
		invitation.username = parser.getAttributeValue(null, "from");
		invitation.songName = parser.getAttributeValue(null,"song_name");
		invitation.songId = Long.parseLong(parser.getAttributeValue(null, "song_id"));
		invitation.invitationId = parser.getAttributeValue(null, "id");
		invitation.message = parser.getAttributeValue(null, "message");
		return invitation;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getSongName() {
		return songName;
	}
	
	public long getSongId() {
		return songId;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void accept() {
		accepted = true;
	}
	
	public void decline() {
		declined = true;
	}
	
	/**
	 * True once accept or decline has been called; these flags change only locally.
	 */
	public boolean resolved() {
		return accepted || declined;
	}
	
	public String getId() {
		return invitationId;
	}
	
	/**
	 * The accepted parameter, not the field with the same name, picks the status. True sends "1"
	 * and false sends "2".
	 */
	public void toXml(XmlSerializer serializer, boolean accepted) throws IllegalArgumentException, IllegalStateException, IOException {
		ModelXmlService data = new ModelXmlService(serializer, "collab");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("invitation", invitationId);
		params.put("status", (accepted)?STATUS_ACCEPT+"":STATUS_REJECT+"");
		data.addAction("reply_invitation", params);
		data.close();
	}

}
