/*
 * Builds one API call from form fields and optional file parts, sends it with a session cookie
 * shared by every instance, and keeps the reply bytes along with the id and level maps parsed from
 * its headers. The caller adds fields, files, the locale or longer timeouts first, then calls
 * run(), login() or register(), which all send through execute(). Only after that do getIds,
 * getVumeters and the getContentAs methods hold data. execute applies every reply header to App,
 * ModelFeatures and this object before it turns an error header or a bad status into an
 * ExceptionLoops subtype.
 */
package net.pellaro.android.Utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pellaro.android.App;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.R;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One call of the server's API: the form fields are POSTed to {server URL}/api (multipart when a
 * file was added) with the session cookie, and the whole reply is read in run(), so that the
 * getContentAs... methods can be used later on any thread.
 *
 * The wire format (the stand-in server documents the same at the top of StandInServer.java):
 * - fields: "service" and the service's own fields; AUTH_USERNAME and AUTH_PASSWORD carry the
 *   stored credentials for login(), and for run() when no session cookie is kept (a new process),
 *   so that the server opens a session on the same call; "locale" from addLocale().
 * - reply headers: HEADER_ERROR names the error type (ERROR_*), the body is then its message and
 *   HEADER_CONFIRMED_SYNC = "1" says that the banks were stored all the same; HEADER_MESSAGE
 *   "type url-encoded-text,..." for App.queueMessage; HEADER_DELAY seconds to wait before
 *   the next request; HEADER_LOG_ID; HEADER_TOKEN; HEADER_FEATURES the account's features,
 *   comma-separated; HEADER_IDS "temp=real,..." for the banks that save_bank stored under new ids;
 *   HEADER_VUMETER "key=left:right,..." levels in dB of a rendered bank, keyed by bank id, and
 *   "master", "fx1", "fx2".
 */
public class Request {
	public static final String API_PATH = "/api";
	public static final String AUTH_USERNAME = "auth_username";
	public static final String AUTH_PASSWORD = "auth_password";

	public static final String HEADER_ERROR = "X-Pellaro-Error";
	public static final String HEADER_CONFIRMED_SYNC = "X-Pellaro-Confirmed-Sync";
	public static final String HEADER_MESSAGE = "X-Pellaro-Message";
	public static final String HEADER_DELAY = "X-Pellaro-Next-Request";
	public static final String HEADER_LOG_ID = "X-Pellaro-Log-Id";
	public static final String HEADER_TOKEN = "X-Pellaro-Token";
	public static final String HEADER_FEATURES = "X-Pellaro-Features";
	public static final String HEADER_IDS = "X-Pellaro-Ids";
	public static final String HEADER_VUMETER = "X-Pellaro-Vumeter";

	public static final String ERROR_LOGIN = "login";
	public static final String ERROR_INFO = "info";
	public static final String ERROR_VERSION = "version";
	public static final String ERROR_QUOTA = "quota";
	public static final String ERROR_SYNC = "sync";
	public static final String ERROR_SYNC_COLLAB = "sync_collab";
	public static final String ERROR_PUBLICATION = "publication";

	/**
	 * Milliseconds. execute uses TIMEOUT_CONNECTION to connect and TIMEOUT_FETCH as the socket
	 * read timeout; setWaitMoreTime multiplies both by WAIT_MORE_FACTOR.
	 */
	static final int TIMEOUT_FETCH = 15000;
	static final int TIMEOUT_CONNECTION = 5000;
	static final int WAIT_MORE_FACTOR = 4;
	static final Charset UTF8 = Charset.forName("UTF-8");

	/** The session cookie, kept across requests; null until the server sets one. */
	public static Cookie cookie;

	private final Context context;
	private final App app;
	/** Credential-bearing requests: their fields never go to the debug log. */
	private final boolean secure;
	/**
	 * Insertion order is kept, so fields go out in the order they were added. Putting a key again
	 * keeps its first position but takes the new value.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	/**
	 * A non-empty map switches execute to a multipart body. Adding a file under the same field
	 * replaces the earlier one.
	 */
	private final Map<String, FileBodyWithProgress> binaries = new LinkedHashMap<String, FileBodyWithProgress>();
	private int timeoutConnection = TIMEOUT_CONNECTION;
	private int timeoutFetch = TIMEOUT_FETCH;

