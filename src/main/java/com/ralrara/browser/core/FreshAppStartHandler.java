package com.ralrara.browser.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.MLog;

/**
 * The first-run screen: the licence text (fre_layout) over Main. Accepting goes on through Main's
 * REQ_FIRSTRUN / RESULT_OK path, which runs the deferred start; leaving it with Back declines, and
 * Main then finishes.
 */
public class FreshAppStartHandler {
	private static final String TAG = FreshAppStartHandler.class.getName();

	public static void handle(final Main main) {
		final Dialog dialog = new Dialog(main, android.R.style.Theme_NoTitleBar);
		dialog.setContentView(R.layout.fre_layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		dialog.findViewById(R.id.iaccept).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MLog.i(TAG, "licence accepted");
				// Dismissing does not cancel, so the decline path below stays out of it.
				dialog.dismiss();
				main.onActivityResult(Main.REQ_FIRSTRUN, Activity.RESULT_OK, null);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				MLog.i(TAG, "licence declined");
				main.onActivityResult(Main.REQ_FIRSTRUN, Activity.RESULT_CANCELED, null);
			}
		});
		dialog.show();
	}
}
