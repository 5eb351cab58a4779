/*
 * Runs as an Android bound service that gives clients a CommsServiceImpl binder and starts and
 * stops CommsManager with its own lifecycle. The binder is created in the constructor around this
 * instance, so calls a client makes through it come back here (registerCallback, stop). Calls
 * going the other way, to the client, pass through the one registered ICommsServiceCallback: each
 * relay method forwards one media-player or status call and logs a RemoteException instead of
 * throwing it. The caller never learns whether the client got the call.
 */
package com.ralrara.comms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralrara.comms.client.ICommsServiceCallback;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CommsService extends Service {

	private static Logger logger = Logger.getLogger(CommsService.class.getName());
	/**
	 * Created once in the constructor and handed back unchanged on every bind, so all bound
	 * clients talk to the same stub and, through it, to this service instance.
	 */
	private CommsServiceImpl commsRemoteServiceStub;
	/**
	 * Holds one client at a time; a later registerCallback replaces the earlier one. Null until an
	 * activity registers, so each relay below skips the call (and returns its fallback) without one.
	 */
	private ICommsServiceCallback callback;

	public CommsService() {
		// The stub keeps this reference so binder calls such as registerCallback and stop reach
		// this service's methods.
		commsRemoteServiceStub = new CommsServiceImpl(this);
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		logger.log(Level.INFO,"Binding Comms Service");
		// Returning the same stub for every intent means the intent's contents play no part in
		// which interface a client gets.
		return commsRemoteServiceStub;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		logger.log(Level.INFO,"Unbinding Comms Service");
		// The default Service.onUnbind returns false, so onRebind is not requested when clients
		// bind again later.
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		logger.log(Level.INFO,"Creating Comms Service");
		// If CommsManager fails to start, the service stops itself rather than staying up with no
		// working comms layer.
		try {
			CommsManager.init(this);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in starting Comms service:",e);
			stopSelf();
		} 
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		logger.log(Level.INFO,"Starting Comms Service");
	}
	
	@Override
	public void onDestroy() {
		logger.log(Level.INFO,"Destroying Comms Service");
		// Shutdown errors are only logged so that super.onDestroy still runs.
		try {
			CommsManager.shutDown();
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in stopping Comms service:", e);
		}
		super.onDestroy();
	}
	
	public void startMediaPlayer() {
		try {
			// A RemoteException here usually means the client's process has gone away; it is
			// logged and playback control simply does not reach the client.
			if (callback != null) callback.startMediaPlayer();
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in starting media player from service:", e);
		}
	}
	public void stopMediaPlayer() {
		try {
			if (callback != null) callback.stopMediaPlayer();
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in stopping media player from service:", e);
		}
	}
	
	public void pauseMediaPlayer() {
		try {
			if (callback != null) callback.pauseMediaPlayer();
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in pausing media player from service:", e);
		}
	}
	
	public void resumeMediaPlayer() {
		try {
			if (callback != null) callback.resumeMediaPlayer();
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in resuming media player from service:", e);
		}
	}
	
	/**
	 * Gives false both when nobody is registered and when the remote call fails, so a false here
	 * does not prove the player is stopped.
	 */
	public boolean isPlayerStarted() {
		boolean returnVal = false;
		try {
			if (callback != null) returnVal = callback.isPlayerStarted();
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in stopping media player from service:", e);
		}	
		return returnVal;
	}
	
	public void showErrorMessage(String message) {
		try {
			if (callback != null) callback.showErrorMessage(message);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in showing error message on screen:", e);
		}
	}
	
	public void setMediaDebugMessage(String message) {
		try {
			if (callback != null) callback.setMediaDebugMessage(message);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in setting media debug message:", e);
		}
	}
	
	public void notifyBufferingCompleted(int preBuffPercentage) {
		try {
			if (callback != null) callback.notifyBufferingCompleted(preBuffPercentage);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in notifying buffering status:", e);
		}
	}
	
	public void notifyPlaybackCompleted() {
		try {
			if (callback != null) callback.notifyPlaybackCompleted();
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in notifying playback completed:", e);
		}
	}
	
	/**
	 * Replaces any earlier callback without checking it. CommsServiceImpl drops null before
	 * calling this.
	 */
	public void registerCallback(ICommsServiceCallback cb) {
		logger.log(Level.INFO,"register callback");
		callback = cb;
	}
	
	/**
	 * Clears whatever callback is currently held, whichever callback is passed in.
	 */
	public  void unregisterCallback(ICommsServiceCallback cb) {
		logger.log(Level.INFO,"unregister callback");
		callback = null;
	}
	
	/**
	 * Called from the binder: it shuts down CommsManager first and then asks the service to stop.
	 * Shutdown errors are logged so that stopSelf still runs.
	 */
	public void stop() {
		logger.log(Level.INFO,"Stopping Comms Service");
		try {
			CommsManager.shutDown();
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception in stopping Comms service:", e);
		}
		stopSelf();
	}
	
	/**
	 * The client's int result is passed back unchanged. The value is 0 if no client is registered
	 * or the remote call fails.
	 */
	public int updateMediaDuration(long totalDuration, long bufferedDuration) {
		int returnVal = 0;
		try {
			if (callback != null) returnVal = callback.updateMediaDuration(totalDuration, bufferedDuration);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in notifying media duration:", e);
		}
		
		return returnVal;
	}
	
	
	public void setPauseEnable(boolean flag) {
		try {
			if (callback != null) callback.setPauseEnable(flag);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in setting pause enable:", e);
		}
	}
	
	public void notifyBufferingTimeOut() {
		try {
			if (callback != null) callback.notifyBufferingTimeOut();
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in notifying buffering timeout:", e);
		}
	}
	
	public void notifyStreamingErrorFromServer(int errorCode) {
		try {
			if (callback != null) callback.notifyStreamingErrorFromServer(errorCode);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in notifying buffering timeout:", e);
		}
	}
	
	public void setBufferingProgressText(String progressText) {
		try {
			if (callback != null) callback.setBufferingProgressText(progressText);
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in setting buffering text:", e);
		}
	}
	
	/**
	 * As with isPlayerStarted, false covers "no client" and "call failed" as well as "not
	 * buffering".
	 */
	public boolean isBuffering() {
		boolean buffering = false;
		try {
			if (callback != null) buffering = callback.isBuffering();
		} catch (RemoteException e) {
			logger.log(Level.SEVERE, "Exception in isbuffering:", e);
		}
		return buffering;
	}
}
