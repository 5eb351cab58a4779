package com.ralrara.browser.license.video;

/**
 * Callback the video-plugin licence service answers through (LVServiceCallbackHandler).
 */
interface ILVServiceCallback {

	void allow();

	void applicationError(String errorCode);

	void dontAllow();
}
