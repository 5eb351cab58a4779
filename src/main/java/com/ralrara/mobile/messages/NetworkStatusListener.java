package com.ralrara.mobile.messages;

/**
 * Implemented by anything that wants to receive info on a network status.
 */
public interface NetworkStatusListener {

	/**
	 * Called with the status object. Its status code may fall outside both the OK and error
	 * ranges.
	 */
	public void onNetworkStatus(NetworkStatus status);

}