	/**
	 * Null until execute has read a reply, and an empty array when the reply has no entity. If the
	 * send fails, it keeps its previous value.
	 */
	private byte[] content;
	/**
	 * Filled by readHeaders from HEADER_IDS; it stays empty when the reply has no such header.
	 */
	private final Map<Long, Long> ids = new HashMap<Long, Long>();
	private final Map<String, float[]> vumeters = new HashMap<String, float[]>();

	public Request(Context context, App app) {
		// Not secure, so the fields are printed to the debug log when ModelSettings.debug is on.
		this(context, app, false);
	}

	public Request(Context context, App app, boolean secure) {
		this.context = context;
		this.app = app;
		this.secure = secure;
	}

	/** Drops the session (logout). */
	public static void clearCookie() {
		cookie = null;
	}

	/** Adds form fields; later calls add to (or replace) the fields given before. */
	public void addParameters(HashMap<String, String> params) {
		parameters.putAll(params);
	}

	/** Sends the language the interface uses. */
	public void addLocale() {
		// Sends only the language code of the default locale, without the country.
		parameters.put("locale", Locale.getDefault().getLanguage());
	}

	/** Sends a file as a multipart part, reporting the upload progress to the listener. */
	public void addBinary(String field, File file, String mime, FileBodyWithProgress.IFileUploadProgressEventListener listener) throws IOException {
		// Checked here so that an unreadable file fails when it is added, not partway through the
		// upload.
		if (!file.canRead())
			throw new IOException("Can't read " + file.getAbsolutePath());
		FileBodyWithProgress body = new FileBodyWithProgress(file, mime);
		if (listener != null)
			body.addFileUploadProgressEventListener(listener);
		binaries.put(field, body);
	}

	/** Longer timeouts, for calls the server takes long to answer (registration). */
	public void setWaitMoreTime() {
		// Gives 5000 * 4 = 20000 ms to connect and 15000 * 4 = 60000 ms to read. It must be called
		// before run, because execute reads both fields when it builds the client.
		timeoutConnection = TIMEOUT_CONNECTION * WAIT_MORE_FACTOR;
		timeoutFetch = TIMEOUT_FETCH * WAIT_MORE_FACTOR;
	}

	/**
	 * Sends the request and reads the whole reply. Waits first while the server's delay before the
	 * next request runs. Without a session cookie the stored credentials go along.
	 */
	public void run() throws ClientProtocolException, IOException, ExceptionLoops, ExceptionLoopsLogin, InterruptedException {
		// The time still left of the server's delay. For example, if the next request is allowed
		// at 10000 and the clock reads 9200, the thread sleeps 800 ms. A time already past gives
		// zero or less and no sleep.
		long wait = app.getNextRequestTime() - SystemClock.elapsedRealtime();
		if (wait > 0)
			Thread.sleep(wait);
		// With no cookie and no registered account, the request goes out without credentials.
		if (cookie == null && ModelSettings.instance().isRegistered())
			addCredentials();
		execute();
	}

	/** Sends the request with the stored credentials; the user is logged in when it succeeds. */
	public void login() throws ClientProtocolException, IOException, ExceptionLoops, ExceptionLoopsLogin, InterruptedException {
		// Credentials are added even when a session cookie is kept.
		addCredentials();
		execute();
		// Reached only when execute has not thrown, so any error reply leaves the logged flag
		// untouched.
		ModelSettings.instance().setLogged(true);
	}

	/**
	 * Creates the account with the stored username, password and email; "later" creates an account
	 * without them, whose name the server chooses. The user is logged in when it succeeds.
	 */
	public void register(boolean later) throws ClientProtocolException, IOException, ExceptionLoops, ExceptionLoopsLogin, InterruptedException {
		ModelSettings settings = ModelSettings.instance();
		parameters.put("service", "register");
		parameters.put("later", later ? "1" : "0");
		// With later set, the username and email go out empty, but the stored password is still
		// sent.
		parameters.put("username", later ? "" : settings.getUsername());
		parameters.put("password", settings.getPassword());
		parameters.put("email", later ? "" : settings.getEmail());
		execute();
		try {
			XmlPullParser parser = getContentAsXml();
			// Walks the whole reply, so if several account tags appear the last one sets the
			// username. A tag without the attribute sets null.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				if (event == XmlPullParser.START_TAG && parser.getName().equals("account"))
					settings.setUsername(parser.getAttributeValue(null, "username"));
		} catch (XmlPullParserException e) {
			// A reply that is not valid XML fails the registration here, before the user is marked
			// as logged in.
			throw new ExceptionLoopsError(e.getMessage());
		}
		settings.setLogged(true);
	}

