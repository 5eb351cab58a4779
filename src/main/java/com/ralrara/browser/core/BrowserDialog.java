/*
 * Dialog base used by the browser screens. Every constructor runs init, which matches full-screen
 * mode to the status-bar preference, drops the title bar and allows dismissal by an outside touch.
 * It then pins the window to the top, the bottom or the vertical centre.
 */
package com.ralrara.browser.core;

import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.ralrara.browser.R;

public class BrowserDialog extends Dialog
{
	public static final int TOP = 1;
	public static final int BOTTOM = 2;
	public static final int CENTER = 3;
	static final String TAG = BrowserDialog.class.getName();
	MainActivity _main;

	public BrowserDialog(MainActivity main)
	{
		this(main, TOP);
	}

	/**
	 * Only this constructor applies the URL input dialog theme; the others use the default dialog
	 * theme.
	 */
	public BrowserDialog(MainActivity main, int pos, boolean currentTop)
	{
		super(main, R.style.URLInputDialogTheme);
		init(main, pos);
	}

	public BrowserDialog(MainActivity main, int pos)
	{
		super(main);
		init(main, pos);
	}

	private void init(MainActivity main, int pos)
	{
		_main = main;
		boolean showStatusBar = Preferences.getInstance().isShowStatusBar();
		if (!showStatusBar)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// The title feature is requested here, before callers such as AuthHandler set the content
		// view.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		setPosition(pos);
	}

	/**
	 * Unknown values leave Gravity.NO_GRAVITY. For example, pos 2 gives BOTTOM, while pos 0 gives
	 * no gravity.
	 */
	public void setPosition(int pos)
	{
		int gravity = Gravity.NO_GRAVITY;
		switch (pos)
		{
			case TOP:
				gravity = Gravity.TOP;
				break;
			case BOTTOM:
				gravity = Gravity.BOTTOM;
				break;
			case CENTER:
				gravity = Gravity.CENTER_VERTICAL;
				break;
		}
		getWindow().setGravity(gravity);
	}
}
