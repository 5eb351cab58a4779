/*
 * Receives calls from the comms service over a binder callback interface and routes them into the
 * app's media player and UI. Most methods forward directly to the MediaPlayerController singleton,
 * which is fetched once in the constructor. showErrorMessage logs a Flurry event, picks the
 * detailed or the generic text based on the SHOW_DEBUG property, and shows it on the current
 * activity's UI thread when that activity has a window. The activity is held in a static field
 * that every instance shares.
 */
package com.ralrara.comms.client;

import android.app.Activity;
import android.os.RemoteException;

import com.ralrara.application.ResourceManager;
import com.ralrara.browser.mediaplayer.MediaErrorHandler;
import com.ralrara.browser.mediaplayer.MediaPlayerController;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;

import java.util.HashMap;
import java.util.Map;

public class CommsServiceCallbackHandler extends ICommsServiceCallback.Stub {
	/**
	 * Logging for this tag is switched on in the constructor.
	 */
	static final String TAG = "csch";

	/**
	 * Static, so each new handler and each setRunningActivity call overwrite the same field; the
	 * most recent activity is used by every instance.
	 */
	private static Activity activity;
	private MediaPlayerController mediaController;

	public CommsServiceCallbackHandler(Activity parentActivity) {
		// Fetched once here and reused by every callback method.
		mediaController = MediaPlayerController.getInstance();

		activity = parentActivity;

		MLog.enable(TAG);

	}

	@Override
	public boolean isPlayerStarted() throws RemoteException {
		return mediaController.isPlayerStarted();
	}

	@Override
	public void startMediaPlayer() throws RemoteException {
		mediaController.startMediaPlayer();
	}

	@Override
	public void stopMediaPlayer() throws RemoteException {
		if (mediaController != null) {
			mediaController.stopMediaPlayer();
		}
	}

	@Override
	public void pauseMediaPlayer() throws RemoteException {
		if (mediaController != null) {
			mediaController.pause();
		}
	}

	@Override
	public void resumeMediaPlayer() throws RemoteException {
		if (mediaController != null) {
			mediaController.start();
		}
	}

	@Override
	public void showErrorMessage(String errorMessage) {
		String errorMsg;
		Map<String,String> flurryParams = new HashMap<String,  String>();
		flurryParams.put("MESSAGE",errorMessage);
		FlurryHelper.logEvent("COMMS_ERROR",flurryParams);
		// The property defaults to false, so users see the generic text unless SHOW_DEBUG is set.
		if(ResourceManager.getPropertyAsBoolean("SHOW_DEBUG", false)){
			errorMsg = errorMessage;
			
		} else{
			errorMsg = "We play lots of videos but this doesn't look like one of them. Would you like to report this page URL and help us to improve our system?";
			
		}
		// Test to check The window is active of the activity
		if (activity.getWindow() != null) {
			// Binder callbacks can arrive on a binder thread, so the error UI is posted to the
			// activity's UI thread.
			activity.runOnUiThread(new MediaErrorHandler(activity, errorMsg));
		} else {
			mediaController.showErrorMessage(errorMsg);
		}
	}

	@Override
	public void setMediaDebugMessage(String aMessage) {
		mediaController.getVideoController().setDebugInfo(aMessage);
	}

	public static void setRunningActivity(Activity runningActivity) {
		activity = runningActivity;

	}

	@Override
	public void notifyBufferingCompleted(int percentBuffered) throws RemoteException {
		mediaController.showBufferingCompleted(percentBuffered);
	}

	@Override
	public int updateMediaDuration(long totalDuration, long bufferedDuration) throws RemoteException {
		// The controller's return value is passed back to the service through the binder call.
		return mediaController.updateMediaDuration(totalDuration, bufferedDuration);
	}

	@Override
	public void setPauseEnable(boolean isEnabled) throws RemoteException {
		mediaController.setPauseEnable(isEnabled);
	}

	@Override
	public void notifyPlaybackCompleted() throws RemoteException {
		mediaController.notifyPlaybackCompleted();
	}

	@Override
	public void notifyBufferingTimeOut() throws RemoteException {
		// Only records an analytics event; the player is not changed.
		FlurryHelper.logEvent("MEDIA_CLIENT_TIME_OUT");
	}

	@Override
	public void notifyStreamingErrorFromServer(int streamingError) throws RemoteException {
		// The code is part of the event name, so an error of 5 logs "STREAMING_SERVER_ERROR_5".
		FlurryHelper.logEvent("STREAMING_SERVER_ERROR_" + streamingError);
	}

	@Override
	public void setBufferingProgressText(String progressText) throws RemoteException {
		mediaController.setBufferingProgressText(progressText);
	}

	@Override
	public boolean isBuffering() throws RemoteException {
		return mediaController.isBuffering();		
	}
}
