package com.ralrara.browser.billing;

/**
 * Callback methods that can be used to respond to different purchase events.
 */
public interface BillingResponseCallback {
	/**
	 * This method is called during the creation of the BillingManager for each
	 * product already recorded as purchased. The purpose of this
	 * method is to tell the application if the user has already paid for a particular
	 * product.
	 * 
	 * @param productId		the item ID of the product purchased.
	 */
	public void notifyAlreadyPurchased(String productId);
	/**
	 * This method is called once we have been notified that the specified product
	 * has been purchased. This will happen asynchronously after a call to BillingManager.buy(...).
	 * 
	 * @param productId
	 */
	public void notifyPurchased(String productId);
	/**
	 * This method is called once we have been notified that the specified product
	 * has been refunded.
	 * 
	 * @param productId
	 */
	public void notifyRefunded(String productId);
}
