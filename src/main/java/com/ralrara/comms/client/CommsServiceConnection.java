/*
 * Android calls this ServiceConnection when the bind started by CommsServiceAdaptor completes or
 * drops. On connect it wraps the binder as an ICommsRemoteService and registers its callback
 * handler, so the service can drive the player. It then wakes threads waiting in
 * CommsServiceAdaptor. The handler is created in the constructor, so it exists before any
 * connection arrives.
 */
package com.ralrara.comms.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralrara.browser.utils.MLog;
import com.ralrara.comms.ICommsRemoteService;

class CommsServiceConnection implements ServiceConnection {
	private static String tag = CommsServiceConnection.class.getName();

	private CommsServiceCallbackHandler mCallback;

	private ICommsRemoteService service;

	public CommsServiceConnection(Activity parentActivity) {
		mCallback = new CommsServiceCallbackHandler(parentActivity);
	}
	
    public void onServiceConnected(ComponentName className, IBinder boundService){
    	MLog.i(tag,"onServiceConnected()");
    	
    	// asInterface returns the local object when the service is in the same process and a proxy
    	// otherwise.
    	service=ICommsRemoteService.Stub.asInterface(boundService);
    	
        try {
            // If registration fails, the failure is only logged; the service field stays set and
            // waiters are still woken below.
            service.registerCallback(mCallback);
        } catch (RemoteException exp) {
        	MLog.e(tag,"Exception while registering callback:"+exp);
        }
        // Must come after service is assigned, because waiters check getService() for null.
        CommsServiceAdaptor.onServiceConnected();
    }
    
    public void onServiceDisconnected(ComponentName className) {    	
    	MLog.i(tag,"onServiceDisconnected()");
    	
        try {
            // The service field is left set after a disconnect.
            service.unregisterCallback(mCallback);
        } catch (RemoteException exp) {
        	MLog.e(tag,"Exception while unregistering callback:"+exp);
        }
        
    }	
    
    public ICommsRemoteService getService() {
    	return service;
    }

	public CommsServiceCallbackHandler getServiceCallbackHandler() {
		return mCallback;
	}
}
