/*
 * Keeps one shared, lazily created instance that holds a list of web windows, the selected index
 * and a click/remove listener. The show, hide and updateAdapter methods do nothing, and isShowing
 * always returns false, so the object only stores state for its callers. destroy clears and drops
 * the list and resets the static instance, so the next getInstance call builds a fresh selector
 * with an empty list and index 0.
 */
package com.ralrara.browser.core;

import java.util.ArrayList;

/**
 * processing for Window Selector The window selector allows the user to select
 * which WebView to make active. The currently active WebView is shown
 * maximized.
 */
public class WindowSelector {
    static final String TAG = WindowSelector.class.getName();
    /**
     * Both sentinels are negative, so they can never equal a list index, which starts at 0.
     */
    public static final int NEW_TAB = -1; // fake value to mean "new tab"
    public static final int CANCEL = -99; // fake value to mean
                                          // "do not switch anything"

    private static WindowSelector _windowSelector;

    /**
     * The instance is created on the first call and returned by every later call until destroy
     * clears the static field.
     */
    public static WindowSelector getInstance() {
        if (_windowSelector == null) {
            _windowSelector = new WindowSelector();
        }
        return _windowSelector;
    }

    private WindowSelector() {
    }

    public void show() {
    }

    public void hide() {
    }

    public boolean isShowing() {
        return false;
    }

    public interface Listener {
        void onClick(int id);

        void remove(int id);
    }

    public void add(WindowList.WebWindow ww) {
        mWWList.add(ww);
    }

    /**
     * ArrayList.remove(int) shifts every later window down by one, and selectedWindow is not
     * adjusted here; for example, with index 2 selected, removing index 0 leaves index 2 pointing
     * at the window that used to be at index 3.
     */
    public void remove(int index) {
        mWWList.remove(index);
    }

    public ArrayList<WindowList.WebWindow> getList() {
        return mWWList;
    }

    public void updateAdapter() {

    }

    public void setCurrentIndex(int currentIndex) {
        selectedWindow = currentIndex;
    }

    public int getCurrentIndex() {
        return selectedWindow;
    }

    /**
     * Defaults to 0 until setCurrentIndex is called.
     */
    private int selectedWindow;
    private ArrayList<WindowList.WebWindow> mWWList = new ArrayList<WindowList.WebWindow>();

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    private Listener mListener;

    public void clear() {
        if (mWWList != null)
            mWWList.clear();
    }

    /**
     * Clearing the list before nulling it also empties it for anyone still holding the list
     * returned by getList.
     */
    public void destroy() {
        if (mWWList != null) {
            mWWList.clear();
            mWWList = null;
        }
        if (WindowSelector._windowSelector != null) {
            WindowSelector._windowSelector = null;
        }
    }
}
