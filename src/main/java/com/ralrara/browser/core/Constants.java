package com.ralrara.browser.core;

import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Start page and search (SERP) addresses. UASTRINGS, OPERATOR, ZOOM_CLOSE and the other settings
 * are ConfigConsts' own fields, reached through this subclass. PreferencesActivity reads START_URL
 * and calls setStartUrl by reflection.
 */
public class Constants extends ConfigConsts {

	/** The vendor's start page; ends with "/", since the SERP pages lie under it. */
	public static String START_URL = "http://m.vendor.example/android/";

	/** Friend links page of the Fireplace panel: access token first, user id second. */
	public static String FACEBOOK_FRIEND_LINKS_URL;

	public static final Pattern WEB_URL_PATTERN = URLHelper.WEB_URL_PATTERN;

	/** The SERP bar's categories, in the order of its buttons. */
	public static final String[] SERP_CATEGORIES = { "Google", "Facebook", "Video", "Trends", "Twitter", "Amazon" };

	/** Categories whose result pages show an ad in the SERP bar. */
	public static final String[] SERP_CATEGORIES_WITH_AD = { "Video", "Trends" };

	/**
	 * Result page of each category; the query parameters and keyword are appended to it. Slots 1
	 * to 3 lie under START_URL and follow setStartUrl (CommsConfigManager fills them).
	 */
	public static final String[] SERP_CATEGORY_URLS = new String[SERP_CATEGORIES.length];

	/** The parameters put before the keyword; the Facebook slot carries the user's id and token. */
	public static final String[] SERP_QUERY_PARAMS = { "client=mobile-vendor&q=", "q=", "q=", "q=", "", "k=" };

	static {
		SERP_CATEGORY_URLS[0] = "http://" + URLHelper.SEARCH_HOST + "/m?";
		SERP_CATEGORY_URLS[4] = "http://mobile.twitter.com/search/";
		SERP_CATEGORY_URLS[5] = "http://www.amazon.com/gp/aw/s/?";
		setStartUrl(START_URL);
	}

	public static void setStartUrl(String url) {
		START_URL = url;
		FACEBOOK_FRIEND_LINKS_URL = url + "s/friendlinks?access_token=%s&uid=%s";
		CommsConfigManager.setStartUrl(url);
	}

	/**
	 * Called at start with the platform WebView's own user agent, which becomes the "Default"
	 * choice (UASTRINGS[DEFAULT_UA_INDEX], the preference's default).
	 */
	public static void addDefaultUA(String ua) {
		if (ua != null && ua.length() > 0) {
			UASTRINGS[DEFAULT_UA_INDEX] = ua;
		}
	}

	/** The Facebook result page is personal: it gets the logged-in user's id and token (or ""). */
	public static void setFacebookSerpParams(String id, String token) {
		SERP_QUERY_PARAMS[1] = "uid=" + Uri.encode(id == null ? "" : id)
				+ "&access_token=" + Uri.encode(token == null ? "" : token) + "&q=";
	}
}
