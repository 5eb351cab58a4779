/*
 * Callbacks a socket connection uses to report that connecting succeeded or failed.
 */
package com.ralrara.mobile.network.io;

public interface SocketConnectionListener {

	public void onConnectionSuccess();
    
    public void onConnectionError();
}
