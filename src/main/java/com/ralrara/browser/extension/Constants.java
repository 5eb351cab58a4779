/*
 * Holds one shared constant, a buffer size of 4096.
 */
package com.ralrara.browser.extension;

public class Constants {
	public static final int BUFFER_SIZE = 4096;
}
