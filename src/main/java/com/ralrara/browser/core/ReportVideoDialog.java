/*
 * Shows a dialog where the user writes a note about a broken video at the given URL. Send
 * dismisses it, passes the URL, the catalog URL and the note to the comms service, and shows a
 * short toast. Cancel only dismisses it.
 */
package com.ralrara.browser.core;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrara.browser.R;
import com.ralrara.comms.client.CommsServiceAdaptor;

public class ReportVideoDialog {

	public static void show(final Activity activity, final String url) {
		final Dialog dialog = new Dialog(activity);

		LayoutInflater factory = activity.getLayoutInflater();
		View content = factory.inflate(R.layout.report_video, null);

		dialog.setTitle("Report Broken Video");
		Button cancel = (Button) content.findViewById(R.id.rvideo_cancel);
		Button send = (Button) content.findViewById(R.id.rvideo_send);
		final EditText mInput = (EditText) content.findViewById(R.id.rvideo_input);
		cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dialog.dismiss();
			}

		});

		send.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Nothing checks the input, so an empty note is sent as is.
				String feedback = mInput.getText().toString();
				dialog.dismiss();

				CommsServiceAdaptor.sendFeedbackForMissingVideo(url, CatalogService.getCatalogURL(), feedback);
				Toast t = Toast.makeText(activity, "Feedback sent.", Toast.LENGTH_SHORT);
				t.show();
			}

		});

		dialog.setContentView(content);
		dialog.show();
	}

}
