/*
 * Stand-in for the Facebook SDK sample's com.facebook.android.SessionEvents: passes login and
 * logout events to the registered listeners.
 */
package com.facebook.android;

import java.util.LinkedList;

public class SessionEvents {

	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}

	public interface LogoutListener {
		public void onLogoutBegin();

		public void onLogoutFinish();
	}

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void removeLogoutListener(LogoutListener listener) {
		mLogoutListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener l : new LinkedList<LogoutListener>(mLogoutListeners)) {
			l.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener l : new LinkedList<LogoutListener>(mLogoutListeners)) {
			l.onLogoutFinish();
		}
	}
}
