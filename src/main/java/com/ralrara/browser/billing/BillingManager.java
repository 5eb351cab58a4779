package com.ralrara.browser.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import com.ralrara.browser.utils.MLog;

import java.util.HashSet;
import java.util.Set;

/**
 * The BillingManager is an in-app billing manager class that manages the in-app billing service
 * so that the application can perform in-app billing. The BillingManager class can be used by
 * any android activity. It provides a convenient interface for communicating with the
 * in-app billing service.
 */
public class BillingManager {
	private static final String TAG = "BillingManager";
		
    private static final String DB_INITIALIZED = "db_initialized";
    
	private Activity mContext;
    private PurchaseDatabase mPurchaseDatabase;
    private BillingService mBillingService;
	private ItemPurchaseObserver mDungeonsPurchaseObserver;
    private Handler mHandler;
    private boolean isSupported;
    
    private BillingResponseCallback responseCallback;
    
    private Set<String> mOwnedItems = new HashSet<String>();
	private String mPayloadContents = null;
    
	/**
	 * Constructs a new BillingManager object which can be used to perform in-app billing.
	 * 
	 * <p>
	 * This method creates a private Handler. So, this method must be called from the
	 * UI thread.
	 * 
	 * @param context	The activity from which this BillingManager is created.
	 * @param responseCallback	Callback method that can be called in response to a particular purchase.
	 * 							see  {@link BillingResponseCallback}
	 */
	public BillingManager(Activity context, BillingResponseCallback responseCallback) {
        MLog.enable(TAG);
        mContext = context;
		this.responseCallback = responseCallback;
		
        // The Handler is bound to the creating thread's looper. Updates to mOwnedItems from the
        // loader thread are posted back through it.
        mHandler = new Handler();
        mDungeonsPurchaseObserver = new ItemPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(mContext);
        mPurchaseDatabase = new PurchaseDatabase(mContext);

        // Register purchase observer so that we can be notified when a purchase was performed asynchronously.
		ResponseHandler.register(mDungeonsPurchaseObserver);

        // Check if billing is supported as a sanity check.
        if (!mBillingService.checkBillingSupported()) {
        	// isSupported stays false here. It is set only when onBillingSupported arrives, so
        	// buy() only logs until then.
        	MLog.i(TAG, "In-app billing request is not supported.");
        }
        
        // Runs on a new thread, so notifyAlreadyPurchased is called off the UI thread.
        initializeOwnedItems();
    }

    /**
     * Unregisters the observer and releases the database and the billing service.
     */
    public void exit() {
		// Unregister first so that callbacks stop reaching this manager before the database and
		// service are released.
		ResponseHandler.unregister(mDungeonsPurchaseObserver);
    	mPurchaseDatabase.close();
    	mBillingService.unbind();
    	mBillingService.stopSelf();
    }

    private void restoreDatabase() {
        // The flag is per activity and is set only after a RESULT_OK restore, so a failed restore
        // is retried the next time support is confirmed.
        boolean initialized = mContext.getPreferences(Context.MODE_PRIVATE)
                .getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
        	MLog.i(TAG, "Restoring transactions");
            mBillingService.restoreTransactions();
        }
    }
    
    private void initializeOwnedItems() {
    	new Thread(new Runnable() {
			@Override
			public void run() {
				doInitializeOwnedItems();	
			}
		}).start();
    	
    }
    
    private void doInitializeOwnedItems() {
    	Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
    	// With no cursor the owned set stays empty and no callback fires.
    	if (cursor == null) return;

    	final Set<String> ownedItems = new HashSet<String>();
    	try {
    		// Throws if the "_id" column is missing. The finally block still closes the cursor.
    		int itemsIndex = cursor.getColumnIndexOrThrow("_id");
    		while (cursor.moveToNext()) {
    			final String productId = cursor.getString(itemsIndex);
    			ownedItems.add(productId);
    			// The callback fires before mOwnedItems is updated, so isPurchased() may still
    			// return false for this product inside the callback.
    			responseCallback.notifyAlreadyPurchased(productId);
    		}
    	} finally {
    		cursor.close();
    	}

    	// Update the owned items on the handler's thread
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				mOwnedItems.addAll(ownedItems);
			}
		});
    }
    
    /**
     * Asynchronously initiates a purchase for the specified productId. The result of the purchase
     * is reported through the {@link BillingResponseCallback}.
     * @param productId   the product to purchase
     */
    public void buy(String productId) {
    	if (!isSupported) {
    	    MLog.i(TAG, "In-app billing is not supported for this device");
    	} else {
        	MLog.i(TAG, "buying: " + productId);
	        if (!mBillingService.requestPurchase(productId, mPayloadContents)) {
	            MLog.i(TAG, "Purchase of ", productId, " is not supported now.");
	        }
    	}
    }
    
    /**
     * Returns whether in-app billing is supported or not.
     * @return  true if supported; false otherwise.
     */
    public boolean isSupported() {
    	return isSupported;
    }
    
    /**
     * Reflects stored purchases only after the posted update has run, plus later PURCHASED and
     * REFUNDED notifications.
     */
    public boolean isPurchased(String itemId) {
    	return mOwnedItems.contains(itemId);
    }

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market sends messages to
	 * this application.
	 */
	private class ItemPurchaseObserver extends PurchaseObserver {
		public ItemPurchaseObserver(Handler handler) {
			super(mContext, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			MLog.i(TAG, "supported: " + supported);
			isSupported = supported;
			if (supported) {
				restoreDatabase();
			} else {
				MLog.i(TAG, "In-app billing is not supported now.");
			}
		}

		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			MLog.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			// Any other state leaves the owned set unchanged and triggers no callback.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				mOwnedItems.add(itemId);
				responseCallback.notifyPurchased(itemId);
			} else if (purchaseState == Consts.PurchaseState.REFUNDED) {
				mOwnedItems.remove(itemId);
				responseCallback.notifyRefunded(itemId);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			MLog.i(TAG, request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				MLog.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				MLog.i(TAG, "user canceled purchase");
			} else {
				MLog.i(TAG, "purchase failed");
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				MLog.i(TAG, "completed RestoreTransactions request");
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = mContext.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				// commit() writes synchronously on the calling thread.
				edit.commit();
			} else {
				MLog.i(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}
	
	private enum Managed { MANAGED, UNMANAGED };
}
