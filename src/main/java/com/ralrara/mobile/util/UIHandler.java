package com.ralrara.mobile.util;

/**
 * UI calls, UI handler call can be implemented through this interface
 */
public interface UIHandler {
    /**
     * Receives the message text to show to the user. How it is displayed, and on which thread, is
     * left to the implementation.
     */
    void showErrorDialog(String error);
}
