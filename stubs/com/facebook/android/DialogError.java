/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.DialogError: a page of a
 * dialog failed to load.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
