package com.ralrara.comms;

import com.ralrara.comms.client.ICommsServiceCallback;

/**
 * Interface of the comms service (CommsService hands out a CommsServiceImpl).
 */
interface ICommsRemoteService {

	void registerCallback(ICommsServiceCallback cb);

	void unregisterCallback(ICommsServiceCallback cb);

	int sendMessage(int messageId, in List args);

	void notifyStreamingStart(int width, int height);

	void stop();

	void setUserAgent(String userAgent);

	void setServerIP(String serverIP);

	void onBufferingStarted();

	void onBufferingCompleted();

	List getMediaSettings();

	void setMediaSettings(in List mediaSettings);

	void setLoggingEnabled(boolean enable);

	void notifyPlayerError(int what, int extra);

	void setRemoteLoggingEnabled(boolean isEnabled, String uncleServerIP);

	void sendClientFeedbackForMissingVideo(String pageUrl, String catalogWSUrl, String feedback);

	void setInterVideoPlaybackTimeout(long timeout);

	long getInterVideoPlaybackTimeout();

	void sendFeedbackForVideoError(String pageUrl, String catalogWSUrl);

	void exit();

	void setPreBufferingEnabled(boolean enabled);

	int getStreamingErrorCode();

	void sendCrashLogs(in List crashLogs);
}
