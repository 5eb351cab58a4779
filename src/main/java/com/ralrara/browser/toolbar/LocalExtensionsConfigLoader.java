/*
 * Loads extension definitions from XML, either from the app's bundled asset file or from a file
 * path taken from a Uri, and hands the stream to the inherited load(Context, InputStream), which
 * returns the number of extensions added. Asset failures are only logged. The Uri path reports
 * success in a dialog that offers to restart now and shows a toast on failure.
 */
package com.ralrara.browser.toolbar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.MLog;

import java.io.FileInputStream;
import java.io.InputStream;

public class LocalExtensionsConfigLoader extends ExtensionsConfigLoader {

	private static final String TAG = LocalExtensionsConfigLoader.class.getName();
	
	public LocalExtensionsConfigLoader() {
		MLog.enable(TAG);
	}
	
	@Override
	public void load(Context context) {
		MLog.i(TAG, "Loading local toolbar xml: ", ConfigConsts.EXTENSION_FILE_NAME);
		try {
			// Any exception from opening or parsing is caught and logged, so a bad asset leaves
			// the toolbar without these extensions and does not crash.
			InputStream is = context.getAssets().open(ConfigConsts.EXTENSION_FILE_NAME);
			load(context, is);
		} catch (Exception ex) {
			MLog.e(TAG, "Local toolbar fetchinf failed: ", ex.getStackTrace());
		}
	}
	
	@Override
	public void load(final Context context, Uri data) {
		if (data != null) {
			// The Uri's path is opened directly as a local file. A null Uri, or a path not ending
			// in ".xml", is ignored without any message.
			String fileName = data.getPath();
			MLog.i(TAG, "*** " + fileName);
			if (fileName.endsWith(".xml")) {
				try {
					int exts = load(context, new FileInputStream(fileName));
					new AlertDialog.Builder(context)
						.setTitle("Success")
						.setMessage(exts + " extensions are added successfully. Please restart.")
						.setPositiveButton(ResourceMappings.string.restart_now, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Restart now goes through confirmExit; restart later just closes
								// the dialog.
								MainActivity.getInstance().confirmExit();
							}
						})
						.setNegativeButton(ResourceMappings.string.restart_later, null)
						.create().show();
				}
				catch(Exception ex) {
					MLog.e(TAG, "Can't load extensions: ", ex.getStackTrace());
					Toast.makeText(context, "Can not load extensions.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
