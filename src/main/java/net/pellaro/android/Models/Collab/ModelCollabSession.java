/*
 * Holds the client-side state of one collaborative song session: lock owner, revision id, members,
 * messages, band association and invitation lists. The prepareService methods write collab
 * requests through ModelXmlService, most carrying the session id and lastRefreshId. The load
 * methods parse the matching responses back into the fields. loadFromXml replaces members and
 * messages and sets lastRefreshId, which the later view, refresh, message and invitation requests
 * reuse. loadMoreMessagesFromXml appends messages, and loadInvitationsFromXml fills the invitation
 * lists.
 */
package net.pellaro.android.Models.Collab;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Models.ModelXmlService;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelCollabSession {

    private long id;
    public ArrayList<ModelCollabMessage> messages;
    public ArrayList<ModelCollabMember> members;
    private ModelBankSong song;
    private boolean loaded = false;
    /**
     * Sent as id_revision. It stays empty until loadFromXml reads it and falls back to empty when
     * the response lacks it.
     */
    private String lastRefreshId = "";
    /**
     * Seconds as text from the server; getRefreshTimeout turns it into milliseconds.
     */
    private String refreshTimeout;
    private int countMembers;
    private String lockedBy = "";
    private String lockedByImgHash = null;
    private String lockedMoment;
    /**
     * Set by loadFromXml by comparing lock_moment with the value kept from the previous load.
     */
    private boolean lockedChangedSinceLastLoad = false;
    private boolean isLockedByMe; 
    private boolean isLockedByOther;
    private boolean moreMessages;
    
    private boolean bandAssociated = false;
    /**
     * Stays -1 until a band is read. loadInvitationsFromXml compares it with each band id to
     * preselect one.
     */
    private long bandAssociatedId = -1;
    private String bandAssociatedName = "";
    
    private int pendingMembers;
    private int maxMembers;
    
    public ArrayList<ModelInvitationPerson> invitationsPeople;
    public ArrayList<ModelInvitationsBand> invitationsMyBands;
    /**
     * Positions in this list are what prepareServiceRemoveInvitation takes as its index.
     */
    public ArrayList<ModelInvitationSent> invitationsSent;
    
    public class ModelInvitationSent {
    	public long id;
    	public String from;
    	public String to;
    	public String moment;
    }
    
    public class ModelInvitationsBand {
    	public long id;
    	public String name;
    	public boolean selected = false;
    }
    
    public class ModelInvitationPerson {
    	public long id;
    	public String name;
    	public boolean active;
    	public boolean selected;
    	public int collabStatus;
    }
    
    public ModelCollabSession(ModelBankSong song, long id) {
    	this.song = song;
    	this.id = id;
    	messages = new ArrayList<ModelCollabMessage>();
    	members = new ArrayList<ModelCollabMember>();
    	invitationsPeople = new ArrayList<ModelInvitationPerson>();
        invitationsMyBands = new ArrayList<ModelInvitationsBand>();
        invitationsSent = new ArrayList<ModelInvitationSent>();
    }
    
    public boolean isLoaded() {
    	return loaded;
    }

    public void setCountMembers(int val) {
        countMembers = val;
    }

    public void setLockedByOther(boolean val) {
        isLockedByOther = val;
    }

     public int getCountMembers() {
        return countMembers;
    }
     
    public boolean isLockedChangedSinceLastLoad() {
    	return lockedChangedSinceLastLoad;
    }

    /**
     * Either flag counts. The load methods set both together, while setLockedByOther changes only
     * the other-lock flag.
     */
    public boolean isLocked() {
        return isLockedByMe || isLockedByOther;
    }

    public boolean isLockedByOther() {
        return isLockedByOther;
    }

    public String getLockedBy() {
        return lockedBy;
    }
    
    public String getLockPersonImg() {
    	return lockedByImgHash;
    }

    public boolean isLockedByMe() {
        return isLockedByMe;
    }
    
    public boolean isBandAssociated() {
    	return bandAssociated;
    }
    
    public long getBandAssociatedId() {
    	return bandAssociatedId;
    }
    
    public String getBandAssociatedName() {
    	return bandAssociatedName;
    }
    
    public int getMaxMembers() {
    	return maxMembers;
    }
    
    public int getPendingMembers() {
    	return pendingMembers;
    }


    public void prepareServiceLock(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        ModelXmlService data = new ModelXmlService(serializer, "collab");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session", id+"");
        data.addAction("lock_session", params);
        data.close();
    }

    public void prepareServiceUnLock(XmlSerializer serializer, String message) throws IllegalArgumentException, IllegalStateException, IOException {
        ModelXmlService data = new ModelXmlService(serializer, "collab");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session", id+"");
        params.put("text", message);
        data.addAction("unlock_session", params);
        data.close();
    }

    public void prepareServicePostMessage(XmlSerializer serializer, String message) throws IllegalArgumentException, IllegalStateException, IOException {
        ModelXmlService data = new ModelXmlService(serializer, "collab");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session", id+"");
        params.put("text", message);
        data.addAction("post_message", params);
        data.close();
    }

    public void prepareServiceSendInvitation(XmlSerializer serializer, String message, String idOrUsername, boolean isBand) throws IllegalArgumentException, IllegalStateException, IOException {
        ModelXmlService data = new ModelXmlService(serializer, "collab");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session", id+"");
        params.put("text", message);
        if(isBand)
        	params.put("band", idOrUsername);
        else
        	params.put("people", idOrUsername);        
        data.addAction("invite_people", params);
        data.close();
    }

    public void prepareServiceRemoveInvitation(XmlSerializer serializer, int idInvitation) throws IllegalArgumentException, IllegalStateException, IOException {
        ModelXmlService data = new ModelXmlService(serializer, "collab");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session", id+"");
        // idInvitation is a position in invitationsSent, not an invitation id. With index 0 the
        // request carries invitationsSent.get(0).id, so the list must still match what the caller
        // indexed.
        params.put("invitation", invitationsSent.get(idInvitation).id+"");
        data.addAction("remove_invitation", params);
        data.close();
    }

    public void prepareServiceViewSession(XmlSerializer serializer, int msgLength) throws IllegalArgumentException, IllegalStateException, IOException {
        ModelXmlService data = new ModelXmlService(serializer, "collab");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session", id+"");
        params.put("id_revision", lastRefreshId);
        params.put("msg_length", msgLength+"");
        data.addAction("view_session", params);
        data.close();
    }

    public void prepareServiceRefreshViewSession(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        ModelXmlService data = new ModelXmlService(serializer, "collab");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session", id+"");
        params.put("id_revision", lastRefreshId);
        data.addAction("refresh_view_session", params);
        data.close();
    }

    public void prepareServiceLoadMoreMessages(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        ModelXmlService data = new ModelXmlService(serializer, "collab");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session", id+"");
        params.put("id_revision", lastRefreshId);
        // The offset is the number of messages already held, so 20 loaded messages send offset
        // "20". loadMoreMessagesFromXml then appends the reply after them.
        params.put("offset", messages.size()+"");
        data.addAction("view_messages", params);
        data.close();
    }


    public void prepareServiceViewInvitations(XmlSerializer serializer, boolean filterSearchPeople, boolean contactPeopleBefore, boolean samePeopleStyleBefore, String searchPeopleName) throws IllegalArgumentException, IllegalStateException, IOException {
        ModelXmlService data = new ModelXmlService(serializer, "collab");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("session", id+"");
        params.put("id_revision", lastRefreshId);
        // The search filters are added only when filterSearchPeople is true, with each flag
        // written as "1" or "0".
        if(filterSearchPeople) {
                params.put("search_people", "1");
                params.put("people_styles", samePeopleStyleBefore?"1":"0");
                params.put("people_contacted", contactPeopleBefore?"1":"0");
                params.put("people_name", searchPeopleName);
         }
        data.addAction("view_invitations", params);
        data.close();
    }

    /**
     * Plain invitation view without any people search.
     */
    public void prepareServiceViewInvitations(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        prepareServiceViewInvitations(serializer, false, false, false, "");
    }

    /**
     * Reads a summary that uses collab_-prefixed attribute names. The lock owner is compared with
     * the current username from ModelSettings to choose between locked by me and locked by
     * another. A null or empty owner clears both flags, and collab_members must be numeric or
     * parseInt throws.
     */
    public  void loadResumeFromXml(XmlPullParser parser) {
        setCountMembers(Integer.parseInt(parser.getAttributeValue(null, "collab_members")));
        lockedBy = parser.getAttributeValue(null, "collab_locked_by");
        if (lockedBy!=null && lockedBy.length()>0) {
            lockedByImgHash = parser.getAttributeValue(null, "collab_locked_by_img");
            if (lockedBy.equals(ModelSettings.instance().getUsername())) {
                isLockedByMe = true; isLockedByOther = false;
            }
            else {
                isLockedByMe = false; isLockedByOther = true;
            }
        }
        else {
            isLockedByMe = false; isLockedByOther = false;
        }
    }


	public  void loadFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		for (int eventType = parser.getEventType();eventType != XmlPullParser.END_DOCUMENT;eventType = parser.next()) {
			switch (eventType) {
    		case XmlPullParser.START_TAG:
                // Each collab tag restarts the member and message lists, so only tags after the
                // last collab tag survive. song.startInit and stopInit bracket the rename.
                if (parser.getName().equalsIgnoreCase("collab")) {
                    song.startInit();
                    id = Long.parseLong(parser.getAttributeValue(null, "id"));
                    song.setName(parser.getAttributeValue(null, "name"));
                    members = new ArrayList<ModelCollabMember>();
                    messages  = new ArrayList<ModelCollabMessage>();
                    lockedBy = parser.getAttributeValue(null, "locked_by");
                    lockedByImgHash = parser.getAttributeValue(null, "locked_img_hash");
                    lastRefreshId = parser.getAttributeValue(null, "id_revision");
                    if (lastRefreshId==null) lastRefreshId = "";
                    if (ModelSettings.debug) Log.v("CollablastRefreshId", lastRefreshId);
                    refreshTimeout = parser.getAttributeValue(null, "refresh_timeout");
                    // locked_by_me decides the own lock. The other-lock flag is derived from it:
                    // the lock is not mine and locked_by is non-empty.
                    isLockedByMe = parser.getAttributeValue(null, "locked_by_me").equals("1");
                    String newlockedMoment = parser.getAttributeValue(null, "lock_moment");
                    // On a first load lockedMoment is null, so the flag is true. Two loads with
                    // the same lock_moment give false.
                    if (lockedMoment!=null && newlockedMoment!=null && lockedMoment.equals(newlockedMoment)) lockedChangedSinceLastLoad = false;
                    else lockedChangedSinceLastLoad = true;
                    lockedMoment = newlockedMoment;
                    setLockedByOther(!isLockedByMe && lockedBy.length()>0);

                    pendingMembers = Integer.parseInt(parser.getAttributeValue(null, "members_pending"));
                    moreMessages =  parser.getAttributeValue(null, "more_messages").equals("1");
                    maxMembers = Integer.parseInt(parser.getAttributeValue(null, "members_max"));

                    loadBandFromXml(parser);

                    song.stopInit();
                }
                // Member and message tags are added to the lists created at the most recent collab
                // tag.
                if (parser.getName().equalsIgnoreCase("member")) {
                    ModelCollabMember m = new ModelCollabMember();
                    m.loadFromXml(parser);
	    			members.add(m);
	    		}
	    		else
	    			if (parser.getName().equalsIgnoreCase("message")) {
                        ModelCollabMessage message = new ModelCollabMessage();
                        // nextText moves the parser onto the message end tag, so the loop's next()
                        // continues after the message.
                        message.loadFromXml(parser);
                        messages.add(message);
                     }
    		}
		}
		loaded = true;
	}

    public void loadMoreMessagesFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        for (int eventType = parser.getEventType();eventType != XmlPullParser.END_DOCUMENT;eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Only the more_messages flag is read here. Existing messages are kept, and
                    // new ones go after them.
                    if (parser.getName().equalsIgnoreCase("collab")) {
                        moreMessages =  parser.getAttributeValue(null, "more_messages").equals("1");
                    }

                    if (parser.getName().equalsIgnoreCase("message")) {
                        ModelCollabMessage message = new ModelCollabMessage();
                        message.loadFromXml(parser);
                        messages.add(message);
                        break;
                    }
            }
        }
        loaded = true;
    }

    private void loadBandFromXml(XmlPullParser parser) {
        String bandId = parser.getAttributeValue(null, "band");
        // An empty band value clears bandAssociated, but bandAssociatedId and bandAssociatedName
        // keep their earlier values.
        if(bandId.length()>0 && !bandId.equals("")) {
            bandAssociated = true;
            bandAssociatedId = Long.parseLong(bandId);
            bandAssociatedName = parser.getAttributeValue(null, "band_name");
        }
        else {
            bandAssociated = false;
        }
    }

    public void loadInvitationsFromXml(XmlPullParser parser, boolean justSearchMembers) throws XmlPullParserException, IOException {
        // With justSearchMembers only the people list is rebuilt, and bands and sent invitations
        // stay from the last full load.
        if(!justSearchMembers) {
            invitationsMyBands = new ArrayList<ModelInvitationsBand>();
            invitationsSent = new ArrayList<ModelInvitationSent>();
        }
        invitationsPeople = new ArrayList<ModelInvitationPerson>();
        for (int eventType = parser.getEventType();eventType != XmlPullParser.END_DOCUMENT;eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Updates bandAssociatedId, which band tags appearing after this one compare
                    // against to set selected.
                    if (parser.getName().equalsIgnoreCase("collab_invitations")) {
                        loadBandFromXml(parser);
                    }
                    if (parser.getName().equalsIgnoreCase("band")) {
                        ModelInvitationsBand band = new ModelInvitationsBand();
                        band.id = Long.parseLong(parser.getAttributeValue(null, "id"));
                        band.name = parser.getAttributeValue(null,"name");
                        band.selected = band.id==bandAssociatedId;
                        invitationsMyBands.add(band);
                    }

                    // A person tag is checked only when the tag is not an invitation; band is
                    // tested separately above.
                    if (parser.getName().equalsIgnoreCase("invitation")) {
                        ModelInvitationSent invitationSent = new ModelInvitationSent();
                        invitationSent.id = Long.parseLong(parser.getAttributeValue(null, "id"));
                        invitationSent.from = parser.getAttributeValue(null, "from");
                        invitationSent.to = parser.getAttributeValue(null, "to");
                        invitationSent.moment = parser.getAttributeValue(null, "moment");
                        invitationsSent.add(invitationSent);
                    }
                    else if (parser.getName().equalsIgnoreCase("person")) {
                        ModelInvitationPerson person = new ModelInvitationPerson();
                        person.id = Long.parseLong(parser.getAttributeValue(null, "id"));
                        person.name = parser.getAttributeValue(null, "name");
                        person.active = parser.getAttributeValue(null, "active").equals("1");
                        person.collabStatus = Integer.parseInt(parser.getAttributeValue(null, "status"));
                        // Each reload creates new people with selected false, so earlier
                        // selections are not carried over.
                        person.selected = false;
                        invitationsPeople.add(person);
                    }
            }
        }
    }
	
	public long getRefreshTimeout() {
		// The default is 10 s, or 5 s in debug with server selection, and a server value can only
		// raise it. A refresh_timeout of "30" gives 30000 ms. A value of "3" gives 3000 ms, which
		// is below the 10000 ms default, so 10000 is returned.
		long refreshTime = 10 * 1000;
        if (ModelSettings.debug && ModelSettings.debugSelectServer) refreshTime = 5 * 1000;
        if (refreshTimeout!=null && refreshTimeout.length()>0) {
        	long tmpRefreshTime = Long.parseLong(refreshTimeout) * 1000;
        	if (tmpRefreshTime>refreshTime) refreshTime = tmpRefreshTime;
        }
        return refreshTime;
	}

    public boolean moreMessages() {
        return moreMessages;
    }
	
}
