// Stand-in server (test code), started in-process on a loopback port by the tests and the start: a
// plain stand-in for the real server, which renders audio and keeps accounts. It answers the app's
// API (POST /api, the service chosen by the "service" form field) from what was sent and stored in
// memory, serves files under /res/, takes bug reports on /bug.php and serves plain site pages.
//
// The wire format between the app's Request (Utils/Request.java, which names the same constants)
// and the server:
// - Request: POST {url}/api, form fields (application/x-www-form-urlencoded, UTF-8; multipart/
//   form-data when a file goes along, e.g. "sample_file"). "service" names the service; its own
//   fields follow, "parameters" mostly an XML document. The session travels in the cookie
//   "session" (set with Set-Cookie by register and by any call carrying credentials). The fields
//   "auth_username" and "auth_password" carry the stored credentials: login() always sends them,
//   run() when the app holds no session cookie (a new process); the call then opens a new session
//   (Store.account). "locale" is the interface language (addLocale).
// - Reply: the body is the service's answer (XML, or a WAV/PNG file), status 200. Headers:
//   X-Pellaro-Error: the error type; the body is then the message (UTF-8 text). Types: "login"
//     (ExceptionLoopsLogin: wrong credentials, no session), "info" (ExceptionLoopsInfo, e.g.
//     username taken), "version", "quota", "sync", "sync_collab", "publication" (the
//     ExceptionLoops* class of that name), anything else ExceptionLoopsError;
//     X-Pellaro-Confirmed-Sync: 1 with an error says the banks were stored all the same.
//   X-Pellaro-Message: "type url-encoded-text" items, comma-separated (App.queueMessage; type 210
//     generic, 211 new version).
//   X-Pellaro-Next-Request: seconds the app waits before its next request (App.setNextRequestDelay).
//   X-Pellaro-Log-Id, X-Pellaro-Token: App.setLastLogId, App.setToken.
//   X-Pellaro-Features: the account's features, comma-separated (ModelFeatures.setFeatures); every
//     reply to a call with an account has it.
//   X-Pellaro-Ids: "temp=server,..." the banks save_bank stored under new ids (Request.getIds(), for
//     ModelBankSong.sincIds), also when the body is a WAV.
//   X-Pellaro-Vumeter: "key=left:right,..." levels in dB (0 or more: clip) of a rendered bank
//     (Request.getVumeters()): key = a bank id (the played bank, each bank of its channels),
//     "master" (after mastering), "fx1", "fx2" (a loop's effect returns).
// - Other paths: GET /res/calibrate{1,2}.ogg, /res/instruments/{synth|drums}/{id}.mp3 (WAVs); GET
//   /person/img/{username} (PNG); POST /bug.php with field "text" answers the bug number.
// - Errors other than X-Pellaro-Error: 404 (ExceptionLoopsError "server down"), 500.
package net.pellaro.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	public static final String API_PATH = "/api";
	public static final String SESSION_COOKIE = "session";

	/** The server's data: accounts, sessions, songs and banks. */
	public final Store store = new Store();
	/** The collaboration rooms (bands and styles, which tests set, included). */
	public CollabServices collab;
	/** The samples that sampler banks play, kept per account. */
	public SamplerServices samples;
	private final HttpServer server;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final Map<String, Service> paths = new HashMap<String, Service>();

	private StandInServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
	}

	public static StandInServer start() throws IOException {
		StandInServer standIn = new StandInServer();
		CoreServices.register(standIn);
		Purchases.register(standIn);
		SongServices.register(standIn);
		SitePages.register(standIn);
		LoopServices.register(standIn);
		standIn.collab = CollabServices.register(standIn);
		standIn.samples = SamplerServices.register(standIn);
		standIn.server.start();
		return standIn;
	}

	public void stop() {
		server.stop(0);
	}

	/** The server URL for ModelSettings, without a trailing slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Answers POST /api calls whose "service" field is this name. */
	public void service(String name, Service service) {
		services.put(name, service);
	}

	/** Answers requests whose path starts with this prefix (longest prefix wins). */
	public void path(String prefix, Service service) {
		paths.put(prefix, service);
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Call call = read(exchange);
			Service service = find(exchange, call);
			reply = service == null ? Reply.notFound() : service.handle(call);
			for (Map.Entry<String, String> header : call.replyHeaders.entrySet())
				if (!reply.headers.containsKey(header.getKey()))
					reply.headers.put(header.getKey(), header.getValue());
		} catch (ServiceError e) {
			reply = Reply.error(e);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.text("Internal error: " + e);
			reply.status = 500;
		}
		for (Map.Entry<String, String> header : reply.headers.entrySet())
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private Service find(HttpExchange exchange, Call call) {
		String path = exchange.getRequestURI().getPath();
		if (path.equals(API_PATH))
			return services.get(call.field("service", ""));
		String best = null;
		for (String prefix : paths.keySet())
			if (path.startsWith(prefix) && (best == null || prefix.length() > best.length()))
				best = prefix;
		if (best != null)
			call.fields.put("path", path.substring(best.length()));
		return best == null ? null : paths.get(best);
	}

	private static Call read(HttpExchange exchange) throws IOException {
		Call call = new Call();
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String cookie : cookies.split(";\\s*"))
				if (cookie.startsWith(SESSION_COOKIE + "="))
					call.session = cookie.substring(SESSION_COOKIE.length() + 1);
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null)
			urlencoded(query, call.fields);
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""), call);
		else if (body.length > 0)
			urlencoded(new String(body, StandardCharsets.ISO_8859_1), call.fields);
		return call;
	}

	private static void urlencoded(String data, Map<String, String> fields) throws IOException {
		for (String pair : data.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			fields.put(name, value);
		}
	}

	/** Splits a multipart/form-data body: text parts become fields, parts with a filename files. */
	private static void multipart(byte[] body, String boundary, Call call) {
		String data = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : data.split(java.util.regex.Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				continue;
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			String name = attribute(headers, "name");
			if (name == null)
				continue;
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (attribute(headers, "filename") != null)
				call.files.put(name, bytes);
			else
				call.fields.put(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static String attribute(String headers, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
