package net.pellaro.android.Views.Editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import net.pellaro.android.App;
import net.pellaro.android.Host;
import net.pellaro.android.R;
import net.pellaro.android.Models.ModelFeatures;
import net.pellaro.android.Models.ModelSettings;
import net.pellaro.android.Models.Bank.ModelBank;
import net.pellaro.android.Models.Bank.ModelBankLoop;
import net.pellaro.android.Models.Bank.ModelBankSong;
import net.pellaro.standin.Store;
import net.pellaro.standin.StoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A full storage stops the recorder, which offers to buy more in the store. */
@RunWith(RobolectricTestRunner.class)
public class RecorderStorageTest {

	@Test
	public void fullStorageOffersToBuyMore() throws Exception {
		Host.start();
		Store.Account account = Host.login("singer");
		account.features.add(ModelFeatures.FEATURE_RESTRICTIONS);
		ModelFeatures.instance().setFeatures(new String[] { ModelFeatures.FEATURE_RESTRICTIONS });
		account.storageUsed = account.storageMax + 1;
		App app = (App) RuntimeEnvironment.getApplication();
		ModelBankSong song = ModelBankSong.createNew();
		song.setName("Song");
		app.modelContainer().setCurrentSong(song);
		ModelBankLoop loop = song.createNewLoop("Loop 1");
		loop.addBank(song.createNewBank(ModelBank.BANK_TYPE_RECORD));
		app.modelContainer().setCurrentLoop(loop);
		LoopAct loopAct = Robolectric.buildActivity(LoopAct.class).setup().get();
		ListView list = (ListView) loopAct.findViewById(R.id.ListUnits);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.LinearBank).performClick();
		Intent intent = shadowOf(loopAct).getNextStartedActivity();
		RecorderAct act = Robolectric.buildActivity(RecorderAct.class, intent).setup().get();

		ShadowDialog.getLatestDialog().findViewById(R.id.LinearDev0).performClick();
		Dialog mic = ShadowDialog.getLatestDialog();
		Host.finishTasks(act);
		StoreStandIn.setPaid("storage1");
		mic.findViewById(R.id.ButtonWizardNext).performClick();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.storage_buy_question), ((TextView) offer.findViewById(R.id.message)).getText().toString());
		offer.findViewById(R.id.ButtonOk).performClick();
		Host.finishTasks(act);
		Host.finishTasks(act);
		assertTrue(account.features.contains("storage1"));
		assertTrue(ModelFeatures.instance().hasFeature("storage1"));
		assertEquals(account.storageMax, ModelSettings.instance().getStorageMax());
	}
}
