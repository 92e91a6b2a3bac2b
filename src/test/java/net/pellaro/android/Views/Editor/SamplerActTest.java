package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.Models.Bank.ModelBankSampler;
import net.pellaro.android.R;
import net.pellaro.standin.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The sampler editor, opened from a loop's sampler channel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SamplerActTest {

	private App app;
	private Store.Account account;
	private SamplerAct act;
	private ModelBankSampler bank;

	@Before
	public void setUp() throws Exception {
		account = SynthActTest.logInWithASong("sampling");
		app = (App) RuntimeEnvironment.getApplication();
	}

	private Dialog open() throws Exception {
		act = SynthActTest.openDevice(app, SamplerAct.class, R.id.LinearDev5);
		bank = act.bank();
		SynthActTest.finishTasks(act);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void withNoSampleTheBrowserOpensAndCancellingLeaves() throws Exception {
		Dialog browser = open();
		assertTrue(browser instanceof SamplerBrowser);
		assertTrue(browser.isShowing());
		assertTrue(browser.findViewById(R.id.TextEmpty).isShown());
		browser.cancel();
		assertTrue(act.isFinishing());
	}
}
