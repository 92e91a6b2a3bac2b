package net.pellaro.android.Billing;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

/**
 * Talks to the store's in-app billing service for one activity: binds it when created, asks it
 * whether billing is supported, requests purchases, and hands the purchase state changes that the
 * store broadcasts to the ResponseHandler. unbind() releases it when the activity goes.
 */
public class BillingService implements ServiceConnection {

	private Context context;
	/** Whether the store's service could be bound: false on a device without the store. */
	private boolean bound;
	/** The store's binder, null until it is connected or when there is no store. */
	private IMarketBillingService service;
	/** Requests made before the service was connected, sent when it is. */
	private ArrayList<Bundle> pending = new ArrayList<Bundle>();

	/**
	 * Registered without a handler, so it runs on the main thread for every purchase state
	 * broadcast while this service is registered.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			purchaseStateChanged(intent.getStringExtra(IMarketBillingService.INAPP_SIGNED_DATA),
					intent.getStringExtra(IMarketBillingService.INAPP_SIGNATURE));
		}
	};

	public BillingService(Context context) {
		this.context = context;
		Intent intent = new Intent(IMarketBillingService.BIND_ACTION);
		intent.setPackage(IMarketBillingService.STORE_PACKAGE);
		// bindService returns false when nothing answers the bind action, as on a device without
		// the store; the service then never connects and requests report false.
		bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		context.registerReceiver(receiver, new IntentFilter(IMarketBillingService.ACTION_PURCHASE_STATE_CHANGED));
	}

	public void unbind() {
		// Pairs with the registerReceiver in the constructor; a second unbind makes
		// unregisterReceiver throw IllegalArgumentException.
		context.unregisterReceiver(receiver);
		if (bound)
			context.unbindService(this);
		service = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = IMarketBillingService.Stub.asInterface(binder);
		// Queued requests go out in the order they were made; their result codes are dropped.
		for (Bundle request : pending)
			sendRequest(request);
		pending.clear();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// bound stays true, so purchases made until a reconnect are queued again.
		service = null;
	}

	/**
	 * Until the service is connected, whether it could be bound.
	 */
	public boolean checkBillingSupported() {
		// Before the connection this only says the bind was accepted; the store's own answer needs
		// the connection.
		if (service == null)
			return bound;
		return sendRequest(makeRequestBundle(IMarketBillingService.CHECK_BILLING_SUPPORTED)) == IMarketBillingService.RESULT_OK;
	}

	/**
	 * Asks the store to buy an item, once the service is connected. The purchase itself arrives
	 * later as a purchase state change.
	 */
	public boolean requestPurchase(String productId, String developerPayload) {
		Bundle request = makeRequestBundle(IMarketBillingService.REQUEST_PURCHASE);
		request.putString(IMarketBillingService.ITEM_ID, productId);
		request.putString(IMarketBillingService.DEVELOPER_PAYLOAD, developerPayload);
		if (service == null) {
			pending.add(request);
			return bound;
		}
		return sendRequest(request) == IMarketBillingService.RESULT_OK;
	}

	private Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString(IMarketBillingService.BILLING_REQUEST, method);
		request.putInt(IMarketBillingService.API_VERSION, 1);
		request.putString(IMarketBillingService.PACKAGE_NAME, context.getPackageName());
		return request;
	}

	/**
	 * @return the store's response code, or -1 when there is no store to ask
	 */
	private int sendRequest(Bundle request) {
		if (service == null)
			return -1;
		try {
			// A reply without a response code counts as -1, the same as having no store.
			return service.sendBillingRequest(request).getInt(IMarketBillingService.RESPONSE_CODE, -1);
		} catch (RemoteException e) {
			// A dead binder is dropped, so later purchases queue until the system reconnects.
			service = null;
			return -1;
		}
	}

	/**
	 * Hands each purchased order of the store's signed data, with the data and its signature as
	 * they came for the server to validate, to the ResponseHandler.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		try {
			// Every purchased order gets the whole signedData, since the signature covers the
			// string as a whole.
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (order.getInt("purchaseState") == IMarketBillingService.PURCHASED)
					ResponseHandler.purchaseResponse(order.getString("productId"), order.getLong("purchaseTime"), signedData, signature);
			}
		} catch (JSONException e) {
			// Unreadable data loses every order of this broadcast; it is only logged.
			Log.v("purchase", "Unreadable purchase data: " + e.getMessage());
		}
	}
}
