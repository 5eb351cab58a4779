package com.ralrara.browser.core;

/**
 * Lets a listener observe and adjust scroll positions.
 */
public interface ScrollListener {
	/*
	 * Returns the position to scroll to. For the normal case it should
	 * return the same position as the input; an implementation may return
	 * an adjusted position instead.
	 */
	public int onScrollEvent(int top);

	public void moveTop(int r);
}
