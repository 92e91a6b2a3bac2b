/*
 * Holds one push notification's type, title, body and extra, parsed from XML attributes or from a
 * "||"-separated string. It turns that notification into a PendingIntent for the right screen.
 * getIntent chooses by type: a message with a non-empty extra opens a view intent on that extra as
 * a URI. Song-related types with an extra open BrowserAct at the song URL, and band invites open
 * BrowserAct at a band page. Everything else opens MainAct with the type and extra attached.
 */
package net.pellaro.android.Models;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import net.pellaro.android.R;
import net.pellaro.android.Utils.Util;
import net.pellaro.android.Views.Main.BrowserAct;
import net.pellaro.android.Views.Main.MainAct;

import org.xmlpull.v1.XmlPullParser;

public class ModelNotification {
	
	public static String TYPE_MESSAGE = "message";

	public static String TYPE_PUB_SONG_REMIX = "pub_song_remix";
	public static String TYPE_PUB_SONG_COMMENT = "pub_song_comment";
	public static String TYPE_PUB_SONG_COMMENT_REPLY = "pub_song_reply_comment";
	public static String TYPE_RENDER_READY = "render_ready";
	public static String TYPE_COLLAB_COMMIT = "collab_commit";
	public static String TYPE_COLLAB_INVITE = "collab_invite";
	public static String TYPE_BAND_INVITE = "band_invite";
	
	public static final String[] TYPES = {
	    TYPE_PUB_SONG_REMIX, TYPE_PUB_SONG_COMMENT, TYPE_PUB_SONG_COMMENT_REPLY,
	    TYPE_RENDER_READY, TYPE_COLLAB_COMMIT, TYPE_COLLAB_INVITE,
	    TYPE_BAND_INVITE, TYPE_MESSAGE
	};
	
	/**
	 * Same as TYPES but without TYPE_MESSAGE and TYPE_PUB_SONG_COMMENT_REPLY.
	 */
	public static final String[] DEFAULT_TYPES = {
	    TYPE_PUB_SONG_REMIX, TYPE_PUB_SONG_COMMENT,
	    TYPE_RENDER_READY, TYPE_COLLAB_COMMIT, TYPE_COLLAB_INVITE,
	    TYPE_BAND_INVITE
	};
	
	protected String type;
	protected String title;
	protected String body;
	protected String extra;
	
	private ModelNotification(){
		
	}
	
	/**
	 * Returns the same status bar icon for every type; the argument is not used.
	 */
	public static int getIcon(String type){
		return R.drawable.icon_statusbar;
	}
	
	/**
	 * Reads attributes of the parser's current tag; an absent attribute leaves its field null, so
	 * extra may be null here, unlike from createFromCSV.
	 */
	public static ModelNotification createFromXml(XmlPullParser parser){
		ModelNotification notif = new ModelNotification();
		notif.type=parser.getAttributeValue(null, "type");
		notif.title=parser.getAttributeValue(null, "title");
		notif.body=parser.getAttributeValue(null, "body");
		notif.extra=parser.getAttributeValue(null, "extra");
		return notif;
	}

	public static ModelNotification createFromCSV(String collapseKey) {
		// For example, "render_ready||Done||Ready||42" gives four parts with extra "42", while
		// "a||b||" gives only two because split drops trailing empty strings.
		String[] parts = collapseKey.split("\\|\\|");
		ModelNotification notification = null;
		if(parts.length>=3){
			notification = new ModelNotification();
			notification.type = parts[0];
			notification.title = parts[1];
			notification.body = parts[2];
			
			// A missing fourth part becomes an empty extra, so getIntent's checks see length 0
			// rather than null.
			if(parts.length>3)
				notification.extra = parts[3];
			else
				notification.extra = "";
		}else{
			if(ModelSettings.debug)
				Log.v("C2DM", "Message parts = " + parts.length);
		}
		
		// Returns null when there are fewer than three parts, so callers must check before use.
		return notification;
	}
	
	public String getType(){
		return this.type;
	}
	
	public String getTitle() {
		return this.title;
	}

	public String getBody() {
		return this.body;
	}

	public PendingIntent getIntent(Context context) {
		PendingIntent pend;
		// Requires a non-null type, since every branch calls type.equals.
		if(type.equals(TYPE_MESSAGE) && extra!=null && extra.length()>0){
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse(extra));

			// Request code 0 and no flags.
			pend = PendingIntent.getActivity(context, 0, notificationIntent, 0);	
		}else if(extra!=null && extra.length()>0 && (type.equals(TYPE_PUB_SONG_REMIX) || type.equals(TYPE_PUB_SONG_COMMENT) ||
				type.equals(TYPE_PUB_SONG_COMMENT_REPLY) || type.equals(TYPE_RENDER_READY))){
			
			Intent i = new Intent(context, BrowserAct.class);
			// For these types a non-empty extra must be a numeric song id (without one it falls
			// through to MainAct); a non-numeric value throws NumberFormatException.
			String url = ModelSettings.instance().getSongUrl(Long.parseLong(extra));
			i.putExtra("url", url);
			pend = PendingIntent.getActivity(context, type.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT); // one per type, with its own url
		}else if(type.equals(TYPE_BAND_INVITE)){
			Intent i = new Intent(context, BrowserAct.class);
			String url;
			if(extra!=null && extra.length()>0)
				url = ModelSettings.instance().getSiteUrl() + "band/" + Util.encodeUrlParam(extra);
			else
				url = ModelSettings.instance().getSiteUrl() + "bands/view";
			
			i.putExtra("url", url);
			pend = PendingIntent.getActivity(context, type.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT); // one per type, with its own url
		}else{
			// Fallback for collab types, unknown types, and message or song types that arrive
			// without an extra.
			Intent notificationIntent = new Intent(context, MainAct.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// unique data (type and time) so each notification gets its own PendingIntent
			notificationIntent.setData(Uri.parse("foobar://" + type + "/" + SystemClock.elapsedRealtime()));
			
			notificationIntent.putExtra("notif_type", type);
			notificationIntent.putExtra("notif_extra", extra);
			// The data URI's hash (type and time), so MainAct can tell deliveries apart.
			notificationIntent.putExtra("notif_hash", (long) notificationIntent.getData().hashCode());
	
			pend = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		}
		return pend;
	}
}
