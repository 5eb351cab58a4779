/*
 * Callback for related search terms, plus flags marking when term fetching and entity fetching are
 * done.
 */
package com.ralrara.browser.core;

import java.util.ArrayList;

public interface RelatedTermsNotifier {
	void notifyRelatedTermsResult( ArrayList<String> relatedTerms);
	void setHasSerachTermsFetchingDone( boolean result);
	void setHasEntitiesFetchingDone( boolean result);
}
