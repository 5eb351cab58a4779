/*
 * Stand-in for the separate video-plugin licence app's service (bound with the intent action
 * com.ralrara.browser.license.video.LV_SERVICE in package com.ralrara.browser.license.video):
 * an ILVService that always refuses. validate answers dontAllow to the registered callback;
 * there is no licence to grant. Tests and the start command register it with Robolectric for
 * that intent, as a device would have the plugin installed.
 */
package com.ralrara.browser.license.video;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralrara.browser.utils.MLog;

public class StandInLVService extends Service {

	private static final String TAG = "StandInLVService";

	private ILVServiceCallback callback;

	private final ILVService.Stub binder = new ILVService.Stub() {
		@Override
		public void registerCallback(ILVServiceCallback cb) {
			callback = cb;
		}

		@Override
		public void unregisterCallback(ILVServiceCallback cb) {
			if (callback != null && cb != null && callback.asBinder() == cb.asBinder()) {
				callback = null;
			}
		}

		@Override
		public void validate() throws RemoteException {
			MLog.i(TAG, "validate: no licence, refusing");
			if (callback != null) {
				callback.dontAllow();
			}
		}

		@Override
		public void stop() {
			stopSelf();
		}

		@Override
		public void exit() {
			callback = null;
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
