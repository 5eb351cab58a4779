package com.ralrara.browser.core;

import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.ralrara.browser.utils.MLog;

/**
 * Turns raw key downs and ups into the stages of one press: DOWN on the first down, LONG_REPEAT on
 * each repeat once the key has been held for the long-press timeout, UP on release. A key is
 * followed past DOWN only while its handler answers INTERESTED; a LONG_REPEAT answered DONE
 * consumes the rest of the press, so no UP is reported for it.
 */
public class KeyHandler {
	private static final String TAG = KeyHandler.class.getName();

	public interface OnKeyHandler {
		State onKeyHandle(int code, KeyEvent evt, Stage stage, int repeatCount);
	}

	public enum Stage { DOWN, UP, LONG_REPEAT }

	public enum State { DONE, INTERESTED, NOT_INTERESTED }

	private final OnKeyHandler handler;
	/** The key whose press is being followed, or -1. */
	private int trackedCode = -1;
	/** Set when a LONG_REPEAT of the tracked press was answered DONE. */
	private boolean longPressDone;

	public KeyHandler(OnKeyHandler handler) {
		this.handler = handler;
	}

	public boolean doKeyDown(int code, KeyEvent evt) {
		if (evt.getRepeatCount() == 0) {
			trackedCode = -1;
			longPressDone = false;
			State state = handler.onKeyHandle(code, evt, Stage.DOWN, 0);
			if (state == State.INTERESTED) {
				trackedCode = code;
			}
			return state != State.NOT_INTERESTED;
		}
		if (code != trackedCode) {
			return false;
		}
		if (!longPressDone && evt.getEventTime() - evt.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
			State state = handler.onKeyHandle(code, evt, Stage.LONG_REPEAT, evt.getRepeatCount());
			if (state == State.DONE) {
				MLog.i(TAG, "long press consumed key ", code);
				longPressDone = true;
			}
		}
		return true;
	}

	public boolean doKeyUp(int code, KeyEvent evt) {
		if (code != trackedCode) {
			return false;
		}
		trackedCode = -1;
		if (longPressDone) {
			longPressDone = false;
			return true;
		}
		return handler.onKeyHandle(code, evt, Stage.UP, 0) != State.NOT_INTERESTED;
	}
}
