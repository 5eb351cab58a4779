/*
 * Binder callback stub through which the remote license service reports its verdict. Each method
 * logs the outcome and forwards it to the matching static handler on VideoPluginLicenseValidator,
 * which updates the shared license state.
 */
package com.ralrara.browser.license.video;

import android.os.RemoteException;

import com.ralrara.browser.utils.MLog;

public class LVServiceCallbackHandler extends ILVServiceCallback.Stub {
	
	static final String TAG = LVServiceCallbackHandler.class.getName();

	public LVServiceCallbackHandler() {
		MLog.enable(TAG);
	}

	@Override
	public void allow() throws RemoteException {
		MLog.i(TAG, "allow");
		VideoPluginLicenseValidator.validationSucceed();
	}

	@Override
	public void applicationError(String errorCode) throws RemoteException {
		MLog.i(TAG, "App error:", errorCode);
		VideoPluginLicenseValidator.validationFailedWithError(errorCode);
	}

	@Override
	public void dontAllow() throws RemoteException {
		MLog.i(TAG, "Not allowed");
		VideoPluginLicenseValidator.validationFailed();
	}
}
