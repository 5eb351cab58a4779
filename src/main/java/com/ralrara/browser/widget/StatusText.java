package com.ralrara.browser.widget;

import android.content.Context;
import android.widget.TextView;

/**
 * The text view LayoutBuilder builds for a "StatusText" element of an extension layout.
 */
public class StatusText extends TextView {

	public StatusText(Context context) {
		super(context);
	}
}
