package com.ralrara.browser.core;

import android.net.Uri;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * URL tests shared by URLUtils (which extends this class), CatalogService, the SERP bars and the
 * Ideas extensions.
 */
public class URLHelper {

	/** Text that looks like a web address (host with optional scheme, port, path and query). */
	public static final Pattern WEB_URL_PATTERN = Patterns.WEB_URL;

	/** Host of the browser's own search page, the one QuickSearch_G and SERP category 0 use. */
	static final String SEARCH_HOST = "search.vendor.example";

	/**
	 * True for a results page of Google search, either on a Google host or on the browser's search
	 * host: path /m, /m/search or /search with a "q" parameter.
	 */
	public static boolean isGoogleSearchURL(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		String path = uri.getPath();
		if (host == null || path == null || !uri.isHierarchical()) {
			return false;
		}
		host = host.toLowerCase();
		boolean searchHost = host.equals(SEARCH_HOST) || host.startsWith("google.") || host.contains(".google.");
		boolean searchPath = path.equals("/m") || path.equals("/m/search") || path.equals("/search");
		return searchHost && searchPath && uri.getQueryParameter("q") != null;
	}

	/** True for a page of the carrier's video site, whose host has a "vcast" label. */
	public static boolean isVcastURL(String url) {
		if (url == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase();
		return host.startsWith("vcast.") || host.contains(".vcast.");
	}

	/** Catalog and entities requests are made for http and https pages only. */
	public static boolean isValidUrlForCatalogReq(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		return scheme != null && host != null && host.length() > 0
				&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
	}

	/**
	 * The search URL without its "client" parameters, as the catalog server expects it. The other
	 * parameters keep their order and encoding.
	 */
	public static String getGoogleSearchURLForCatalog(String url) {
		Uri uri = Uri.parse(url);
		String query = uri.getEncodedQuery();
		if (query == null) {
			return url;
		}
		StringBuilder kept = new StringBuilder();
		for (String pair : query.split("&")) {
			if (pair.length() == 0 || pair.startsWith("client=")) {
				continue;
			}
			if (kept.length() > 0) {
				kept.append('&');
			}
			kept.append(pair);
		}
		return uri.buildUpon().encodedQuery(kept.toString()).build().toString();
	}

	public static String getSerpUrl(int pos, String searchKeyword) {
		// pos indexes both parallel arrays, and the keyword is appended as given. With safe search
		// off, "&safe_search=0" is added.
		String serpUrl = (Constants.SERP_CATEGORY_URLS[pos] + Constants.SERP_QUERY_PARAMS[pos] + searchKeyword);
		boolean isSafeSearchOn = Preferences.getInstance().isSafeSearchOn();
		if (!isSafeSearchOn) {
			serpUrl += "&safe_search=0";
		}
		return serpUrl;
	}
}