	private void addCredentials() {
		// Reads the settings at call time, so credentials changed after the Request was built are
		// still used.
		parameters.put(AUTH_USERNAME, ModelSettings.instance().getUsername());
		parameters.put(AUTH_PASSWORD, ModelSettings.instance().getPassword());
	}

	private void execute() throws IOException, ExceptionLoops {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		httpParameters.setParameter(HttpConnectionParams.SO_TIMEOUT, timeoutFetch);
		// A new client is built for every call, so the only state carried between requests is the
		// static cookie.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		// The new client's store starts empty, so the kept cookie is the only one sent.
		if (cookie != null)
			httpClient.getCookieStore().addCookie(cookie);

		HttpPost post = new HttpPost(ModelSettings.instance().getServerUrl() + API_PATH);
		if (binaries.isEmpty()) {
			List<NameValuePair> fields = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> field : parameters.entrySet())
				fields.add(new BasicNameValuePair(field.getKey(), field.getValue()));
			// Values are encoded as UTF-8, so non-ASCII text survives the form encoding.
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
		} else {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(UTF8);
			for (Map.Entry<String, String> field : parameters.entrySet())
				builder.addTextBody(field.getKey(), field.getValue() == null ? "" : field.getValue(), ContentType.create("text/plain", UTF8));
			for (Map.Entry<String, FileBodyWithProgress> binary : binaries.entrySet())
				builder.addPart(binary.getKey(), binary.getValue());
			post.setEntity(builder.build());
		}
		// This prints every field, including credentials added by run or login, unless the request
		// was built as secure.
		if (ModelSettings.debug && !secure)
			Log.v("Request", parameters.toString());

		HttpResponse response;
		try {
			response = httpClient.execute(post);
			content = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
		} catch (IOException e) {
			// Any I/O failure while sending or reading the body becomes an
			// ExceptionLoopsUnrechable, and the original exception is dropped.
			throw new ExceptionLoopsUnrechable(context);
		}
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		if (!cookies.isEmpty())
			cookie = cookies.get(0);

		// Headers are applied before the error check, so messages, the delay, the token and the
		// ids take effect even on an error reply.
		readHeaders(response);

		// An error header wins over the status code: a 200 reply that carries one still throws.
		Header error = response.getFirstHeader(HEADER_ERROR);
		if (error != null)
			throw toException(error.getValue(), new String(content, UTF8), response.getFirstHeader(HEADER_CONFIRMED_SYNC) != null);

