/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.AsyncFacebookRunner (as this
 * app's copy names its listener methods). No request leaves the device: each is answered on its
 * own thread, as the real runner did, from the session's state: "me" gives a stand-in user,
 * "me/notifications" its notifications, "auth.revokeAuthorization" gives "true", logout drops
 * the token; without a valid session the answer is the service's OAuth error.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	static final String STAND_IN_USER = "{\"id\":\"100000000000001\",\"name\":\"Stand-in User\"}";
	/** The stand-in user's notifications: two, one of them not yet seen. */
	static final String STAND_IN_NOTIFICATIONS = "{\"data\":[{\"id\":\"notif_2\",\"title\":\"Stand-in Friend shared a link.\",\"unread\":1},"
			+ "{\"id\":\"notif_1\",\"title\":\"Stand-in Friend likes your status.\",\"unread\":0}],\"summary\":{\"unseen_count\":1}}";
	private static final String NO_SESSION = "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used to query information about the current user.\"}}";

	private Facebook fb;

	public interface RequestListener {
		public void onRequestComplete(String response);

		public void onIOException(IOException e);

		public void onFileNotFoundException(FileNotFoundException e);

		public void onMalformedURLException(MalformedURLException e);

		public void onFacebookRequestError(FacebookError e);
	}

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	/**
	 * Graph request: "me" answers the stand-in user, "me/notifications" its notifications; other
	 * paths are not served.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		answer(listener, new Answer() {
			public String get() throws FileNotFoundException {
				if (!fb.isSessionValid()) {
					return NO_SESSION;
				}
				if ("me".equals(graphPath)) {
					return STAND_IN_USER;
				}
				if ("me/notifications".equals(graphPath)) {
					return STAND_IN_NOTIFICATIONS;
				}
				throw new FileNotFoundException(graphPath);
			}
		});
	}

	/** Old REST request named by the "method" parameter. */
	public void request(final Bundle parameters, final RequestListener listener) {
		answer(listener, new Answer() {
			public String get() throws FileNotFoundException {
				String method = parameters.getString("method");
				if (!fb.isSessionValid()) {
					return "{\"error_code\":\"190\",\"error_msg\":\"Invalid OAuth 2.0 Access Token\"}";
				}
				if ("auth.revokeAuthorization".equals(method)) {
					return "true";
				}
				throw new FileNotFoundException(method);
			}
		});
	}

	/** Drops the session's token; answers "true". */
	public void logout(Context context, final RequestListener listener) {
		answer(listener, new Answer() {
			public String get() {
				fb.setAccessToken(null);
				fb.setAccessExpires(0);
				return "true";
			}
		});
	}

	private interface Answer {
		String get() throws FileNotFoundException;
	}

	private static void answer(final RequestListener listener, final Answer answer) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onRequestComplete(answer.get());
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e);
				}
			}
		}.start();
	}
}
