package com.ralrara.browser.toolbar;

/**
 * Told by an ExtensionConfig when its button icon has changed (a downloaded icon was saved), so the
 * extension's button shows the new icon.
 */
public interface ExtensionDrawableChangeListener {
	void onDrawableChanged();
}
