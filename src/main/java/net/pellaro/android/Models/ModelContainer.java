/*
 * Holds the app's in-memory model state: the signed-in user's song pool, the song, bank and loop
 * being edited, notifications, collaboration invitations and a cache of sampler samples.
 * Pull-parser loaders fill the notification, invitation and sample collections from server XML,
 * each walking parser events until its closing tag or the document end. setExploreSong and
 * setRestoreAfterExplore work as a pair: the first parks the editing selection in the lastEdited
 * fields while another song is shown, and the second puts it back. createSongRemotely only builds
 * request parameters and leaves sending them to the caller.
 */
package net.pellaro.android.Models;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankSamplerSample;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.android.Models.Collab.ModelCollabInvitationReply;
import net.pellaro.android.Models.Collab.ModelCollabStatus;
import net.pellaro.android.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ModelContainer {

	/**
	 * The sleep model
	 * The RecorderAct sleep model
	 */
	private ModelBankSong lastEditedSong=null;
	private ModelBankLoop lastEditedLoop=null;
	private ModelBank lastEditedBank=null;
	/**
	 * Selection the editor works on; reset() nulls it together with the parked lastEdited copies.
	 */
	private ModelBankSong currentSong = null;
	private ModelBankLoop currentLoop = null;
	private ModelBank currentBank = null;
	
	private boolean moreSongs = false;
	
	private ArrayList<ModelNotification> notifications = new ArrayList<ModelNotification>();
	
	/**
	 * The photo of logged user
	 */
	private String personImg = null;
	
	public void setCurrentSong(ModelBankSong song)
	{
		currentSong=song;
	}
	
	public void setExploreSong(ModelBankSong song)
	{
		// Save previous data
		if (currentSong!=null && lastEditedSong==null) {
				lastEditedSong = currentSong;
				if (ModelSettings.debug)
					Log.v("sleeping", "Song " + currentSong.getId() );
		}
		// Bank and loop are not replaced here, only parked, so a later restore brings them back
		// even if other code reassigns them while exploring.
		if (currentBank!=null && lastEditedBank==null)
			lastEditedBank=currentBank;
		if (currentLoop!=null && lastEditedLoop==null)
			lastEditedLoop=currentLoop;
		
		this.currentSong = song;
	}
	
	public void setRestoreAfterExplore()
	{
		// Each parked value is moved back and its slot emptied, so a second restore without a new
		// explore changes nothing.
		if (lastEditedSong!=null) {
			currentSong = lastEditedSong;
			lastEditedSong = null;
			if (ModelSettings.debug)
				Log.v("waking_up", "Song " + currentSong.getId() );
		}
		if (lastEditedBank!=null) {
			currentBank = lastEditedBank;
			lastEditedBank = null;
		}
		if (lastEditedLoop!=null){
			currentLoop = lastEditedLoop;
			lastEditedLoop = null;
		}
	}
	
	public ModelBankSong getCurrentSong()
	{
		return currentSong;
	}
	
	/**
	 * Clears only the selection and parked copies; the song pool, notifications, invitations and
	 * samples cache are kept.
	 */
	public void reset()
	{
		if (ModelSettings.debug)
			Log.v("Reset", "Reset the model!");
		currentSong = null;
		currentLoop = null;
		currentBank = null;
		lastEditedLoop=null;
		lastEditedSong=null;
		lastEditedBank=null;
	}
	
	public ModelBankLoop getCurrentLoop()
	{
		return currentLoop;
	}
	
	public void setCurrentLoop(ModelBankLoop loop)
	{
		currentLoop=loop;
	}
	
	public void setCurrentBank(ModelBank bank)
	{
		currentBank=bank;
	}
	
	public ModelBank getCurrentBank()
	{
		return currentBank;
	}
	
	/**
	 * Signed-in user songs
	 */
	private ArrayList<ModelBankSong> songs = new ArrayList<ModelBankSong>();

	//-------------App related -------------
	
	/**
	 * The collaboration invitiations, as a list
	 */
	public ArrayList<ModelCollabInvitationReply> collabInvitations = new ArrayList<ModelCollabInvitationReply>();
	/**
	 * The collaboration status
	 */
	public ModelCollabStatus collabStatus = new ModelCollabStatus();
	
	//-------------Logic--------------------
	
	/**
	 * Default constructor
	 */
	public ModelContainer()
	{
		// Creates the empty samples list, so getSamplesCache() never returns null and the cache
		// starts as not loaded.
		this.invalidateSamplesCache();
	}
	
	public int getCountSongs() {
		return songs.size();
	}
	
	/**
	 * Returns true once a demo song is found, else false.
	 */
	public boolean existsDemoSong() {
		for (int i=0; i<songs.size(); i++) {
			if (songs.get(i).isDemoSong())
				return true;
		}
		return false;
	}
	
	public ModelBankSong getSongByPosition(int i) {
		// Throws IndexOutOfBoundsException for positions outside 0 to getCountSongs()-1.
		return songs.get(i);
	}
	
	/**
	 * Creates an empty song
	 * @return
	 */
	public ModelBankSong createNewSong(boolean register, Activity act)
	{
		ModelBankSong song = ModelBankSong.createNew();
		// The name is the localized song label plus a timestamp such as "Mar 5 14:07", formatted
		// in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d HH:mm");
		String name = act.getString(R.string.song) + " " + sdf.format(new Date());
		// Names longer than 40 characters are cut to their first 40.
		if (name.length()>40)
			name = name.substring(0, 40);
		song.setName(name);
		song.setLoaded(false);
		if (register) {
			// Inserted at index 0 so the newest song comes first; with register false the song
			// stays outside the pool.
			songs.add(0, song);
		}
		return song;
	}
	
	/**
	 * Check if the song pool is empty
	 * @return
	 */
	public boolean isEmpty()
	{
		return songs.isEmpty();
	}
	
	/**
	 * Set the song pool
	 * @param result
	 */
	public void setSongs(ArrayList<ModelBankSong> result)
	{
		// Stores the caller's list itself, so later changes through either reference show in both.
		this.songs=result;
	}
	
	/**
	 * Add more songs
	 * @param newSongs - Song pool
	 */
	public void addSongs(ArrayList<ModelBankSong> newSongs)
	{
		for (int i=0; i<newSongs.size(); i++)
			songs.add(newSongs.get(i));
	}
	
	
	/**
	 * Builds the parameters for a remote song creation: an XML document with a "song" service
	 * element holding a "create" action with the collab flag and name.
	 */
	public HashMap<String, String> createSongRemotely(ModelBankSong song, boolean collab) throws IllegalArgumentException, IllegalStateException, IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
				       
		HashMap<String, String> params = new HashMap<String, String>();
		// The flag is sent as "1" or "0", not as true/false.
		params.put("collab", collab ? "1" : "0");
		params.put("name", song.getName());
		ModelXmlService service = new ModelXmlService(serializer, "song");
		service.addAction("create", params);
		service.close();
        // endDocument flushes the serializer, so the writer holds the full XML only after this
        // call.
        serializer.endDocument();

		// The caller gets the service name plus the serialized XML as the "parameters" value.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("service", "song_workflow");
		data.put("parameters", writer.toString());
		return data;
	}

	
	
	/**
	 * Removes by index and shifts later songs down; an invalid index throws.
	 */
	public void removeSong(int position) {
		songs.remove(position);
	}
	
	
	/**
	 * Removes the first song equal to the argument; nothing happens if it is not in the pool.
	 */
	public void removeSong(ModelBankSong song) {
		songs.remove(song);
	}
	
	/**
	 * Returns the names of the banks of all the songs
	 * @return String[]
	 */
	public String[] getBankNames()
	{
		// Names are collected song by song, then bank by bank, with duplicates kept.
		ArrayList<String> names = new ArrayList<String>();
		for (int i=0; i<songs.size(); i++) {
			ModelBankSong song = songs.get(i); 
			ArrayList<ModelBank> songBanks = song.getBanks();
			for (int j=0; j<songBanks.size(); j++) {
				names.add(songBanks.get(j).getName());
			}
		}
		String[] result = new String[names.size()];
		names.toArray(result);
		return result;
	}
	
	/**
	 * Returns a song by id
	 * @param id
	 * @return
	 */
	public ModelBankSong getSongById(long id)
	{
		// Returns the first song with a matching id, or null when none matches.
		for (int i=0; i<songs.size(); i++) {
			if (songs.get(i).getId()==id)
				return songs.get(i);
		}
		return null;
	}
	
	/**
	 * Get all notifications
	 * @return
	 */
	public ArrayList<ModelNotification> getNotifications()
	{
		return notifications;
	}

	/**
	 * Add a specific notification
	 * @param element
	 */
	public void addNotification(ModelNotification element)
	{
		this.notifications.add( element );
	}
	
	/**
	 * Parse notifications from XML data
	 * @param parser
	 * @param context
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void parseNotifications(XmlPullParser parser, Context context) throws XmlPullParserException, IOException
	{
		ModelNotification notification;
		int event;
		// A new list replaces the old one, so lists already handed out by getNotifications keep
		// their old contents.
		notifications = new ArrayList<ModelNotification>();
		
		event = parser.getEventType();
		
		while (event!=XmlPullParser.END_DOCUMENT) {
            switch (event) {
            	case XmlPullParser.START_TAG:
            		// Tag names are compared ignoring case.
            		if (parser.getName().equalsIgnoreCase("notification")) {
            			notification = ModelNotification.createFromXml(parser);
           				notifications.add(notification);
            		}
            		break;
            	case XmlPullParser.END_TAG:
            		// Parsing stops at the closing notifications tag, leaving the parser there for
            		// the caller.
            		if (parser.getName().equalsIgnoreCase("notifications"))
        				return;
        			break;
            }

            // Lets peek next event
            event = parser.getEventType();
            if (event!=XmlPullParser.END_DOCUMENT)
            	event = parser.next();
		}
	}
	
	/**
	 * Get all collaboration invitations
	 * @return
	 */
	public ArrayList<ModelCollabInvitationReply> getInvitations()
	{
		return collabInvitations;
	}
	
	/**
	 * Get the count of unresolved invitations
	 * @return
	 */
	public int getCountInvitationsWithoutResolution()
	{
		int count=0;
		for (int i=0; i<collabInvitations.size(); i++) {
			if (!collabInvitations.get(i).resolved())
				count++;
		}
		return count;
	}

	public void loadInvitationsFromXml(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// A null parser returns early, before the clear, so the previous invitations are kept.
		if (parser==null)
			return;
		
		// Cleared in place, so the same list object stays shared with callers of getInvitations.
		collabInvitations.clear();
		

		int event = parser.getEventType();
		
		
		while (event!=XmlPullParser.END_DOCUMENT) {
            switch (event) {
            	case XmlPullParser.START_TAG:
            		if (parser.getName().equalsIgnoreCase("invitation"))
            			collabInvitations.add(ModelCollabInvitationReply.loadFromXml(parser));
            		break;
            	case XmlPullParser.END_TAG:
            		if (parser.getName().equalsIgnoreCase("invitations"))
            			return;
            		break;
            }

            // Lets peek next event
            event = parser.getEventType();
            if (event!=XmlPullParser.END_DOCUMENT)
            	event = parser.next();
		}
		
	}
	
	/**
	 * Set if more songs can be fetched after the current
	 * @param val
	 */
	public void setMoreSongs(boolean val)
	{
		this.moreSongs=val;
	}
	
	/**
	 * Can we fetch more songs from location ?
	 * @return
	 */
	public boolean moreSongs()
	{
		return moreSongs;
	}
	
	/**
	 * Set the person image
	 * @param val
	 */
	public void setPersonImg(String val)
	{
		this.personImg = val;
	}
	
	/**
	 * Get the person image
	 * @return
	 */
	public String getPersonImg()
	{
		return personImg;
	}
	
	/**
	 * Load the samples cache from XML data
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void loadSamplesFromXml(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int event;
        String id;
        String name;
		invalidateSamplesCache();
		
		event = parser.getEventType();
		while (event!=XmlPullParser.END_DOCUMENT) {
            switch (event) {
            	case XmlPullParser.START_TAG:
            		if (parser.getName().equalsIgnoreCase("sample")) {
            			// Missing id or name attributes come back as null and are passed on as
            			// they are.
            			id = parser.getAttributeValue(null, "id");
            			name = parser.getAttributeValue(null, "name");
            			ModelBankSamplerSample sample = new ModelBankSamplerSample(id,name);
            			getSamplesCache().add(sample);
            		}
            		break;
            }
            // Unlike the other loaders there is no closing tag to stop at; this reads to the
            // document end.
            event = parser.next();
		}
		// Only reached when parsing finishes; an exception leaves the cache marked not loaded with
		// whatever samples were added so far.
		setSamplesCacheLoaded();
	}
	
	private ArrayList<ModelBankSamplerSample> samplesCache;
	private boolean samplesCacheLoaded;

	public ArrayList<ModelBankSamplerSample> getSamplesCache()
	{
		return this.samplesCache;
	}
	
	public boolean sampleCacheIsLoaded()
	{
		return this.samplesCacheLoaded;
	}
	
	public void setSamplesCacheLoaded()
	{
		this.samplesCacheLoaded=true;
	}
	
	public void invalidateSamplesCache()
	{
		// A fresh list replaces the old one rather than clearing it.
		samplesCache = new ArrayList<ModelBankSamplerSample>();
		samplesCacheLoaded=false;
	}
	
	/**
	 * Helper method to debug the loops status
	 */
	public void dumpDebug()
	{
		for (int i=0; i<songs.size(); i++) {
			ModelBankSong song = songs.get(i);
			song.dumpDebug();
		}
	}

	/**
	 * Helper method to debug some info about the loops and song
	 * @return
	 */
	public String getDebug()
	{
		String data = "";
		
		for (int i=0; i<songs.size(); i++) {
			ModelBankSong song = songs.get(i);
			// Each song's debug text takes one line of the result.
			data += song.getDebug() + "\n";
		}
		
		
		return data;
	}
}
