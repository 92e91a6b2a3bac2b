// Stand-in for the app store's in-app billing service (test code), registered by the tests and the
// start as the host's billing service. Every purchase is answered unpaid (user cancelled) unless a
// test's own call to setPaid has set that item paid; a paid purchase is broadcast to the app as the
// store does, its data signed with a key made here, which the stand-in server checks when the app
// validates the purchase (market_validate_feature).
package net.pellaro.standin;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

public class StoreStandIn extends IMarketBillingService.Stub {
	private static KeyPair keys;
	private static final Set<String> paid = new HashSet<String>();
	private static int orders;

	/** Registers the store as the billing service that the app binds; no item is paid. */
	public static void register() {
		paid.clear();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(STORE_PACKAGE, "MarketBillingService"), new StoreStandIn());
	}

	/** A test's own call: purchases of this item go through. */
	public static void setPaid(String productId) {
		paid.add(productId);
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString(BILLING_REQUEST);
		// Any method other than these two, such as RESTORE_TRANSACTIONS, gets
		// RESULT_DEVELOPER_ERROR here, whereas the store's billing service serves it.
		int code = RESULT_DEVELOPER_ERROR;
		if (CHECK_BILLING_SUPPORTED.equals(method)) {
			code = RESULT_OK;
		} else if (REQUEST_PURCHASE.equals(method)) {
			code = paid.contains(request.getString(ITEM_ID)) ? RESULT_OK : RESULT_USER_CANCELED;
			if (code == RESULT_OK)
				broadcastPurchase(request);
		}
		Bundle response = new Bundle();
		response.putInt(RESPONSE_CODE, code);
		return response;
	}

	private void broadcastPurchase(Bundle request) {
		try {
			JSONObject order = new JSONObject()
				.put("orderId", String.valueOf(++orders))
				.put("packageName", request.getString(PACKAGE_NAME))
				.put("productId", request.getString(ITEM_ID))
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", PURCHASED)
				.put("developerPayload", request.getString(DEVELOPER_PAYLOAD));
			String data = new JSONObject().put("orders", new JSONArray().put(order)).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keys().getPrivate());
			signer.update(data.getBytes("UTF-8"));
			Intent intent = new Intent(ACTION_PURCHASE_STATE_CHANGED);
			intent.setPackage(request.getString(PACKAGE_NAME));
			intent.putExtra(INAPP_SIGNED_DATA, data);
			intent.putExtra(INAPP_SIGNATURE, Base64.getEncoder().encodeToString(signer.sign()));
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The server's check of a purchase: was this data signed by the store? */
	public static boolean verify(String data, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(keys().getPublic());
			verifier.update(data.getBytes("UTF-8"));
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	private static synchronized KeyPair keys() throws Exception {
		if (keys == null)
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		return keys;
	}
}
