/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.Facebook (a sign-in service,
 * not served in this form by any registry). There is no real sign-in: authorize shows an
 * FbDialog holding a local page whose "sign in" and "cancel" links lead to the SDK's redirect
 * URIs; following the first gives the session a stand-in token. No address outside is called.
 */
package com.facebook.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class Facebook {

	/** Redirect a dialog page follows when it completes; its fragment holds the values. */
	public static final String REDIRECT_URI = "fbconnect://success";
	/** Redirect a dialog page follows when the user cancels. */
	public static final String CANCEL_URI = "fbconnect://cancel";

	/** Lifetime of a stand-in token in seconds. */
	static final long STAND_IN_EXPIRES_IN = 3600;

	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();

		public void onBackKeyPressed();
	}

	/**
	 * Shows the (stand-in) sign-in dialog. Completing it stores the token and expiry the redirect
	 * carries before the listener hears onComplete.
	 */
	public FbDialog authorize(Context context, String applicationId, String[] permissions,
			final DialogListener listener) {
		String token = "standin-" + applicationId + "-" + System.currentTimeMillis();
		String page = standInPage("Sign in to Facebook (stand-in)", "Sign in",
				REDIRECT_URI + "#access_token=" + token + "&expires_in=" + STAND_IN_EXPIRES_IN);
		FbDialog dialog = new FbDialog(context, page, new DialogListener() {
			public void onComplete(Bundle values) {
				setAccessToken(values.getString("access_token"));
				setAccessExpiresIn(values.getString("expires_in"));
				if (isSessionValid()) {
					listener.onComplete(values);
				} else {
					listener.onFacebookError(new FacebookError("Failed to receive access token."));
				}
			}

			public void onFacebookError(FacebookError e) {
				listener.onFacebookError(e);
			}

			public void onError(DialogError e) {
				listener.onError(e);
			}

			public void onCancel() {
				listener.onCancel();
			}

			public void onBackKeyPressed() {
				listener.onBackKeyPressed();
			}
		});
		dialog.show();
		return dialog;
	}

	/**
	 * Shows a (stand-in) dialog for the given action, e.g. "stream.publish"; completing it gives a
	 * stand-in post id. Without a valid session it reports a FacebookError and shows nothing.
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("An active access token must be used."));
			return;
		}
		String page = standInPage(action + " (stand-in)", "Post",
				REDIRECT_URI + "?post_id=standin_" + System.currentTimeMillis());
		new FbDialog(context, page, listener).show();
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** expiresIn is in seconds, as the redirect gives it; "0" means never. */
	public void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null) {
			long seconds = Long.parseLong(expiresIn);
			setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
		}
	}

	private static String standInPage(String title, String action, String doneUrl) {
		String html = "<html><body><h3>" + title + "</h3><p><a href=\"" + doneUrl + "\">" + action
				+ "</a></p><p><a href=\"" + CANCEL_URI + "\">Cancel</a></p></body></html>";
		return "data:text/html," + Uri.encode(html);
	}
}
