/*
 * Serves as the binder stub that clients of CommsService call through ICommsRemoteService.
 * Callback registration and stop are routed back into the owning CommsService. Most other calls
 * pass straight to static helpers: CommsManager for messaging, streaming and feedback,
 * MediaPlayerBufferController for buffering settings, and DeviceInfoUtil, MLog and RemoteLogUtil
 * for device and logging settings. Only sendMessage inspects its arguments before forwarding, to
 * tell CommsManager when video playback begins or ends.
 */
package com.ralrara.comms;

import android.os.RemoteException;

import com.ralrara.browser.mediaplayer.MediaPlayerBufferController;
import com.ralrara.browser.utils.MLog;
import com.ralrara.comms.client.ICommsServiceCallback;
import com.ralrara.mobile.messages.NetworkMessage;
import com.ralrara.mobile.messages.StreamingCommandMessage;
import com.ralrara.mobile.util.DeviceInfoUtil;
import com.ralrara.mobile.util.RemoteLogUtil;

import java.util.List;

public class CommsServiceImpl extends ICommsRemoteService.Stub {

	/**
	 * Set once in the constructor and never null as used; registerCallback, unregisterCallback and
	 * stop depend on it.
	 */
	private CommsService commsService;
	public CommsServiceImpl(CommsService commsService) {
		this.commsService = commsService;
	}
	
	public void registerCallback(ICommsServiceCallback cb)
			throws RemoteException {
		// A null callback is ignored, so it can never overwrite the one already registered.
		if(cb != null) {
			commsService.registerCallback(cb);
		}
	}

	public void unregisterCallback(ICommsServiceCallback cb)
			throws RemoteException {
			// With a null argument the registered callback stays in place. With any non-null
			// argument it is cleared, because CommsService does not compare callbacks.
			if(cb != null) {
				commsService.unregisterCallback(cb);
			}
	}

	/**
	 * The playback notification is sent only when the first argument is a Short. A null or empty
	 * list, or a command boxed as another type, skips it, but the message is still forwarded.
	 * Example: a streaming-command message with args [Short exit] triggers
	 * notifyVideoPlaybackComplete, then CommsManager.sendMessage, whose int result is returned to
	 * the client.
	 */
	public int sendMessage(int messageId, List args) throws RemoteException {
		// Video command messages: commands 4 and 5 end playback, all others start it
		if(messageId == NetworkMessage.PACKET_TYPE_C2S_STREAMING_COMMAND && args != null && !args.isEmpty()
				&& args.get(0) instanceof Short) {
			short cmd = (Short)args.get(0);
			if(cmd == StreamingCommandMessage.COMMAND_STREAMING_EXIT || cmd == StreamingCommandMessage.COMMAND_STREAMING_ERROR) {
				CommsManager.notifyVideoPlaybackComplete();
			} else {
				CommsManager.notifyVideoPlaybackInitiate();
			}
		}
		return CommsManager.sendMessage(messageId, args);
	}

	public void notifyStreamingStart(int width, int height)
			throws RemoteException {
		// The narrowing casts keep only the low 16 bits, so a width of 40000 arrives as -25536.
		CommsManager.notifyStreamingStart((short) width, (short) height);
	}

	public void stop() throws RemoteException {
		// Shuts down CommsManager and stops the service, leaving the client's binder pointing at a
		// stopped service.
		commsService.stop();
	}

	public void setUserAgent(String userAgentString) throws RemoteException {
		DeviceInfoUtil.setUserAgent(userAgentString);
	}

	public void setServerIP(String serverIP) throws RemoteException {
		CommsManager.setServerIP(serverIP);
	}

	
	public void onBufferingStarted() throws RemoteException {
		CommsManager.onMPlayerBufferingStarted();
	}

	public void onBufferingCompleted() throws RemoteException {
		CommsManager.onMPlayerBufferingCompleted();
	}
	
	public List getMediaSettings() throws RemoteException {
		return CommsManager.getMediaSettings();
	}
	
	public void setMediaSettings(List mediaSettings) throws RemoteException {
		CommsManager.setMediaSettings(mediaSettings);
	}
	
	public void setLoggingEnabled(boolean enable) throws RemoteException {
		MLog.setGlobalEnabled(enable);
	}
	
	public void notifyPlayerError(int what, int extra)
			throws RemoteException {
		CommsManager.notifyPlayerError(what, extra);
	}

	public void setRemoteLoggingEnabled(boolean isEnabled, String uncleServerIP)
			throws RemoteException {
		RemoteLogUtil.setEnabled(isEnabled);
		// The server IP is only set when enabling. Disabling leaves the previously stored IP in
		// RemoteLogUtil.
		if(isEnabled) {
			RemoteLogUtil.setServerIP(uncleServerIP);
		}
	}

	public void sendClientFeedbackForMissingVideo(String pageUrl,
			String catalogWSUrl, String feedback) throws RemoteException {
		CommsManager.sendClientFeedbackForMissingVideo(pageUrl, catalogWSUrl, feedback);
	}

	public void setInterVideoPlaybackTimeout(long interVideoPlaybackTimeout) throws RemoteException {
		MediaPlayerBufferController.setInterMediaPlaybackTimeOut(interVideoPlaybackTimeout);
	}
	
	public long getInterVideoPlaybackTimeout() throws RemoteException{
		return MediaPlayerBufferController.getInterMediaPlaybackTimeOut();
	}

	public void sendFeedbackForVideoError(String pageUrl, String catalogWSURL) throws RemoteException {
		CommsManager.sendFeedbackForVideoError(pageUrl, catalogWSURL);
	}
	
	public void exit() throws RemoteException{
		// Kills this process immediately, so onDestroy and CommsManager.shutDown do not get to
		// run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void setPreBufferingEnabled(boolean enabled) throws RemoteException {
		// Writes the public static flag directly. The setting applies process-wide, not per
		// client.
		MediaPlayerBufferController.isPreBufferingEnabled = enabled;
	}

	@Override
	public int getStreamingErrorCode() throws RemoteException {
		return CommsManager.getStreamingErrorCode();
	}

	@Override
	public void sendCrashLogs(List listCrashLogs) throws RemoteException {
		CommsManager.sendCrashLogs(listCrashLogs);
	}

}
