package net.pellaro.android;

import android.content.Context;
import android.os.Environment;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Utils.Request;
import net.pellaro.android.Utils.Task;
import net.pellaro.standin.StandInServer;
import net.pellaro.standin.Store;
import net.pellaro.standin.StoreStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for tests and the start: a fresh stand-in server with the app's server URL on it,
 * the store's billing stand-in, external storage mounted and media info for ShadowMediaPlayer
 * (a WAV's real duration). Call start() before the first activity is built.
 */
public class Host {
	public static final String PASSWORD = "secret";
	public static StandInServer server;

	public static StandInServer start() throws IOException {
		// One server per start: the previous test's server is stopped first.
		if (server != null)
			server.stop();
		server = StandInServer.start();
		// Tasks of an earlier test that were still running when it ended: cancelled, so that their
		// listeners, posted to the main looper this test shares, don't run on that test's screens.
		Map<Context, ?> running = ReflectionHelpers.getStaticField(Task.class, "tasks");
		// Walks a copy, since cancelling may change the map.
		for (Context context : new ArrayList<Context>(running.keySet()))
			Task.cancelAll(context);
		App app = (App) RuntimeEnvironment.getApplication();
		Request.clearCookie();
		ModelSettings settings = ModelSettings.instance();
		// Loaded first so that stored values not set below are kept when saved.
		settings.load(app);
		settings.setLogged(false);
		settings.setServerUrl(server.url());
		settings.save(app);
		ModelFeatures.instance().reset();
		ModelFeatures.instance().resetFeatures();
		StoreStandIn.register();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A descriptor source has no path to read back, so its name carries the duration. For
		// example, "fd123:0:65" means 65 ms, read back below after the last ':'.
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			public String toString(FileDescriptor fd, long offset) {
				return "fd" + System.identityHashCode(fd) + ":" + offset + ":" + wavDuration(fd);
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				String name = ReflectionHelpers.getField(source, "dataSource");
				// -1 means unknown; it becomes a 1000 ms duration below.
				int duration = -1;
				if (name.startsWith("fd"))
					duration = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
				else if (name.startsWith("android.resource://"))
					// MediaPlayer.create(context, R.raw.x): the raw resource's own header.
					try {
						byte[] header = new byte[44];
						InputStream in = RuntimeEnvironment.getApplication().getResources()
								.openRawResource(Integer.parseInt(name.substring(name.lastIndexOf('/') + 1)));
						int read = in.read(header);
						in.close();
						// Fewer than 44 bytes read leaves the duration unknown.
						duration = read < 44 ? -1 : wavDuration(ByteBuffer.wrap(header));
					} catch (IOException e) {
						// not readable
					}
				else
					try {
						// Any other name is tried as a local path; a file that can't be opened
						// keeps the 1000 ms default.
						RandomAccessFile file = new RandomAccessFile(name, "r");
						try {
							duration = wavDuration(file);
						} finally {
							file.close();
						}
					} catch (IOException e) {
						// not a local file
					}
				return new ShadowMediaPlayer.MediaInfo(duration < 0 ? 1000 : duration, 0);
			}
		});
		return server;
	}

	/** An account on the server, stored in the settings as the app's own, not logged in yet. */
	public static Store.Account account(String username) {
		Store.Account account = server.store.createAccount(username, PASSWORD, username + "@example.com");
		ModelSettings settings = ModelSettings.instance();
		settings.setUsername(username);
		settings.setPassword(PASSWORD);
		settings.setEmail(account.email);
		settings.setLogged(false);
		settings.save(RuntimeEnvironment.getApplication());
		return account;
	}

	/** An account, logged in as LoginAct leaves it. */
	public static Store.Account login(String username) throws Exception {
		Store.Account account = account(username);
		App app = (App) RuntimeEnvironment.getApplication();
		Request request = new Request(app, app, true);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("service", "login");
		request.addParameters(map);
		request.login();
		return account;
	}

	private static int wavDuration(FileDescriptor fd) {
		try {
			// Maps the first 44 bytes from position 0; any IOException gives -1.
			return wavDuration(new FileInputStream(fd).getChannel().map(FileChannel.MapMode.READ_ONLY, 0, 44));
		} catch (IOException e) {
			return -1;
		}
	}

	private static int wavDuration(RandomAccessFile file) throws IOException {
		byte[] header = new byte[44];
		return file.read(header) < 44 ? -1 : wavDuration(ByteBuffer.wrap(header));
	}

	/** A WAV's duration in ms from its 44-byte header; -1 for other files. */
	private static int wavDuration(ByteBuffer header) {
		header.order(ByteOrder.LITTLE_ENDIAN);
		// The byte order must be set before the reads. A buffer under 44 bytes, or without the two
		// tags at offsets 0 and 36, gives -1.
		if (header.limit() < 44 || header.getInt(0) != 0x46464952 || header.getInt(36) != 0x61746164)
			return -1;
		// Data size at 40 divided by bytes per second at 28: 1040 bytes at 16000 B/s give 65 ms.
		// The 1000L keeps the product in long; in int it would overflow past about 2.1 MB of data.
		return (int) (header.getInt(40) * 1000L / header.getInt(28));
	}

	/**
	 * Runs the UI thread until the tasks started on this context and on the application are done and
	 * their listeners ran; while they run, the clock goes with real time.
	 */
	public static void finishTasks(Context context) throws InterruptedException {
		Context app = RuntimeEnvironment.getApplication();
		// Runs what is already queued before the first count.
		ShadowLooper.idleMainLooper();
		// At most 1000 rounds of 10 ms, about 10 s. After that it returns with tasks still
		// running, without failing.
		for (int i = 0; i < 1000 && Task.getTaskCount(context) + Task.getTaskCount(app) > 0; i++) {
			Thread.sleep(10);
			// The clock moves 10 ms for each real 10 ms slept.
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}
}
