package net.pellaro.android;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for PreferencesAct (robolectric.properties names these shadows, for every test and the start): Robolectric's own
 * TabActivity and TabHost shadows hand out a bare tab host with no tab content to inflate into;
 * these empty shadows leave the framework's real tab classes at work.
 */
public class RealTabs {
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
