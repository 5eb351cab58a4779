/*
 * Loads extension configs from a web service, or from a local XML file named by a Uri. The network
 * path posts a fixed command with client info, platform, language and device id to the given URL.
 * If the call returns no stream, it reads the bundled asset file instead, and either stream goes
 * to the inherited load(Context, InputStream). The Uri path reads a file only if its path ends in
 * ".xml", then shows how many extensions were loaded and offers to restart. Failures are logged,
 * and only the Uri path also tells the user.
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
import com.ralrara.browser.utils.WebServiceCall;
import com.ralrara.comms.SessionManager;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class RemoteExtensionsConfigLoader extends ExtensionsConfigLoader {

	private static final String TAG = RemoteExtensionsConfigLoader.class.getName();

	/**
	 * Passed as the timeout argument to WebServiceCall.post.
	 */
	private static final int TIME_OUT_PARAM = 8000;

	private String url;

	public RemoteExtensionsConfigLoader(String url) {
		super();
		this.url = url;
		MLog.enable(TAG);
	}

	@Override
	public void load(Context context) {
		InputStream in = null;
		MLog.i(TAG, "Getting toolbar from ", url);
		try {
			List <BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(new BasicNameValuePair("c", "get_toolbars_xml"));
			args.add(new BasicNameValuePair("client_info", 
					SessionManager.getInstance().getClientInfo().toString()));
			args.add(new BasicNameValuePair("platform", "android"));
			args.add(new BasicNameValuePair("lang", 
					Locale.getDefault().getLanguage()));
			args.add(new BasicNameValuePair("deviceId", DeviceInfoUtil.getAndroidId()));

			MLog.i(TAG, args);

			in = WebServiceCall.post(url, args, TIME_OUT_PARAM);

			// A null stream means the fetch failed, so the bundled config is used instead.
			if (in == null) { //load default assets xml
				MLog.e(TAG, "Toolbar fetching failed. Defaulting to local xml: ", ConfigConsts.EXTENSION_FILE_NAME);
				in = context.getAssets().open(ConfigConsts.EXTENSION_FILE_NAME);
			}

			load(context, in);

		} catch (Exception e) {
			// Any failure, including opening the asset, is only logged; nothing is loaded and the
			// caller is not told.
			MLog.e(TAG, "Exception in fetching xml from server: ", e.getStackTrace());
		}
	}

	@Override
	public void load(Context context, Uri data) {
		if (data != null) {
			String fileName = data.getPath();
			MLog.i(TAG, "*** " + fileName);
			// The suffix check is case-sensitive, and any other path is ignored without a message.
			if (fileName.endsWith(".xml")) {
				try {
					// The inherited load returns the number of extensions it added, which is shown
					// in the message.
					int exts = load(context, new FileInputStream(fileName));
					
					AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle("Success")
					.setMessage(exts + " extensions are added successfully. Please restart.")
					.setPositiveButton(ResourceMappings.string.restart_now, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							MainActivity.getInstance().confirmExit();
						}
					})
					.setNegativeButton(ResourceMappings.string.restart_later, null)
					.create();

					dialog.show();

				} catch (Exception e) {
					MLog.e(TAG, "Can't load extensions: ", e.getStackTrace());
					// On failure the user sees a toast, and no restart is offered.
					Toast.makeText(context, "Can not load extensions.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
