/*
 * Shows a carrier portal page in a toolbar bubble backed by a pooled WebView, optionally switching
 * Wi-Fi off first. When the active network is Wi-Fi and the start URL is not PORTAL_URL, show asks
 * in a dialog. If the user agrees, a background thread waits for Wi-Fi to drop and posts to the
 * handler, which loads the URL and finishes the show. WebViewPool reports creation and destruction
 * through onCreated and onDestroyed. Links to hosts outside the portal domains close the bubble
 * and open in a browser tab, and close turns Wi-Fi back on if it was switched off.
 */
package com.ralrara.browser.toolbar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;
import com.ralrara.mobile.util.DeviceInfoUtil;

public class VerizonExt extends WebMenuExtension implements WebViewPool.WebViewListener {

	private static final String TAG = VerizonExt.class.getName();
	/**
	 * Start page forced for the device models listed in init; when url equals it,
	 * checkAndShowWiFiDialog skips the prompt.
	 */
	private static final String PORTAL_URL = "http://converge.vzwwap.com/";
	/** How long to wait for Wi-Fi to go off before the portal is opened anyway. */
	private static final long WIFI_OFF_WAIT = 10000;
	/**
	 * Static, so every instance shares the value written by the most recent init; the handler and
	 * onCreated load it.
	 */
	private static String url;
	/**
	 * Set only when the user accepts switching Wi-Fi off; show clears it, and close reads it to
	 * switch Wi-Fi back on.
	 */
	private boolean wasWiFiOn;
	/**
	 * URL held by the pooled WebView when it was destroyed, reloaded by onCreated into the next
	 * one.
	 */
	private String lastUrl;

	/**
	 * Bound to the looper of the thread constructing this object. Message 0 carries the progress
	 * dialog and completes a show delayed by the prompt; message 1 closes the bubble after the
	 * user declines.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// The wait has ended (Wi-Fi off, or not switchable): open the portal.
				((ProgressDialog) msg.obj).dismiss();
				getWebView().loadUrl(url);
				// Calls the superclass show directly, bypassing this class's override so the Wi-Fi
				// check is not run again.
				VerizonExt.super.show(true);
			} else if (msg.what == 1) {
				close();
			}
		}
	};


	public VerizonExt(MainActivity context, ExtensionConfig config) {
		super(context, config);
		MLog.enable(TAG);
	}

	@Override
	void init() {
		button = (HLTouchText) LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_verizon_button, null);
		button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
		button.setDisabledImage(extensionConfig.getButtonImage());
		button.setSelectedImage(extensionConfig.getButtonImage(), 
				context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);
		view = LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_verizon_view, null);
		final String deviceModel = DeviceInfoUtil.getDeviceModelName();
		url = extensionConfig.getUrl();
	    // Model names are compared case-insensitively; any match replaces the configured URL with
	    // PORTAL_URL.
	    if(deviceModel.equalsIgnoreCase("Xoom") ||
                deviceModel.equalsIgnoreCase("DROID PRO") ||
                deviceModel.equalsIgnoreCase("ADR6400L") ||
                deviceModel.equalsIgnoreCase("SCH-I800")||
                deviceModel.equalsIgnoreCase("SCH-I510") ||
                deviceModel.equalsIgnoreCase("R800X") ||
                deviceModel.equalsIgnoreCase("VS910 4G")||
                deviceModel.equalsIgnoreCase("ADR6350")){
            url = PORTAL_URL;
        }
	}

	@Override
	public WebView getWebView() {
		// The pool is asked by extension name with this as listener, so creation and destruction
		// come back through onCreated and onDestroyed.
		webView = WebViewPool.getInstance().get(extensionConfig.getName(), context, this);
		return webView;
	}

	/**
	 * Puts the WebView in the bubble with 5 dip margins and keeps it hidden behind the progress
	 * bar until a page finishes loading.
	 */
	private void initializeWebView(WebView webView) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(dip(5), dip(5), dip(5), dip(5));
		ViewGroup vg = (ViewGroup) view;
		vg.addView(webView, params);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(extensionConfig.getUserAgentString());

