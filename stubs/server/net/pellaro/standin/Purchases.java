// Stand-in server (test code): the check of in-app purchases. market_validate_feature unlocks a
// feature on the account when the app sends a purchase of it that the store stand-in signed, made
// for the account's username (a storage tier, storage1 to storage4, adds 100 MB of storage);
// amazon_validate_feature refuses, as the Amazon stand-in takes no payment. The buy page
// (account/upgrade) lists what an upgrade unlocks; no payment can be made on it.
package net.pellaro.standin;

import org.json.JSONArray;
import org.json.JSONObject;

public class Purchases implements Service {
	private final Store store;

	public Purchases(Store store) {
		this.store = store;
	}

	public static void register(StandInServer server) {
		Purchases purchases = new Purchases(server.store);
		server.service("market_validate_feature", purchases);
		server.service("amazon_validate_feature", purchases);
		server.path("/account/upgrade", purchases);
	}

	@Override
	public Reply handle(Call call) throws Exception {
		if (call.field("service") == null)
			return Reply.html("<html><body><h1>Upgrade</h1><p>The full account unlocks the recorder, loop effects,"
					+ " song export and songs, loops and effects without limits.</p>"
					+ "<p>Payments can't be taken on this server.</p></body></html>");
		Store.Account account = store.account(call);
		String feature = call.field("feature", "");
		if (call.field("service").equals("amazon_validate_feature") || !paid(call.field("data", ""), call.field("signature", ""), feature, account.username))
			throw new ServiceError("error", "The purchase of " + feature + " could not be verified");
		if (account.features.add(feature) && feature.startsWith("storage"))
			account.storageMax += 100 * 1024;
		call.replyHeaders.put(Reply.FEATURES_HEADER, String.join(",", account.features));
		return Reply.ok();
	}

	/** The store signed this data, and it holds a purchased order of the feature made for this username. */
	private static boolean paid(String data, String signature, String feature, String username) throws Exception {
		if (!StoreStandIn.verify(data, signature))
			return false;
		JSONArray orders = new JSONObject(data).getJSONArray("orders");
		for (int i = 0; i < orders.length(); i++)
			if (orders.getJSONObject(i).getString("productId").equals(feature) && orders.getJSONObject(i).getInt("purchaseState") == 0
					&& username.equals(orders.getJSONObject(i).optString("developerPayload")))
				return true;
		return false;
	}
}
