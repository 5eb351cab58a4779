package com.ralrara.browser.core;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.tabs.Tab;
import com.ralrara.browser.utils.MLog;

/**
 * The geolocation prompt bar (geo_loc_prompt in the main layout): asks whether a page's origin may
 * know the location, answers the WebView's callback with the choice and the "remember" box, and
 * hides again.
 */
public class GeolocationPermissionsController {
	private static final String TAG = GeolocationPermissionsController.class.getName();

	/** A pending request: the origin asking and the WebView's callback to answer. */
	public static class GeoHolder {
		public String origin;
		public GeolocationPermissions.Callback callback;
	}

	private final Main main;
	private final View prompt;
	private final TextView message;
	private final CheckBox remember;
	private GeoHolder current;

	public GeolocationPermissionsController(ViewGroup mainView, Main main) {
		this.main = main;
		prompt = mainView.findViewById(R.id.geo_loc_prompt);
		message = (TextView) prompt.findViewById(R.id.message);
		remember = (CheckBox) prompt.findViewById(R.id.remember);
		Button share = (Button) prompt.findViewById(R.id.share_button);
		Button dontShare = (Button) prompt.findViewById(R.id.dont_share_button);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer(true);
			}
		});
		dontShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				answer(false);
			}
		});
		prompt.setVisibility(View.GONE);
	}

	public void show(GeoHolder holder) {
		if (holder == null) {
			return;
		}
		current = holder;
		message.setText(main.getString(R.string.geolocation_permissions_prompt_message, holder.origin));
		remember.setChecked(true);
		prompt.setVisibility(View.VISIBLE);
	}

	public void hide() {
		prompt.setVisibility(View.GONE);
	}

	/** Answers a geolocation callback: allow or not, and whether the WebView keeps the choice. */
	public void setGeoAccessFor(Object callback, String origin, boolean allow, boolean remember) {
		MLog.i(TAG, "geolocation for ", origin, ": ", allow, ", remember ", remember);
		if (callback instanceof GeolocationPermissions.Callback) {
			((GeolocationPermissions.Callback) callback).invoke(origin, allow, remember);
		}
	}

	private void answer(boolean allow) {
		GeoHolder holder = current;
		current = null;
		hide();
		// The prompt is answered, so onResume must not show it again.
		Tab tab = main.getTabManager().getCurrentTab();
		if (tab != null) {
			tab.setGeoPrompt(false);
			tab.setGeoHolder(null);
		}
		if (holder != null) {
			setGeoAccessFor(holder.callback, holder.origin, allow, remember.isChecked());
		}
	}
}
