/*
 * Robolectric tests of Request against Host's server, fresh for each test: error replies turn into
 * exception classes, and reply headers reach App as messages, request delay, features and log id.
 * Services are registered on the server per test, and requests run synchronously on the test
 * thread.
 */
package net.pellaro.android.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.LinkedList;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.R;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.standin.Call;
import net.pellaro.standin.Reply;
import net.pellaro.standin.Service;
import net.pellaro.standin.ServiceError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Request against the stand-in server: errors and what replies tell the app. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	App app;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = (App) RuntimeEnvironment.getApplication();
	}

	/**
	 * A Request carrying only the service parameter.
	 */
	Request request(String service) {
		Request request = new Request(app, app);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("service", service);
		request.addParameters(map);
		return request;
	}

	/**
	 * Runs the request and returns the ExceptionLoops it throws; a request that succeeds fails the
	 * test.
	 */
	Exception error(Request request) throws Exception {
		try {
			request.run();
		} catch (ExceptionLoops e) {
			return e;
		}
		fail("no error");
		return null;
	}

	@Test
	public void errorRepliesBecomeTheirExceptionClasses() throws Exception {
		// One registered service whose error type the test changes between calls.
		final String[] type = { "quota" };
		Host.server.service("fails", new Service() {
			public Reply handle(Call call) throws Exception {
				throw new ServiceError(type[0], "Failed: " + type[0], true);
			}
		});
		// Type "quota" gives ExceptionLoopsQuota with the server's own message.
		Exception e = error(request("fails"));
		assertEquals(ExceptionLoopsQuota.class, e.getClass());
		assertEquals("Failed: quota", e.getMessage());
		// Any other type is a plain error that keeps the server's sync flag.
		type[0] = "error";
		// confirmedSync comes from the ServiceError's third argument.
		assertTrue(((ExceptionLoopsError) error(request("fails"))).confirmedSync);

		// An unregistered service gives a plain error with the app's server-down text, not the
		// server's.
		Exception missing = error(request("no_such_service"));
		assertEquals(ExceptionLoopsError.class, missing.getClass());
		assertEquals(app.getString(R.string.error_server_down), missing.getMessage());

		// With the server stopped, the request cannot connect at all.
		Host.server.stop();
		assertEquals(ExceptionLoopsUnrechable.class, error(request("login")).getClass());
	}

	@Test
	public void replyHeadersReachTheApp() throws Exception {
		Host.server.service("tells", new Service() {
			public Reply handle(Call call) throws Exception {
				// The message header holds comma-separated code and URL-encoded text pairs; 211 is
				// expected as MSG_VERSION and %20 as a space.
				return Reply.ok().header(Reply.MESSAGE_HEADER, "211 New%20version, 210 Hello").header(Reply.DELAY_HEADER, "5")
						.header(Reply.FEATURES_HEADER, "restrictions,export").header(Reply.LOG_ID_HEADER, "log-7");
			}
		});
		// Robolectric's clock stands still while the request runs, so a 5 s delay gives exactly
		// before + 5000.
		long before = SystemClock.elapsedRealtime();
		request("tells").run();

		// App's private message queue, read by reflection.
		LinkedList<Message> messages = ReflectionHelpers.getField(app, "messages");
		assertEquals(2, messages.size());
		assertEquals(Message.MSG_VERSION, messages.get(0).type);
		assertEquals("New version", messages.get(0).body);
		assertEquals("Hello", messages.get(1).body);
		assertEquals(before + 5000, app.getNextRequestTime());
		assertTrue(ModelFeatures.instance().hasFeature("restrictions"));
		assertTrue(ModelFeatures.instance().hasFeature("export"));
		assertEquals("log-7", app.getLastLogId());
	}
}
