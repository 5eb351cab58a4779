package com.ralrara.comms.client;

/**
 * Callback the comms service calls on its client (CommsServiceCallbackHandler).
 */
interface ICommsServiceCallback {

	boolean isPlayerStarted();

	void startMediaPlayer();

	void stopMediaPlayer();

	void pauseMediaPlayer();

	void resumeMediaPlayer();

	void showErrorMessage(String errorMessage);

	void setMediaDebugMessage(String message);

	void notifyBufferingCompleted(int percentBuffered);

	int updateMediaDuration(long totalDuration, long bufferedDuration);

	void setPauseEnable(boolean isEnabled);

	void notifyPlaybackCompleted();

	void notifyBufferingTimeOut();

	void notifyStreamingErrorFromServer(int streamingError);

	void setBufferingProgressText(String progressText);

	boolean isBuffering();
}
