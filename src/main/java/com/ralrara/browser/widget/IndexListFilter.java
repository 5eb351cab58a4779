/*
 * Callback contract: filter receives an array of caller-supplied parameters.
 */
package com.ralrara.browser.widget;

public interface IndexListFilter {
	abstract void filter(Object[] params);
}