		StatusLine line = response.getStatusLine();
		// For example, a 500 reply without an error header throws "Response error: 500 - Internal
		// Server Error". A 404 throws the localized server-down text instead.
		switch (line.getStatusCode()) {
			case HttpStatus.SC_OK:
				return;
			case HttpStatus.SC_NOT_FOUND:
				throw new ExceptionLoopsError(context.getResources().getString(R.string.error_server_down));
			default:
				throw new ExceptionLoopsError("Response error: " + line.getStatusCode() + " - " + line.getReasonPhrase());
		}
	}

	/** What the reply tells besides its body: messages, throttle, log id, token, features, ids, levels. */
	private void readHeaders(HttpResponse response) throws IOException {
		for (Header header : response.getHeaders(HEADER_MESSAGE))
			for (String message : Util.fastSplit(header.getValue(), ',')) {
				// For example, "2 Saved%20now" gives type 2 and text "Saved now", and "3" alone
				// gives type 3 with empty text. A type that is not an integer throws
				// NumberFormatException.
				String[] parts = message.trim().split(" ", 2);
				app.queueMessage(new Message(Integer.parseInt(parts[0]), parts.length < 2 ? "" : URLDecoder.decode(parts[1], "UTF-8")));
			}
		Header header = response.getFirstHeader(HEADER_DELAY);
		if (header != null)
			app.setNextRequestDelay(Integer.parseInt(header.getValue().trim()));
		header = response.getFirstHeader(HEADER_LOG_ID);
		if (header != null)
			app.setLastLogId(header.getValue());
		header = response.getFirstHeader(HEADER_TOKEN);
		if (header != null)
			app.setToken(header.getValue());
		header = response.getFirstHeader(HEADER_FEATURES);
		if (header != null)
			ModelFeatures.instance().setFeatures(Util.fastSplit(header.getValue().trim(), ','));
		header = response.getFirstHeader(HEADER_IDS);
		if (header != null)
			for (String pair : Util.fastSplit(header.getValue().trim(), ',')) {
				// For example, "12=340,13=341" maps temporary id 12 to 340 and 13 to 341.
				String[] idPair = pair.split("=");
				this.ids.put(Long.parseLong(idPair[0]), Long.parseLong(idPair[1]));
			}
		header = response.getFirstHeader(HEADER_VUMETER);
		if (header != null)
			for (String pair : Util.fastSplit(header.getValue().trim(), ',')) {
				// Splitting on either '=' or ':' turns "master=-3.5:-4.0" into {"master", "-3.5",
				// "-4.0"}. The key then maps to {-3.5, -4.0}, left then right; minus signs are not
				// affected by the split.
				String[] level = pair.split("[=:]");
				vumeters.put(level[0], new float[] { Float.parseFloat(level[1]), Float.parseFloat(level[2]) });
			}
	}

	/**
	 * Only a login error changes state here, by marking the user as logged out. A type that
	 * matches none of the constants, including an empty one, becomes a plain ExceptionLoopsError,
	 * the only exception that receives confirmedSync.
	 */
	private ExceptionLoops toException(String type, String message, boolean confirmedSync) {
		if (ERROR_LOGIN.equals(type)) {
			ModelSettings.instance().setLogged(false);
			return new ExceptionLoopsLogin(message);
		}
		if (ERROR_INFO.equals(type))
			return new ExceptionLoopsInfo(message);
		if (ERROR_VERSION.equals(type))
			return new ExceptionLoopsVersion(message);
		if (ERROR_QUOTA.equals(type))
			return new ExceptionLoopsQuota(message);
		if (ERROR_SYNC.equals(type))
			return new ExceptionLoopsErrorSync(message);
		if (ERROR_SYNC_COLLAB.equals(type))
			return new ExceptionLoopsErrorSyncCollab(message);
		if (ERROR_PUBLICATION.equals(type))
			return new ExceptionLoopsPublication(message);
		return new ExceptionLoopsError(message, confirmedSync);
	}

	/** The banks that the server stored under new ids: temporary id to server id. */
	public Map<Long, Long> getIds() {
		// Returns this request's own map, not a copy.
		return ids;
	}

	/**
	 * The levels (dB, left and right; 0 or more is a clip) of a rendered bank, keyed by bank id
	 * (the played bank and each bank it holds), "master" (the output after mastering), "fx1" and
	 * "fx2" (a loop's effect returns).
	 */
	public Map<String, float[]> getVumeters() {
		// Returns this request's own map, not a copy; it stays empty when the reply had no vumeter
		// header.
		return vumeters;
	}

	public XmlPullParser getContentAsXml() throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect the encoding from the XML itself.
		parser.setInput(new ByteArrayInputStream(content), null);
		return parser;
	}

	public String getContentAsString() throws XmlPullParserException, IOException {
		// Null when no reply has been read yet.
		return content == null ? null : new String(content, UTF8);
	}

	public File getContentAsFile(File file) throws IOException, ExceptionLoops {
		try {
			// The stream is closed in the finally block even when the write fails, and the failure
			// still reaches the catch below.
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(content);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Only this exact message text becomes the localized error; every other I/O failure is
			// rethrown unchanged.
			if ("No space left on device".equals(e.getMessage()))
				throw new ExceptionLoops(context.getString(R.string.error_file_create), false);
			throw e;
		}
		return file;
	}
}
