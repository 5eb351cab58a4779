/*
 * Shows a cancelable error dialog with the given message. Choosing the positive button sends
 * video-error feedback carrying the current page URL and the catalog URL, then confirms it with a
 * toast.
 */
package com.ralrara.browser.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.ralrara.browser.core.CatalogService;
import com.ralrara.comms.client.CommsServiceAdaptor;

public class MediaErrorHandler implements Runnable{
	private String errorMessage;
	
	private Activity activity;
	
	/**
	 * One listener serves both buttons; only BUTTON_POSITIVE acts, so the negative button just
	 * closes the dialog.
	 */
	private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int chosenButton) {
			if(chosenButton == DialogInterface.BUTTON_POSITIVE) {
				CommsServiceAdaptor.sendFeedbackForVideoError(MediaPlayerController.getInstance().getPageUrl(), CatalogService.getCatalogURL());
				Toast.makeText(MediaErrorHandler.this.activity, "Feedback sent.", Toast.LENGTH_LONG).show();
			}
		}
	};
	public MediaErrorHandler(Activity activity, String errorMessage) {
		this.activity = activity;
		this.errorMessage = errorMessage;
	}
	
	@Override
	public void run() {
		// Building and showing the dialog needs a thread with a Looper, normally the activity's UI
		// thread.
		Dialog alertDialog = new AlertDialog.Builder(activity)
		.setTitle("Oops..")
		.setMessage(errorMessage)
		.setNegativeButton("No, Thanks", clickListener)
		.setPositiveButton("Report it", clickListener)
		.create();
		// Back presses and outside touches cancel the dialog without calling the click listener,
		// so no feedback is sent.
		alertDialog.setCancelable(true);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}
}
