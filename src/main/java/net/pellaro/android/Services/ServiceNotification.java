/*
 * Runs as a background intent handler that, when a network is connected and the user is
 * registered, asks the server for notifications, parses the XML reply into the app's model
 * container and has the app show them. Settings are reloaded on every intent before the
 * registration check reads them. A failed fetch or parse is only printed, so the display step
 * still runs on whatever the model already holds.
 */
package net.pellaro.android.Services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Utils.ExceptionLoops;
import net.pellaro.android.Utils.Request;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceNotification extends IntentService {
	
	/**
	 * A constructor is required, and must call the super constructor, with a name for the worker thread
	 */
	public ServiceNotification() { super("ServiceNotification"); }

	private App app() { return (App) getApplication(); }

	/**
	 * Will be called asynchronously by Android
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The timestamp is logged only in debug mode, and its fields are not zero-padded, so
		// 9:05:03 prints as 9:5:3.
		if (ModelSettings.debug) {
			Date now = new Date();
			Log.v("ServiceNotification", "called at " + now.getHours() + ":" + now.getMinutes() + ":" + now.getSeconds());
		}

		ModelSettings.instance().load(this);

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null && ni.isConnected() && ModelSettings.instance().isRegistered()) {
			// check notifications
			checkNotifications();
			// show any new notification
			app().showNotifications();
			stopSelf();
		}
	}

	/**
	 * Sends a request whose service parameter is get_notifications, then hands the XML content to
	 * the model container for parsing.
	 */
	private void checkNotifications() {
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("service", "get_notifications");
			Request req = new Request(this, app());
			req.addParameters(params);
			req.run();
			app().modelContainer().parseNotifications(req.getContentAsXml(), this);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ExceptionLoops e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

}
