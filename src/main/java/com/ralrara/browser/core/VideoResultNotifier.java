package com.ralrara.browser.core;

import com.ralrara.browser.utils.DO;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks for video lookups. Implementers receive the lists and maps exactly as the caller
 * passes them, together with the response code and flags.
 */
public interface VideoResultNotifier {
	
	/**
	 * Sends a notification for related video result.
	 *
	 * @param videoId Id of youtube video
	 */
	public void notifyRelatedVideoResult(String videoId);
	
	/**
	 * Sends a notification for video result.
	 *
	 * @param videoItemList {@link ArrayList} of {@link DO} notified back to the listener
	 */
	void notifyVideoResult(ArrayList<DO> videoItemList, int responseCode, boolean isCollectionOfVideos, HashMap<String, String> accountTypeMap);
	

	public void notifyTrialStatus(boolean isTrialDownloadOn, HashMap<String, String> errMap);

    public void notifyWebViewAttached();
	/**
	 * Sends notification for any site specific message
	 *
	 * @param message - user readable error message.
	 * @param linkMap - dictionary of links available in the message
	 */
	public void notifySiteMessage(String message, ArrayList<String> categories, ArrayList<String> ids, HashMap<String, String> linkMap, boolean showTab);

    void setCatalogLoading(boolean inLoading);
}