		final View progressBar = view.findViewById(ResourceMappings.id.progressBar);

		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// For a page outside the portal hosts: stop it, go back so the bubble keeps the
				// previous portal page, close the bubble and open the URL in a tab.
				if (shouldOpenInTab(url)) {
					view.stopLoading();
					view.goBack();
					close();
					loadInNewTab(url);
				} else {
					view.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(shouldOpenInTab(url)){
					close();
					loadInNewTab(url);

					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url); 
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				try {
					view.requestFocus();
				} catch (Exception e) {}
				FlurryHelper.logEvent("PAGE_LOAD_WITHIN_" + extensionConfig.getName().toUpperCase() + "_BUBBLE");
			}
		});
		webView.setVisibility(View.GONE);
	}

	@Override
	protected void show(boolean triggeredByConfigChange) {
		wasWiFiOn = false;
		webView = getWebView();
		long t = System.currentTimeMillis();
		// With an interval of 600000 ms, a WebView last shown 700000 ms ago is reloaded, while one
		// shown 500000 ms ago is kept as is.
		if(t-lastAccessedTime >= Configurations.AUTO_REFRESH_INTERVAL){
			MLog.i(TAG, extensionConfig.getName() + " webview is " + (t-lastAccessedTime) + " ms old. Reloading it.");
			webView.reload();
		}
		// The time is stamped before the Wi-Fi check, so a show that the prompt cuts short still
		// counts as an access.
		lastAccessedTime = System.currentTimeMillis();

		if (checkAndShowWiFiDialog()) {
			// Refuse to show while the wifi dialog is shown.
			return;
		}
		super.show(triggeredByConfigChange);
	}

	/**
	 * Returns true only when the active network is Wi-Fi and url is not PORTAL_URL. With no active
	 * network, getActiveNetworkInfo gives null and no prompt is shown.
	 */
	private boolean checkAndShowWiFiDialog() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean showPopup = false;
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        	showPopup = true;
        }
        if (!url.equalsIgnoreCase(PORTAL_URL) && showPopup) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	builder.setTitle(ResourceMappings.string.vcast_dialog_title).setMessage(ResourceMappings.string.vcast_dialog_content).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					wasWiFiOn = true;
					WifiManager wfm = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE));
					// Since API 29 apps can't switch Wi-Fi: the call answers false and nothing
					// changes, so the portal opens without waiting.
					final boolean switching = wfm.setWifiEnabled(false);
					final ProgressDialog pDialog = new ProgressDialog(context);
					pDialog.setIndeterminate(true);
					pDialog.setMessage(context.getString(ResourceMappings.string.vcast_progress_message));
					pDialog.show();
					// Polls every 100 ms, about 100 checks within WIFI_OFF_WAIT, until a non-Wi-Fi
					// network is active. If setWifiEnabled returned false, the loop is skipped and
					// message 0 is sent at once.
					new Thread(){
						public void run() {
							ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
							boolean wifi = switching;
							long deadline = System.currentTimeMillis() + WIFI_OFF_WAIT;
							while(wifi && System.currentTimeMillis() < deadline){
								try {
									try {
										// Having no active network also keeps the loop waiting, so
										// it ends early only once another network type is active.
										if (connectivityManager.getActiveNetworkInfo() == null || connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ) {
											wifi = true;
										} else {
											wifi = false;
										}
									} catch (Exception e) {}
									Thread.sleep(100);
								} catch (Exception e) {}
							}
							handler.obtainMessage(0, pDialog).sendToTarget();
						}
					}.start();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining leaves wasWiFiOn false, so the close triggered by message 1 does
					// not touch Wi-Fi.
					handler.sendEmptyMessage(1);
				}
			}).create().show();
        	return true;
        }

        return false;
	}

	/**
	 * Logs the event, then opens the URL through runOnUiThread, which runs at once when already on
	 * the UI thread and posts otherwise.
	 */
	private void loadInNewTab(final String url) {
		FlurryHelper.logEvent("PAGE_LOAD_FROM_VCAST");
		context.runOnUiThread(new Runnable() {

			public void run() {
				context.loadInNewTab(url);
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(boolean isLandscape) {
		super.onConfigurationChanged(isLandscape);
		// Example: a 720 px wide, 1280 px high screen at density 2 gives width 360 and height
		// 1280*1.5/2 = 960, so portrait is 360 by 480 and landscape is 300 by 480.
		int bubbleWidth = (int) (screenWidth / density);
        int bubbleHeight = (int) (screenHeight * 1.5/ density);
        if(isLandscape){
        	setLayoutParams((int) (bubbleWidth/1.2), bubbleHeight / 2);
        } else {
        	setLayoutParams(bubbleWidth, bubbleHeight / 2);
        }
	}

	@Override
	public void close() {
		super.close();
		// Re-enables Wi-Fi only if the user agreed to turn it off during this show.
		if(wasWiFiOn){
			((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		}
	}
	
	@Override
	protected String getClickEventId() {
		return "VERIZON_BUTTON_PRESSED";
	}
	
	@Override
	protected boolean shouldOpenInTab(String url) {
        // One exact host and any host containing the portal suffix stay in the bubble. Everything
        // else opens in a tab, including an unparseable URL, whose empty host contains nothing.
        String urlHost = getHostName(url);
        if (urlHost.equalsIgnoreCase("mobile.vzw.com")){
            return false;
        }
		return !urlHost.contains(".vzwwap.com");
	}

	/**
	 * Sets up a WebView the pool has just made and loads lastUrl if a previous WebView was
	 * destroyed, else the start url. It then resets the access time, so the next show does not
	 * reload at once.
	 */
	public void onCreated(WebView webView) {
		this.webView = webView;
		initializeWebView(webView);
		if (lastUrl != null) {
			webView.loadUrl(lastUrl);
		} else {
			webView.loadUrl(url);
		}
		lastAccessedTime = System.currentTimeMillis();
	}

	/**
	 * Detaches the WebView from the bubble and saves its URL for onCreated; webView stays null
	 * until getWebView runs again.
	 */
	public void onDestroyed(WebView webView) {
		ViewGroup vg = (ViewGroup) view;
		vg.removeView(webView);
		lastUrl = webView.getUrl();
		this.webView = null;
	}
}
