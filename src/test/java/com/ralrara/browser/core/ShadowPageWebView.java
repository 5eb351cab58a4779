package com.ralrara.browser.core;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test support: plays the web engine that Robolectric's WebView lacks. A load (loadUrl, back,
 * forward, reload) runs, on the main looper, the client callbacks a real engine makes: page
 * started, the page committed to the back/forward history, progress, title, history update and
 * page finished. A client that loads another url from onPageStarted replaces the load, as in a
 * real WebView. Pages are fetched only from this machine (127.0.0.1 / localhost) to read their
 * title; any other address is never contacted and its title is its url.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final int MAX_PAGE = 256 * 1024;

	@RealObject
	private WebView view;

	private final Map<String, String> titles = new HashMap<String, String>();
	private int load;

	@Override
	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		start(url, true);
	}

	@Override
	@Implementation
	protected void goBack() {
		boolean could = canGoBack();
		super.goBack();
		if (could) {
			start(getUrl(), false);
		}
	}

	@Override
	@Implementation
	protected void goForward() {
		boolean could = canGoForward();
		super.goForward();
		if (could) {
			start(getUrl(), false);
		}
	}

	@Override
	@Implementation
	protected void reload() {
		super.reload();
		if (getUrl() != null) {
			start(getUrl(), false);
		}
	}

	@Implementation
	protected void stopLoading() {
		load++;
	}

	@Override
	@Implementation
	protected String getTitle() {
		String url = getUrl();
		String title = url == null ? null : titles.get(url);
		return title != null ? title : url;
	}

	private void start(final String url, final boolean commit) {
		final int mine = ++load;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				step(mine, url, commit);
			}
		});
	}

	private void step(int mine, String url, boolean commit) {
		WebViewClient client = getWebViewClient();
		WebChromeClient chrome = getWebChromeClient();
		if (mine != load) {
			return;
		}
		if (client != null) {
			client.onPageStarted(view, url, null);
		}
		// The client replaced or stopped this load.
		if (mine != load) {
			return;
		}
		if (commit) {
			pushEntryToHistory(url);
		}
		if (chrome != null) {
			chrome.onProgressChanged(view, 30);
		}
		String title = fetchTitle(url);
		if (title != null) {
			titles.put(url, title);
		}
		if (client != null) {
			client.doUpdateVisitedHistory(view, url, !commit);
		}
		if (chrome != null && title != null) {
			chrome.onReceivedTitle(view, title);
		}
		if (chrome != null) {
			chrome.onProgressChanged(view, 100);
		}
		if (mine == load && client != null) {
			client.onPageFinished(view, url);
		}
	}

	/**
	 * The page's title, read from this machine only; null for any other address or no title.
	 */
	static String fetchTitle(String url) {
		try {
			URL u = new URL(url);
			String host = u.getHost();
			if (!"http".equals(u.getProtocol())
					|| !("127.0.0.1".equals(host) || "localhost".equals(host))) {
				return null;
			}
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			try {
				if (c.getResponseCode() != 200) {
					return null;
				}
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				InputStream in = c.getInputStream();
				byte[] buf = new byte[8192];
				int n;
				while (page.size() < MAX_PAGE && (n = in.read(buf)) > 0) {
					page.write(buf, 0, n);
				}
				in.close();
				Matcher m = TITLE.matcher(page.toString("UTF-8"));
				return m.find() ? m.group(1).trim() : null;
			} finally {
				c.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
