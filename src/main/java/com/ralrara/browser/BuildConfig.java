package com.ralrara.browser;

/**
 * This class is for modifying build configurations such as DEBUG logging
 */
public final class BuildConfig {
	public final static boolean DEBUG = true;

}
