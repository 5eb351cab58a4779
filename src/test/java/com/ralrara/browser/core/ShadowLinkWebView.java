package com.ralrara.browser.core;

import android.os.Message;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test support: ShadowPageWebView's web engine, plus what a real engine does for the page tools and
 * dialogs: a long press on what the hit test names (setHitTestResult) opens the view's context
 * menu, requestFocusNodeHref answers with the touched link, and HTTP auth credentials are kept in
 * the engine's database (shared by all WebViews, emptied after each test).
 */
@Implements(WebView.class)
public class ShadowLinkWebView extends ShadowPageWebView {

	private static final Map<String, String[]> authStore = new HashMap<String, String[]>();

	@RealObject
	private WebView view;

	@Implementation(methodName = "performLongClick")
	protected boolean longPress() {
		WebView.HitTestResult hit = getHitTestResult();
		if (hit == null || hit.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
			return false;
		}
		return view.showContextMenu();
	}

	@Implementation
	protected void requestFocusNodeHref(Message msg) {
		WebView.HitTestResult hit = getHitTestResult();
		if (msg == null) {
			return;
		}
		if (hit != null && (hit.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
				|| hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
			msg.getData().putString("url", hit.getExtra());
		}
		msg.sendToTarget();
	}

	@Implementation
	protected void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {
		authStore.put(host + "\n" + realm, new String[] { username, password });
	}

	@Implementation
	protected String[] getHttpAuthUsernamePassword(String host, String realm) {
		return authStore.get(host + "\n" + realm);
	}

	@Resetter
	public static void reset() {
		authStore.clear();
		ShadowWebView.reset();
	}
}
