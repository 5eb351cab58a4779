package com.ralrara.browser.license.video;

import com.ralrara.browser.license.video.ILVServiceCallback;

/**
 * Interface of the video-plugin licence service (a separate app, bound by LVServiceConnection).
 */
interface ILVService {

	void registerCallback(ILVServiceCallback cb);

	void unregisterCallback(ILVServiceCallback cb);

	void validate();

	void stop();

	void exit();
}
