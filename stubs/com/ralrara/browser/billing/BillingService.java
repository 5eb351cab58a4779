/*
 * Stand-in for the in-app billing library's com.ralrara.browser.billing.BillingService (the
 * service talking to Android Market in-app billing v1). No store is reached and nothing is ever
 * bought: billing is reported supported, a restore succeeds with no purchases, and every purchase
 * request is answered RESULT_ITEM_UNAVAILABLE with no purchase state change, so items stay unpaid.
 * Answers reach the registered PurchaseObserver through ResponseHandler, asynchronously.
 */
package com.ralrara.browser.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralrara.browser.utils.MLog;

public class BillingService extends Service {

	private static final String TAG = "BillingService";

	/** A purchase request for one product. */
	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}
	}

	/** A request to restore the purchases already made. */
	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Returns whether the request was sent; the answer comes through onBillingSupported. */
	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	/** Returns whether the request was sent; the answer comes through onRequestPurchaseResponse. */
	public boolean requestPurchase(String productId, String developerPayload) {
		MLog.i(TAG, "stand-in store: nothing for sale, ", productId);
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId, developerPayload),
				Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE);
		return true;
	}

	/** Returns whether the request was sent; the answer comes through onRestoreTransactionsResponse. */
	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}
}
