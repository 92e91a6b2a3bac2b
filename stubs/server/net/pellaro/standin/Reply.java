// Stand-in server (test code): what a service answers: a body with its content type, and headers.
package net.pellaro.standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class Reply {
	/** Error replies carry this header with the error type; the body is the message. */
	public static final String ERROR_HEADER = "X-Pellaro-Error";
	public static final String CONFIRMED_SYNC_HEADER = "X-Pellaro-Confirmed-Sync";
	/** The other headers of the wire format (see StandInServer). */
	public static final String MESSAGE_HEADER = "X-Pellaro-Message";
	public static final String DELAY_HEADER = "X-Pellaro-Next-Request";
	public static final String LOG_ID_HEADER = "X-Pellaro-Log-Id";
	public static final String TOKEN_HEADER = "X-Pellaro-Token";
	public static final String FEATURES_HEADER = "X-Pellaro-Features";
	public static final String IDS_HEADER = "X-Pellaro-Ids";
	public static final String VUMETER_HEADER = "X-Pellaro-Vumeter";

	public int status = 200;
	public byte[] body;
	public String contentType;
	public final Map<String, String> headers = new LinkedHashMap<String, String>();

	public static Reply xml(String xml) {
		return bytes(xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
	}

	public static Reply text(String text) {
		return bytes(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
	}

	public static Reply html(String html) {
		return bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	public static Reply bytes(byte[] body, String contentType) {
		Reply reply = new Reply();
		reply.body = body;
		reply.contentType = contentType;
		return reply;
	}

	public static Reply ok() {
		return xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ok/>");
	}

	public static Reply notFound() {
		Reply reply = text("not found");
		reply.status = 404;
		return reply;
	}

	public static Reply error(ServiceError error) {
		Reply reply = text(error.getMessage() == null ? "" : error.getMessage());
		reply.headers.put(ERROR_HEADER, error.type);
		if (error.confirmedSync)
			reply.headers.put(CONFIRMED_SYNC_HEADER, "1");
		return reply;
	}

	public Reply header(String name, String value) {
		headers.put(name, value);
		return this;
	}
}
