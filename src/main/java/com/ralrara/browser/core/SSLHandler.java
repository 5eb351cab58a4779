/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralrara.browser.core;

public class SSLHandler {
	
}
