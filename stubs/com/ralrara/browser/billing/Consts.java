/*
 * Stand-in for the in-app billing library's com.ralrara.browser.billing.Consts (Android Market
 * in-app billing v1, "Dungeons" sample), which is not in the first commit: the purchase states
 * and response codes BillingManager reads.
 */
package com.ralrara.browser.billing;

public class Consts {

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
