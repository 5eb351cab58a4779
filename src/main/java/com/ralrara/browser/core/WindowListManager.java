/*
 * Keeps a WindowList of browser windows in step with what Main shows in its flipper, and feeds the
 * window selector. Requests from page clients (open a window, close a window, show one from the
 * background) are posted to Main's message handler with the codes NEW_WIN_CLIENT, CLOSE_WIN_CLIENT
 * and SHOW_WIN_BACK, and the do* methods carry them out. attachWindow is the central path: it
 * dismisses the view Main currently shows, adds the new window's view to the flipper and registers
 * it with Main, then sets up the title bar, touch handling, zoom, timers and user agent. Creation
 * paths check for a count of 8 windows and then reuse the current window or do nothing. The most
 * recently constructed manager is kept as a static instance.
 */
package com.ralrara.browser.core;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralrara.browser.utils.MLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WindowListManager {

    /**
     * Enabled for MLog in the constructor and used as the tag of this class's log lines.
     */
    static final String TAG = "WLM";

    /**
     * Manages a list of web browser windows. Takes care of creating and destroying
     * windows (WebView), loading them, attaching them to/from the view, interfacing
     * with the WindowSelector for keeping bitmaps and titles, initializing the
     * WebView with all the correct settings, etc.
     */

    private static final long WINDOW_ANIMATION_TIME = 500;
    /**
     * Fetched lazily in selectWindows and set back to null by removeWindowSelector, so code that
     * uses it must allow for null.
     */
    private WindowSelector _windowSelector;
    /**
     * Created together with the selector in selectWindows and dropped in removeWindowSelector, so
     * the next selector session gets a new listener.
     */
    private WindowListener _windowListener;
    private Main _main;
    private WindowList _windows;
    /**
     * The view last attached; attachWindow first refreshes it from Main so that it can find the
     * window being replaced.
     */
    MWebView _webView;
    public  String pkgname;
    /**
     * Set by attachSubWindow and cleared only by dismissSubWindow; dismissWindow leaves it as it
     * is.
     */
    private MWebView subWebView;
    /**
     * Stays null unless the constructor's lookup succeeds, and every title bar embed and detach is
     * skipped while it is null.
     */
    private Method mSetTitleBarMethod;

    /**
     * Overwritten by each constructor call, so getInstance returns the latest manager, or null
     * before any is built.
     */
    private static WindowListManager instance;

    Method dumpHprofMethod = null;
    /**
     * One shared parameter object that fills the parent in both directions, used for every view
     * this class adds to the flipper.
     */
    private android.view.ViewGroup.LayoutParams FULL_SCREEN_PARAMS = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	private static String multitouchSupport = null;
    /**
     * Replaced on every attach when built-in zoom controls are off; it is not set back to null on
     * dismissal.
     */
    MultiTouchHandler mTouchHandler;

    public WindowListManager(Main main, WindowList windows) {
        MLog.enable(TAG);
        _main = main;
        pkgname = _main.getPackageName();
        _windows = windows;
		
        // The embedded title bar method is looked up only when the release string starts with "2";
        // a failed lookup is printed and leaves the field null.
        if (Build.VERSION.RELEASE.startsWith("2")) {
            try {
                mSetTitleBarMethod = WebView.class.getDeclaredMethod("setEmbeddedTitleBar", new Class[] {
                    View.class
                });
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        instance = this;
    }

    public static WindowListManager getInstance() {
        return instance;
    }

    /**
     * Posts the switch to Main's handler with the window as the message object, so the work runs
     * when the handler processes it rather than inside the caller.
     */
    void showWindowFromBackground(WindowList.WebWindow win) {
        Handler msgHandler = _main.getMessageHandler();
        msgHandler.sendMessage(msgHandler.obtainMessage(SHOW_WIN_BACK, win));
    }

    void doShowWindowFromBackground(WindowList.WebWindow win) {
        _windows.setCurrentWindow(win);
        attachWindow(win);
    }

    /**
     * The parent is read before the new window becomes current. attachWindow must run before the
     * transport is filled, because it is attachWindow that makes the new view Main's web view.
     */
    public void doOpenWindowFromClient(Message msg) {
        WindowList.WebWindow parent = _windows.getCurrentWindow();
        WindowList.WebWindow win = _windows.createNewWindow();
        _windows.setCurrentWindow(win);
        attachWindow(win);
        // The window just made current is recorded as a child of the window that was current
        // before.
        parent.addChild(_windows.getCurrentWindow());
        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        // The transport from the message object receives the new window's view, and sending the
        // message passes it back to whatever created the message.
        transport.setWebView(_main.getWebView());
        msg.sendToTarget();
    }

    /**
     * Both arguments are list indices. Both windows are looked up before the removal because
     * removing a window can shift later indices. The fallback order is the parent window, then the
     * window at index 0, then a new window that loads Main's start URL when one is set.
     */
    public void doCloseWindowFromClient(int close, int parent) {
        WindowList.WebWindow win = _windows.getWindow(parent);
        WindowList.WebWindow cw = _windows.getWindow(close);
        dismissWindow(cw, true, true);
        removeWindow(cw);
        if (win != null) {
            _windows.setCurrentWindow(win);
            attachWindow(win);
        } else {
            // let's find the first item in the list
            if (_windows.getWindowCount() > 0) {
                WindowList.WebWindow nwin = _windows.getWindow(0);
                _windows.setCurrentWindow(nwin);
                attachWindow(nwin);
            } else {
                // there are no other windows to show
                // create a new one.
                WindowList.WebWindow nwin = _windows.createNewWindow();
                _windows.setCurrentWindow(nwin);
                attachWindow(nwin);
                String url = _main.getStartURL();
                if (url != null) {
                    _windows.getCurrentWebView().loadUrl(url);
                }
            }
        }
    }

    public void openWindowFromIntent(String url) {
        // With exactly 8 windows no window is created; any sub window of the current window is
        // closed and the URL loads in the current window, while counts such as 3 get a new window.
        boolean newWin = _windows.getWindowCount() != 8;
        if (newWin == true) {
            WindowList.WebWindow w = _windows.createNewWindow();
            _windows.setCurrentWindow(w);
            attachWindow(w);
            _main.loadURL(url);
        } else {
            // Works the same as long press from google search result
            WindowList.WebWindow win = _windows.getCurrentWindow();
            dismissSubWindow(win);
            _main.loadURL(url);
        }
    }

    /**
     * Returns true when a new window was created. A null URL or the exact string "Smart grid"
     * still opens a new window but loads nothing in it. In the new-window case the URL loads into
     * the window's own view before it is attached; in the reuse case it loads through Main.
     */
    public boolean openWindowFromLongPress(String url) {
        boolean newWin = _windows.getWindowCount() != 8;
        if (newWin == true) {
            WindowList.WebWindow w = _windows.createNewWindow();
            MWebView main = ((MWebView) w.getWebView());
            _windows.setCurrentWindow(w);
            if (url != null && url.equals("Smart grid") == false && url != null) {
                main.loadUrl(url);
            }
            attachWindow(w);
        } else {
            WindowList.WebWindow win = _windows.getCurrentWindow();
            dismissSubWindow(win);
            if (url != null) {
                _main.loadURL(url);
            }
        }
        return newWin;
    }

    /**
     * Uses the default slide, entering from the left.
     */
    public void attachWindow(WindowList.WebWindow w) {
        attachWindow(w, true, false);
    }

    /**
     * Steps run in a fixed order: close the find bar, dismiss the old window, add the new one to
     * the flipper, and only then configure the view that is now registered in Main.
     */
    public void attachWindow(WindowList.WebWindow w, boolean animate, boolean reverse) {
        if (_main.getFind() != null) {
            _main.getFind().dismiss();
        }
        WindowList.WebWindow oldwin = null;
        _webView = _main.getWebView();
        // Main may have no view yet, for example on the first attach, and then there is nothing to
        // dismiss.
        if (_webView != null) oldwin = _windows.getWindowFromView(_webView);
        if (oldwin != null) {
            // dismiss the old view
            dismissWindow(oldwin, animate, reverse);
        }
        MWebView main = (MWebView) w.getWebView();
        // Index 0 places the main view beneath any sub window container, which attachSubWindow
        // appends after it.
        _main.getFlipper().addView(main, 0, FULL_SCREEN_PARAMS);
        _webView = main;
        _main.setWebView(_webView);
        if (mSetTitleBarMethod != null) {
            try {
                mSetTitleBarMethod.invoke(main, new Object[] {
                    _main.getTitleBar().getMainTitleBar()
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        if (animate) {
            // The view slides in from an x offset of -480 pixels to 0, or from +480 when reverse
            // is true, over WINDOW_ANIMATION_TIME milliseconds.
            Animation inAnimation = new TranslateAnimation(((reverse) ? 1 : - 1)
                    * 480, 0f, 0f, 0f);
            _webView.setAnimation(inAnimation);
            inAnimation.setDuration(WINDOW_ANIMATION_TIME);
            inAnimation.startNow();
        }
        attachSubWindow(w);

        // Without built-in zoom controls, a MultiTouchHandler is installed; any of the listed
        // exceptions is swallowed, leaving the view without that handler.
        if (_webView.getSettings().getBuiltInZoomControls() == false) {
            try {
                mTouchHandler = new MultiTouchHandler(_main);
                _webView.addTouchHandler(mTouchHandler);
            } catch (SecurityException e) {
            } catch (IllegalArgumentException e) {
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchMethodException e) {
            }
        } else {
            // With built-in zoom on, setIsCacheDrawBitmap(false) and enableSmartZoom are called by
            // reflection only if the view's class has them; any failure is ignored.
            Method m;
            try {
                m = _webView.getClass().getMethod("setIsCacheDrawBitmap", new Class[] {
                    Boolean.TYPE
                });
                if (m != null) {
                    m.invoke(_webView, new Object[] {
                        false
                    });
                }
            } catch (Exception e) {
            }
            try {
                m = _webView.getClass().getMethod("enableSmartZoom");
                if (m != null) {
                    m.invoke(_webView);
                }
            } catch (Exception e) {
            }
        }
        // The zoom controller follows the isStandardZoom preference on every attach, so a changed
        // setting takes effect at the next window switch.
        if (!PreferencesSettings.getInstance().isStandardZoom()) {
            // Let's check to see if we're supposed to disable the zoom controller.
            _webView.disableZoomController();
        } else {
            _webView.enableZoomController();
        }

        // Undoes the pauseTimers call that dismissWindow makes on a view being hidden.
        _webView.resumeTimers();
        _main.getTitleBar().onTabChanged(_webView.getUrl());
        _webView.requestFocus();

        // Attaches the extensions if they're enabled
        if (_main.getExtensions() != null) if (_main.getExtensions().isEnabled()) {
            _webView.onAttach();
        }
        WebSettings settings = _webView.getSettings();
        // On a Google search results URL, a user agent other than UASTRINGS[0] is switched back to
        // UASTRINGS[0].
        if (_webView.getUrl() != null) if (URLHelper.isGoogleSearchURL(_webView.getUrl())) {
            if (!settings.getUserAgentString().equals(Constants.UASTRINGS[0])) {
                // User switched from desktop or generic UA. Changing back to actual UA.
                MLog.i(TAG, "Visiting Google SERP. changing UA.");
                _webView.getSettings().setUserAgentString(
                        Constants.UASTRINGS[0]);
            }
        }
    }

    /**
     * Unwraps the reflective call: an IOException, RuntimeException or Error raised by the target
     * is rethrown as itself, any other cause is wrapped in a RuntimeException, and an access
     * failure is only printed.
     */
    private void dumpHprofData(String value) throws IOException {
        try {
            dumpHprofMethod.invoke(null, value);
        } catch (InvocationTargetException ite) {
            // function throws IOException itself.
            Throwable cause = ite.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException(ite);
            }

        } catch (IllegalAccessException ie) {
            System.err.println("unexpected " + ie);
        }
    }

    /**
     * Only windows that have a sub view are touched. Its container is appended to the flipper
     * above the main view, recorded as the current sub view and focused.
     */
    public void attachSubWindow(WindowList.WebWindow w) {
        MWebView subView = (MWebView) w.getSubWebView();
        if (subView != null) {
            View container = w.getSubWebViewContainer();
            _main.getFlipper().addView(container, FULL_SCREEN_PARAMS);
            subWebView = subView;
            subView.requestFocus();
        }
    }

    /**
     * Does nothing when only one window is open. The next window is the parent if there is one,
     * otherwise the previous index, or the next index when the closed window is first, so position
     * 0 falls back to index 1. The next window enters with the reverse slide.
     */
    public void closeWindowFromControls() {
        if (_windows.getWindowCount() > 1) {
            WindowList.WebWindow remove = _windows.getCurrentWindow();
            int pos = _windows.getCurrentIndex();
            WindowList.WebWindow current;
            if (remove.getParent() != null) {
                current = remove.getParent();
            } else {
                int nx = pos - 1;
                if (nx < 0) {
                    nx = pos + 1;
                }
                current = _windows.getWindow(nx);
            }
            dismissWindow(remove, true, false);
            removeWindow(remove);
            _windows.setCurrentWindow(current);
            attachWindow(current, true, true);
        }
    }

    /**
     * onClose runs whenever an extensions object exists, without checking whether it is enabled,
     * and before the window leaves the list.
     */
    private void removeWindow(WindowList.WebWindow win) {
        if (win != null) {
            WebView view = win.getWebView();
            if (view != null) {
                if (_main.getExtensions() != null) {
                    ((MWebView) view).onClose();
                }
            }
            _windows.removeWindow(win);
        }
    }

    /**
     * Does nothing when 8 windows are open. With hideSelector the selector is torn down; otherwise
     * the new window is added to the selector that is still showing.
     */
    private void createWindowFromSelector(boolean hideSelector) {
        boolean newWin = _windows.getWindowCount() != 8;
        if (newWin == true) {
            WindowList.WebWindow w = _windows.createNewWindow();
            _windows.setCurrentWindow(w);
            attachWindow(w);
            String url = null;
            if (url != null) {
                ((WebView) w.getWebView()).loadUrl(url);
            }
            if (hideSelector) {
                removeWindowSelector();
            } else {
                _windowSelector.add(w);
            }
        }
    }

    /**
     * Hides a window without removing it from the list: touch handlers are removed, the sub window
     * container is removed from Main's main view, the view slides out to -480 or +480 pixels, the
     * title bar is detached by passing null, and the view leaves the flipper with its timers
     * paused. A NullPointerException anywhere ends the dismissal early and is printed.
     */
    void dismissWindow(WindowList.WebWindow w, boolean animate, boolean reverse) {
        WebView mainview;
        MWebView ww;
        mainview = (WebView) w.getWebView();
        ww = (MWebView) mainview;
		try{
			ww.removeTouchHandlers();
			if (w.getSubWebView() != null) {
				_main.getMainView().removeView(w.getSubWebViewContainer());
				_windows.dismissSubWindow(w);
			}
			if (animate) {
				Animation outanim = new TranslateAnimation(0, ((reverse) ? 1 : - 1)
						* 480, 0, 0);
				ww.setAnimation(outanim);
				outanim.setDuration(WINDOW_ANIMATION_TIME);
				outanim.startNow();
			}
			if (mSetTitleBarMethod != null) {
				try {
					mSetTitleBarMethod.invoke(ww, new Object[] {
						null
					});
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
				}
			}
			_main.getFlipper().removeView((View) ww);
            ww.setOnTouchListener(null);
			ww.pauseTimers();
			ww.removeTouchHandlers();
                } catch (NullPointerException e) {
                        e.printStackTrace();
                }
    }

    /**
     * Returns focus to the main view and clears subWebView before the list drops the sub window;
     * windows without a sub view are left unchanged.
     */
    void dismissSubWindow(WindowList.WebWindow w) {
        WebView subView;
        WebView mainView;
        mainView = w.getWebView();
        subView = w.getSubWebView();
        if (w.getSubWebView() != null) {
            subView = (MWebView) w.getSubWebView();
            ((MWebView) subView).removeTouchHandlers();
            subView.setOnTouchListener(null);
            _main.getFlipper().removeView(w.getSubWebViewContainer());
            mainView.requestFocus();
            subWebView = null;
            _windows.dismissSubWindow(w);
        }
    }

    /**
     * Attaching happens only when the chosen window is not already current, and it animates only
     * when the selector stays open.
     */
    private void showWindowFromSelector(WindowList.WebWindow win, boolean hideSelector) {
        MLog.i(TAG, "showWindow: ", win);
        if (win != _windows.getCurrentWindow()) {
            _windows.setCurrentWindow(win);
            attachWindow(win, hideSelector == false, false);
        }
        if (hideSelector) {
            removeWindowSelector();
        }
    }

    /**
     * Calling this with no selector raises a NullPointerException inside the try block, which is
     * caught and printed.
     */
    public void removeWindowSelector() {
        try {
            _windowSelector.hide();
            _windowSelector.clear();
            _windowSelector = null;
            _windowListener = null;
        } catch (NullPointerException e) {
               e.printStackTrace();
        }

    }

    /**
     * Runs only when no selector is showing. It fetches the selector singleton once and gives it
     * the listener; on later runs it clears the old entries instead. It then adds every window
     * after populateSelectorData, marks the current index and asks Main to launch the new tab
     * view.
     */
    public void selectWindows(View v) {
        if (_windowSelector == null || _windowSelector.isShowing() == false) {
            WindowList.WebWindow t;
            if (_windowListener == null) {
                _windowListener = new WindowListener();
            }
            if (_windowSelector == null) {
                _windowSelector = WindowSelector.getInstance();
                _windowSelector.setListener(_windowListener);
            } else {
                _windowSelector.clear();
            }
            int size = _windows.getWindowCount();
            int i = 0;
            for (; i < size; i++) {
                t = _windows.getWindow(i);
                _windows.populateSelectorData(t);
                _windowSelector.add(t);
            }
            int currentIndex = _windows.getCurrentIndex();
            _windowSelector.setCurrentIndex(currentIndex);
            _windows.getCurrentTopWebView();
            _main.launchNewTab(v);

        }

    }
	// Handles the events coming from the window selector
    private class WindowListener implements WindowSelector.Listener {

        public WindowListener() {
        }

        /**
         * Ignored when only one window is left. Removing the current window selects the previous
         * index, or the next one at position 0. The selector's current index is recomputed with
         * getWindowIndex because, for example, the window at index 1 moves to index 0 once
         * position 0 is removed.
         */
        public void remove(int position) {
            WindowList.WebWindow current = _windows.getCurrentWindow();
            WindowList.WebWindow remove = _windows.getWindow(position);
            if (_windows.getWindowCount() != 1) {

                int index = position;
                if (current == remove) {
                    // Just select one of the neighbouring views
                    index--;
                    if (index < 0) {
                        index = position + 1;
                    }
                    current = _windows.getWindow(index);
                }
                dismissWindow(remove, false, false);
                _windows.removeWindow(remove);
                if (_windowSelector != null) {
                    _windowSelector.remove(position);
                    _windowSelector.setCurrentIndex(_windows.getWindowIndex(current));
                }
                _windows.setCurrentWindow(current);
                attachWindow(current, false, false);
            }
        }

        /**
         * -99 stands for the current window, falling back to the last index when there is no
         * current window; -1, including that fallback on an empty list, creates a new window.
         * Selector data is wiped before either choice.
         */
        public void onClick(int index) {
            if (index == -99) {
                index = _windows.getCurrentIndex();
                if (index == -1) {
                    index = _windows.getWindowCount() - 1;
                }
            }
            _windows.wipeSelectorData();
            if (index == -1) {
                createWindowFromSelector(true);
            } else {
                showWindowFromSelector(_windows.getWindow(index), true);
            }
        }
    }

    /**
     * arg1 carries the index to close and arg2 the parent index, which doCloseWindowFromClient
     * receives as its two ints.
     */
    public void closeWindowFromClient(int indexClose, int parent) {
        Handler msgHandler = _main.getMessageHandler();
        msgHandler.sendMessage(msgHandler.obtainMessage(CLOSE_WIN_CLIENT, indexClose, parent));
    }

    /**
     * When 8 windows are open, nothing is posted and the client's message is never sent back to
     * its target.
     */
    public void openWindowFromClient(Message msg) {
        if (_main.getWindowList().getWindowCount() != 8) {
            Handler msgHandler = _main.getMessageHandler();
            msgHandler.sendMessage(msgHandler.obtainMessage(NEW_WIN_CLIENT, msg));
        }
    }
/**
 * Message codes posted to Main's handler for new-window, close-window and show-from-background
 * requests.
 */
public static final int NEW_WIN_CLIENT = 100;
    public static final int CLOSE_WIN_CLIENT = 101;
    public static final int SHOW_WIN_BACK = 102;

    /**
     * Only a window with a parent is closed; for a top-level window the request is ignored.
     */
    public void onCloseWindow() {
        WindowList _windows = _main.getWindowList();
        int currentIndex = _windows.getCurrentIndex();
        WindowList.WebWindow currentWindow = _windows.getCurrentWindow();
        WindowList.WebWindow parent = currentWindow.getParent();

        if (parent != null) {
            closeWindowFromClient(currentIndex, _windows.getWindowIndex(parent));
        }
    }

    /**
     * createSubWindow must run first so that the current window has a sub view for attachSubWindow
     * and for the transport that is sent back with the message.
     */
    public void createDialogwindow(Message msg) {
        WindowList _windows = _main.getWindowList();
        _windows.createSubWindow();
        WindowList.WebWindow t = _windows.getCurrentWindow();
        _main.getWindowListManager().attachSubWindow(t);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        transport.setWebView((WebView) t.getSubWebView());
        msg.sendToTarget();
    }

    public MWebView getSubWebView() {
        return subWebView;
    }

    public WindowSelector getWindowSelector() {
        return _windowSelector;
    }

    public void clearWebView() {
        _windows.clearWebViewData();
    }

    public MWebView getCurrentWebView() {
        return _main.getCurrentWebView();
    }
}
