// Stand-in for the app store's in-app billing binder interface (version 2 style), written from the
// calls of net.pellaro.android.Billing.BillingService: the app binds the store's billing service,
// sends each request as a Bundle and reads the answer Bundle. The store later broadcasts purchase
// state changes to the app's package. Only a binder in this process (the store stand-in) is read.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	/** Action and package of the store's billing service, bound with an explicit intent. */
	public static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";
	/** Broadcast to the app's package when a purchase changes state. */
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";

	/** Request keys and values. */
	public static final String BILLING_REQUEST = "BILLING_REQUEST";
	public static final String API_VERSION = "API_VERSION";
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";

	/** Answer key and its values. */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_DEVELOPER_ERROR = 5;

	/** Purchase states in the signed data's orders. */
	public static final int PURCHASED = 0;

	public Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/**
	 * Unlike a generated AIDL Stub, this one has no onTransact, so calls from another process are
	 * not dispatched.
	 */
	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder binder) {
			return binder == null ? null : (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
