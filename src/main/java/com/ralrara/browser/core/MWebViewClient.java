/*
 * Acts as the WebView callback handler for the browser's Main activity. It keeps each page's user
 * agent in line with the URL being loaded, routes ralrara:, http/data and other schemes, and
 * passes key, title bar, zoom and thumbnail updates to Main. onPageStarted and onPageFinished
 * share the mDidStopLoad flag, which onPageStop sets, and the UPDATE_BOOKMARK_THUMBNAIL message
 * that one cancels and the other posts. shouldOverrideUrlLoading and onPageStarted both call
 * handleRalraraUrl, which either starts MediaPlayerActivity or loads a web URL. The redirect, SSL
 * and form-resubmission dialogs answer the WebView through the messages or handler they receive.
 */
package com.ralrara.browser.core;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.historybookmark.BrowserBookmarksAdapter;
import com.ralrara.browser.mediaplayer.MediaPlayerActivity;
import com.ralrara.browser.utils.AsyncTask;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;

import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class MWebViewClient extends WebViewClientImpl {
	private static final String TAG = MWebViewClient.class.getName();
	/**
	 * Main activity that owns the WebViews; every callback reaches the title bar, message handler,
	 * window and activity starts through it.
	 */
	private Main _main;

	public MWebViewClient(Main main) {

		_main = main;
		MLog.enable(TAG);
	}

	/**
	 * Prefix of mailto links; shouldOverrideUrlLoading cuts such a URL at its first '?' before
	 * handing it to another app.
	 */
	public static final String MAIL_SCHEME = "mailto:";

	// URL schemes handled by the client itself
	public static final String RALRARA_SCHEME = "ralrara:";
	/**
	 * Both ralrara sub-schemes begin with RALRARA_SCHEME, so a single startsWith check in the
	 * callers routes either one into handleRalraraUrl.
	 */
	public static final String RALRARA_VIDEO_SCHEME = "ralrara:video";
	public static final String RALRARA_WEB_SCHEME = "ralrara:www";

	/**
	 * Negative codes compared against errorCode in onReceivedError, where five of them are left
	 * out of the error log.
	 */
	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_HOST_LOOKUP = -2;
	public static final int ERROR_UNSUPPORTED_AUTH_SCHEME = -3;
	public static final int ERROR_AUTHENTICATION = -4;
	public static final int ERROR_PROXY_AUTHENTICATION = -5;
	public static final int ERROR_CONNECT = -6;
	public static final int ERROR_IO = -7;
	public static final int ERROR_TIMEOUT = -8;
	public static final int ERROR_REDIRECT_LOOP = -9;
	public static final int ERROR_UNSUPPORTED_SCHEME = -10;
	public static final int ERROR_FAILED_SSL_HANDSHAKE = -11;
	public static final int ERROR_BAD_URL = -12;
	public static final int ERROR_FILE = -13;
	public static final int ERROR_FILE_NOT_FOUND = -14;
	public static final int ERROR_TOO_MANY_REQUESTS = -15;

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

		// While the menu is down, only shortcut keys are taken over.
		if (_main.isMenuDown()) {
			// A key that is a menu shortcut returns true, so the WebView skips it and the host
			// handles it; any other key stays with the WebView.
			return _main.getWindow().isShortcutKey(event.getKeyCode(), event);
		}

		return false;
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		
       // Only keys from an MWebView are passed on, split by action: any action other than
       // ACTION_DOWN, such as ACTION_UP or ACTION_MULTIPLE, goes to Main.onKeyUp.
       if (view instanceof MWebView) {
       	MLog.i(TAG, "webview unhandled key");
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				_main.onKeyDown(event.getKeyCode(), event);
			} else {
				_main.onKeyUp(event.getKeyCode(), event);
			}
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {

		super.onLoadResource(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		MLog.i(TAG, "onPageStarted, u: ", url, ", cur UA pref: ", PreferencesSettings.getInstance().getUserAgent());
		System.gc();

		// A ralrara: URL that handleRalraraUrl handles ends the callback here, so none of the
		// title bar, cookie or user-agent steps below run for it; an unhandled one falls through
		// as a normal page.
		if (url.startsWith(RALRARA_SCHEME)) {
			if (handleRalraraUrl(_main, view, url))
				return;
		}
		super.onPageStarted(view, url, favicon);
		// Resets the cookie sync timer for the new load.
		CookieSyncManager.getInstance().resetSync();
		// Drops any UPDATE_BOOKMARK_THUMBNAIL message still pending from the previous
		// onPageFinished, so it does not fire during the new load.
		_main.getMessageHandler().removeMessages(Main.UPDATE_BOOKMARK_THUMBNAIL);

		// Only the view on screen updates the shared title bar; background views still run every
		// step below.
		if (_main.isCurrent(view)) {

			_main.getTitleBar().show();
			_main.getTitleBar().onStartedLoading(url);
		}

		// Cleared here and set by onPageStop; while set, onPageFinished posts no
		// UPDATE_BOOKMARK_THUMBNAIL message for this load.
		mDidStopLoad = false;

		WebSettings webSettings = view.getSettings();

		// YouTube desktop and Vcast pages are forced to the stock Android user agent, and a
		// desktop YouTube URL is rewritten to its mobile form before reloading. The early return
		// drops this start; the reload calls onPageStarted again, the user-agent check is then
		// false, and the page passes through once without another reload.
		if (URLUtils.isYoutubeDesktopURL(url) || URLHelper.isVcastURL(url)) {
			if (webSettings.getUserAgentString().equals(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX]) == false) {

				MLog.i(TAG, "onPageStarted: changing UA, url: ", url);

				// load the mobile youtube instead
				webSettings.setUserAgentString(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX]);
				if (URLUtils.isYoutubeDesktopURL(url)) {
					url = URLUtils.getYoutubeMobileURL(url);
				}

				MLog.i(TAG, "onPageStarted: UA before loading: ", view.getSettings().getUserAgentString(), ", u: ", url);
				view.loadUrl(url);
				return;
			}

		}
		// Appends ConfigConsts.OPERATOR once: the endsWith check stops repeated visits from
		// stacking the suffix, so UA 'X' becomes 'X' plus OPERATOR and stays that way.
		if (URLUtils.isRalraraURL(url)) {
			MLog.i(TAG, "Visiting ralrara url");
			String s = view.getSettings().getUserAgentString();
			if (!s.endsWith(ConfigConsts.OPERATOR)) {
				view.getSettings().setUserAgentString(s + ConfigConsts.OPERATOR);
				MLog.i(TAG, "Changing ua to " + view.getSettings().getUserAgentString());
			}
		}

		// check if we need to set UA again (UA preference can be changed after
		// WebView creation)
		if (!URLUtils.isYoutubeMobileURL(url) && !URLUtils.isRalraraURL(url) && !URLHelper.isVcastURL(url) && !webSettings.getUserAgentString().equalsIgnoreCase(PreferencesSettings.getInstance().getUserAgent())) {

			// The three excluded kinds of URL keep the user agent forced above, so this reset
			// cannot undo it. For any other page, a UA that differs from the preference, ignoring
			// case, is replaced and the page reloaded; the next onPageStarted then finds them
			// equal.
			MLog.i(TAG, "onPageStarted: UA mismatch/changing, current ", webSettings.getUserAgentString());
			webSettings.setUserAgentString(PreferencesSettings.getInstance().getUserAgent());
			MLog.i(TAG, "onPageStarted: UA before loading: ", view.getSettings().getUserAgentString(), ", u: ", url);
			view.loadUrl(url);
			return;
		}

	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		MLog.i(TAG, "Page " + url + " finished loading.");

		_main.updateZoomController();
		// A load ended by onPageStop gets no thumbnail. Otherwise the view itself rides in the
		// message as obj, and Main's handler acts on it 500 ms later unless onPageStarted removes
		// the message first.
		if (!mDidStopLoad) {
			String vurl = view.getUrl();
			if (vurl != null) {
				// only update the screenshot once the view has a URL
				Message msg = Message.obtain(_main.getMessageHandler(), Main.UPDATE_BOOKMARK_THUMBNAIL, view);
				_main.getMessageHandler().sendMessageDelayed(msg, 500);
			}
		}

		// Runs for every finished page, whether or not it is the view on screen.
		_main.setLoading(false);

		if (_main.isCurrent(view)) {
			_main.getTitleBar().onFinishedLoading(view, url);
		}

		FlurryHelper.logEvent("PAGE_LOADED");
	}

	/**
	 * Entry point for page script; hides the zoom controls through Main.
	 */
	public void js_disable_zoom() {
		MLog.i(TAG, "disable zoom called from js");
		_main.hideZoom();
	}

	/**
	 * Writes a message from page script to the log with a 'JS> ' prefix.
	 */
	public void js_log(String l) {
		MLog.i(TAG, "JS> ", l);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// True tells the WebView the host took the URL; each branch below sets false where the
		// WebView itself should load it.
		boolean ret = true;

		MLog.i(TAG, "overide url: " + url);

		WebSettings webSettings = view.getSettings();

		// Same forcing as in onPageStarted, but here the WebView's own navigation is replaced by
		// loadUrl and true is returned.
		if (URLUtils.isYoutubeDesktopURL(url) || URLHelper.isVcastURL(url)) {
			// check if we need to set UA to mobile again
			if (webSettings.getUserAgentString().equals(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX]) == false) {

				MLog.i(TAG, "shouldOverrideUrlLoading: changing UA for url: ", url);
				webSettings.setUserAgentString(ConfigConsts.UASTRINGS[ConfigConsts.ANDROID_UA_INDEX]);
				if (URLUtils.isYoutubeDesktopURL(url)) {
					url = URLUtils.getYoutubeMobileURL(url);
				}
				view.loadUrl(url);

				return ret;
			}
		}

		if (url.startsWith(RALRARA_SCHEME)) {
			// When the ralrara: URL is not handled, false lets the WebView load it as is.
			ret = handleRalraraUrl(_main, view, url);
		} else if (url.startsWith("http") || url.startsWith("data")) {
			((MWebView) view).onShouldOverride(url);
			// Any URL starting with 'http' or 'data', which also covers https, is reported to
			// MWebView and then loaded by the WebView itself.
			ret = false;
		} else {
			if (url.startsWith("rtsp")) {
				FlurryHelper.logEvent("WATCHED_RTSP_VIDEO");
			}

			// in case of mailto the mail content might contain ?, so strip
			// everything from there on before invoking the mail activity.
			if (url.startsWith(MAIL_SCHEME)) {
				int ix = url.indexOf('?');
				if (ix > -1) {
					url = url.substring(0, ix);
				}
			}
			Uri uri = Uri.parse(url);

			// Any other scheme, rtsp included, goes to an outside app as a browsable VIEW intent;
			// if no app takes it, the WebView is left to load it.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			try {
				_main.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				// No application handles this intent, let the WebView load it
				((MWebView) view).onShouldOverride(url);
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Returns true only when a video player was started or a web URL was loaded. An unknown
	 * ralrara: URL, a missing url= parameter or a non-http(s) web URL return false.
	 */
	public static boolean handleRalraraUrl(Main _main, WebView v, String url) {

		boolean handled = false;

		if (url.startsWith(RALRARA_VIDEO_SCHEME)) {
			MLog.i(TAG, "Loading ralrara video");

			final String veffect = RALRARA_VIDEO_SCHEME + "?";
			String keyVals = url.replace(veffect, "");
			StringTokenizer st = new StringTokenizer(keyVals, "&");

			String vurl = null;
			String turl = null;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.startsWith("url=")) {
					vurl = Uri.decode(token.replace("url=", ""));
				} else if (token.startsWith("thumbnail=")) {
					turl = Uri.decode(token.replace("thumbnail=", ""));
				}

			}

			MLog.i(TAG, "Video url = ", vurl);
			MLog.i(TAG, "Thumbnail url = ", turl);

			if (vurl != null) {
				handled = true;

				// The JSON extra always holds Component set to AugLayer; put with a non-null key
				// and a String value cannot throw, so the empty catch only meets the checked
				// exception.
				JSONObject jobj = new JSONObject();
				try {
					jobj.put("Component", "AugLayer");
				} catch (JSONException ex) {
				}

				Intent sfIntent = new Intent(_main, MediaPlayerActivity.class);
				sfIntent.putExtra("url", vurl);
				sfIntent.putExtra("json", jobj.toString());
				sfIntent.putExtra("thumbnail_url", turl);

				_main.startActivity(sfIntent);

				// Stops the WebView so the ralrara: URL itself does not go on loading while the
				// player starts.
				v.stopLoading();
			}

		} else if (url.startsWith(RALRARA_WEB_SCHEME)) {

			MLog.i(TAG, "Loading ralrara web");

			final String deco = RALRARA_WEB_SCHEME + "?";
			String keyVals = url.replace(deco, "");
			StringTokenizer st = new StringTokenizer(keyVals, "&");

			String wurl = null;
			String ua = null;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (token.startsWith("url=")) {
					wurl = Uri.decode(token.replace("url=", ""));
				} else if (token.startsWith("user_agent=")) {
					ua = Uri.decode(token.replace("user_agent=", ""));
				}

			}

			MLog.i(TAG, "Web url = ", wurl);
			MLog.i(TAG, "User agent = ", ua);

			// Only an http or https target is loaded, so a decoded javascript: or file: URL leaves
			// handled false.
			if (wurl != null && isWebUrl(wurl)) {
				handled = true;
				v.stopLoading();
				v.loadUrl(wurl);
			}

		}

		return handled;

	}

	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url.trim()).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public void onTooManyRedirects(WebView view, final Message cancelMsg, final Message continueMsg) {

		// Continue, cancel and backing out each dismiss the dialog and then send one of the
		// WebView's two messages, which resumes or abandons the redirect chain.
		final BrowserDialog freidialog = new BrowserDialog(_main, BrowserDialog.TOP);

		LayoutInflater flate = _main.getLayoutInflater();
		View redloop = flate.inflate(R.layout.redirect_dialog, null);
		Button cancel = (Button) redloop.findViewById(R.id.redirect_cancel);
		Button cont = (Button) redloop.findViewById(R.id.redirect_continue);

		freidialog.setContentView(redloop);

		cont.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				freidialog.dismiss();
				continueMsg.sendToTarget();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				freidialog.dismiss();
				cancelMsg.sendToTarget();
			}
		});

		freidialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

				freidialog.dismiss();
				cancelMsg.sendToTarget();
			}
		});
		freidialog.show();

	}

	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

		final BrowserDialog freidialog = new BrowserDialog(_main, BrowserDialog.TOP);

		LayoutInflater flate = _main.getLayoutInflater();
		View carterror = flate.inflate(R.layout.cert_dialog, null);
		TextView errormsg = (TextView) carterror.findViewById(R.id.cert_msg);

		freidialog.setContentView(carterror);

		// Picks the text by primary error only; any other code gets a fixed English string instead
		// of a resource.
		switch (error.getPrimaryError()) {
			case SslError.SSL_EXPIRED:
				errormsg.setText(_main.getResources().getString(R.string.cert_expired));
				break;
			case SslError.SSL_IDMISMATCH:
				errormsg.setText(_main.getResources().getString(R.string.cert_mismatch));
				break;
			case SslError.SSL_NOTYETVALID:
				errormsg.setText(_main.getResources().getString(R.string.cert_notyetvalid));
				break;
			case SslError.SSL_UNTRUSTED:
				errormsg.setText(_main.getResources().getString(R.string.cert_untrusted));
				break;
			default:
				errormsg.setText("Unknown Certificate Error");
		}
		Button cancel = (Button) carterror.findViewById(R.id.cert_cancel);
		Button cont = (Button) carterror.findViewById(R.id.cert_proceed);

		// proceed loads the page despite the certificate error; cancel, by button or by backing
		// out of the dialog, stops it.
		cont.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				freidialog.dismiss();
				handler.proceed();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				freidialog.dismiss();
				handler.cancel();
			}
		});

		freidialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

				freidialog.dismiss();
				handler.cancel();
			}
		});
		freidialog.show();

	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

		// Stamped before the about: check, so about: pages still update it.
		Main.END_TIMESTAMP = System.currentTimeMillis();

		// Case-insensitive match on the first six characters, so 'ABOUT:blank' is also kept out of
		// history.
		if (url.regionMatches(true, 0, "about:", 0, 6))
			return;

		// drop the client=ms- parameter from Google URLs before storing them
		int index = url.indexOf("client=ms-");
		// Needs index > 0 and '.google.' in the URL. Example: '...search?q=a&client=ms-x&hl=en'
		// keeps the text before 'client' and after the next '&', giving '...search?q=a&hl=en'.
		// With no later '&', '...search?q=a&client=ms-x' is cut one character before 'client',
		// dropping the '&' and giving '...search?q=a'.
		if (index > 0 && url.contains(".google.")) {
			int end = url.indexOf('&', index);
			if (end > 0) {
				url = url.substring(0, index).concat(url.substring(end+1));
			} else {
				url = url.substring(0, index-1);
			}
		}

		final String pageUrl = url;

		// The history write runs off the UI thread; a failure is only logged and does not affect
		// the page.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				try {
					BrowserBookmarksAdapter.updateVisitedHistory(_main.getContentResolver(), pageUrl);
				} catch (Exception ex) {
					MLog.e(TAG, ex);
				}
				return null;
			};
		}.execute((Void[]) null);

		// Uses the stripped URL, the same one written to history. Hosts without the WebView's
		// icon database (Robolectric) throw here.
		try {
			WebIconDatabase.getInstance().retainIconForPageUrl(url);
		} catch (RuntimeException ex) {
			MLog.e(TAG, ex);
		}

	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, final String host, final String realm) {
		String username = null;
		String password = null;

		// Saved credentials are used only when the handler allows it and the WebView returns
		// exactly a username and password pair; otherwise the request goes to a new AuthHandler.
		boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

		if (reuseHttpAuthUsernamePassword) {
			String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
			if (credentials != null && credentials.length == 2) {
				username = credentials[0];
				password = credentials[1];
			}
		}

		if (username != null && password != null) {
			handler.proceed(username, password);
		} else {
			new AuthHandler(_main, handler, host, realm);
		}
	}

	/**
	 * Pending answers for an open form-resubmission dialog. A non-null mDontResend marks that
	 * dialog as open, and each choice clears both fields.
	 */
	private Message mDontResend;
	private Message mResend;

	/**
	 * Set by onPageStop and cleared by onPageStarted; onPageFinished reads it to skip the
	 * thumbnail.
	 */
	private boolean mDidStopLoad;

	public void onPageStop() {
		mDidStopLoad = true;
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {

		super.onScaleChanged(view, oldScale, newScale);
		MLog.i(TAG, "Trying to adjust sclae from " + oldScale + " to " + newScale);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

		// These five codes return without a log line; every other code is logged with the failing
		// URL and description.
		switch (errorCode) {
			case ERROR_HOST_LOOKUP:
			case ERROR_CONNECT:
			case ERROR_BAD_URL:
			case ERROR_UNSUPPORTED_SCHEME:
			case ERROR_FILE:
				break;
			default:
				MLog.e(TAG, "onReceivedError " + errorCode + " " + failingUrl + " " + description);
		}

	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		// A second request while the dialog is open is answered at once with dontResend, so the
		// WebView is not left waiting and the first dialog keeps its own messages.
		if (mDontResend != null) {
			MLog.i(TAG, "onFormResubmission should not be called again " + "while dialog is still up");
			dontResend.sendToTarget();
			return;
		}
		mDontResend = dontResend;
		mResend = resend;

		// OK sends mResend; Cancel or backing out sends mDontResend. The null checks let only one
		// answer go out even if several handlers run, and clearing both fields lets the next
		// request open a new dialog.
		new AlertDialog.Builder(_main).setTitle(R.string.browserFrameFormResubmitLabel).setMessage(R.string.browserFrameFormResubmitMessage).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mResend != null) {
					mResend.sendToTarget();
					mResend = null;
					mDontResend = null;
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mDontResend != null) {
					mDontResend.sendToTarget();
					mResend = null;
					mDontResend = null;
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mDontResend != null) {
					mDontResend.sendToTarget();
					mResend = null;
					mDontResend = null;
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				if (mDontResend != null) {
					mDontResend.sendToTarget();
					mResend = null;
					mDontResend = null;
				}
			}

		}).show();

	}
	
	AsyncTask<WebView,Void,Void> task;
}
