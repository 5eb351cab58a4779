package com.ralrara.browser.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A purchase through BillingManager (stand-in billing service) leaves the item unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

	@Test
	public void purchaseLeavesItemUnpaid() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> paid = new ArrayList<String>();
		BillingManager manager = new BillingManager(activity, new BillingResponseCallback() {
			public void notifyAlreadyPurchased(String productId) {
				paid.add(productId);
			}

			public void notifyPurchased(String productId) {
				paid.add(productId);
			}

			public void notifyRefunded(String productId) {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isSupported());

		manager.buy("com.ralrara.video");
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(manager.isPurchased("com.ralrara.video"));
		assertTrue(paid.isEmpty());
	}
}
