/*
 * Stand-in for the in-app billing library's com.ralrara.browser.billing.PurchaseObserver: the
 * callbacks BillingManager's observer overrides; ResponseHandler posts them to its Handler.
 */
package com.ralrara.browser.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {

	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/** Runs r on the observer's Handler, unless its activity is gone. */
	void post(final Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mActivity.isFinishing()) {
					r.run();
				}
			}
		});
	}
}
