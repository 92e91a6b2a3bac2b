package net.pellaro.android.Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource step: a string read by the id that R.java gives it. */
@RunWith (RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void stringsResolveByRJavaIds () {
		String text = RuntimeEnvironment.getApplication ().getString (net.pellaro.android.R.string.error_server_unreacheable);
		assertEquals (text, new ExceptionLoopsUnrechable (RuntimeEnvironment.getApplication ()).getMessage ());
		assertEquals ("The server can't be reached. Check your connection and try again.", text);
	}
}
