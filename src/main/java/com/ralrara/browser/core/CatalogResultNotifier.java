/*
 * Callback contract through which catalog lookups report to their receiver: related search terms,
 * a generated video page with its display options, a related-video field, and loading and
 * completion flags.
 */
package com.ralrara.browser.core;

import android.view.View;

import java.util.ArrayList;

public interface CatalogResultNotifier
{
	public void notifyRelatedTermsResult(ArrayList<String> terms);

	public void notifyVideoResult(final View genericPage, final int codeColor, boolean showCodeSnipet, final boolean showAnimation);

	public void notifyRelatedVideoResult(final String catalogField);

	public void setCatalogLoading(final boolean isLoading);

	public void setHasEntitiesFetchingDone(final boolean isDone);

	public void setHasSerachTermsFetchingDone(final boolean isDone);
}
