/*
 * Connection that wraps the bound binder as an ILVService proxy, registers its single callback
 * handler, and then tells VideoPluginLicenseValidator that validation can be requested. The same
 * handler instance is unregistered on disconnect.
 */
package com.ralrara.browser.license.video;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralrara.browser.utils.MLog;

class LVServiceConnection implements ServiceConnection {


	private static String tag = LVServiceConnection.class.getName();
	
	/**
	 * Null until onServiceConnected runs; getService returns it as it stands.
	 */
	private ILVService service;
	private LVServiceCallbackHandler mCallback = new LVServiceCallbackHandler();
	
	public LVServiceConnection(){
		
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder boundService) {
		MLog.i(tag, "onServiceConnected()");
		service = ILVService.Stub.asInterface(boundService);
		
		// Registration comes before the validator is notified, so the handler is in place before
		// validation is requested.
		try {
			service.registerCallback(mCallback);
		} catch (RemoteException e) {
			MLog.e(tag, "Exception while registering callback:" + e);
		}
		VideoPluginLicenseValidator.onServiceConnected();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		MLog.i(tag, "onServiceDisconnected()");
		
		try {
			service.unregisterCallback(mCallback);
		} catch (RemoteException e) {
			MLog.e(tag, "Exception while unregistering callback:" + e);
		}
	}

	public ILVService getService(){
		return this.service;
	}

	public LVServiceCallbackHandler getServiceCallbackHandler() {
		return mCallback;
	}
}
