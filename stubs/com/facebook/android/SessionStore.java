/*
 * Stand-in for the Facebook SDK sample's com.facebook.android.SessionStore: keeps the session's
 * token, expiry and user id (and the notification timestamp) in SharedPreferences.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences.Editor;

public class SessionStore {

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String ID = "id";
	private static final String TIMESTAMP = "timestamp";
	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return editor.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		android.content.SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}

	public static String getAccessToken(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(TOKEN, null);
	}

	public static String getId(Context context) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(ID, null);
	}

	public static boolean saveId(Context context, String id) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putString(ID, id).commit();
	}

	/** Seconds since the epoch. */
	public static boolean saveTimestamp(Context context, long timestamp) {
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit().putLong(TIMESTAMP, timestamp).commit();
	}
}
