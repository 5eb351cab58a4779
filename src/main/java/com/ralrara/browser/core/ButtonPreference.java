/*
 * Settings row made of a title, a summary and an action button, where the preference key alone
 * decides the button text and what a click does. onBindView fills the row from the preference and
 * attaches the shared click listener. The listener sends feedback and clearing actions to the
 * PreferencesSettings singleton, handles Facebook logout, and opens showLegalInfoDialog for the
 * legal row.
 */
package com.ralrara.browser.core;

import android.app.Dialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.mobile.util.DeviceInfoUtil;

public class ButtonPreference extends Preference
{

	String label;

	public ButtonPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ButtonPreference(Context context)
	{
		super(context, null);
	}

	public ButtonPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Sets the button label.
	 */
	public void setButtonLabel(String label)
	{
		this.label = label;
	}

	@Override
	protected void onBindView(View view)
	{
		TextView title = (TextView) view.findViewById(R.id.action_title);
		title.setText(getTitle());

		TextView desc = (TextView) view.findViewById(R.id.action_desc);
		desc.setText(getSummary());

		Button action = (Button) view.findViewById(R.id.set_action);
		// Only the feedback and legal rows get a label here; every other key keeps the text from
		// the layout. The key must be set, since it is dereferenced directly.
		if (getKey().equals(PreferencesSettings.SEND_FEEDBACK))
		{
			action.setText("Send");
		}
		else if (getKey().equals(PreferencesSettings.LEGAL_INFO))
		{
			action.setText("View");
		}
		action.setOnClickListener(listener);
		super.onBindView(view);
	}

	/**
	 * Clearing actions disable their button once they have run, so each can be triggered once per
	 * bound view. Feedback, legal info and Facebook logout stay enabled, and an unrecognised key
	 * just disables the button.
	 */
	View.OnClickListener listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Button button = (Button) v;

			if (getKey().equals(PreferencesSettings.SEND_FEEDBACK))
			{
				PreferencesSettings.getInstance().sendFeedback(getContext());
			}
			else if (getKey().equals(PreferencesSettings.LEGAL_INFO))
			{
				showLegalInfoDialog();
			}
			else if (getKey().equals(PreferencesSettings.CLEAR_CATCH))
			{
				PreferencesSettings.getInstance().clearCatch();
				button.setEnabled(false);
			}
			else if (getKey().equals(PreferencesSettings.CLEAR_COOKIES))
			{
				PreferencesSettings.getInstance().clearCookies();
				button.setEnabled(false);
			}
			else if (getKey().equals(PreferencesSettings.CLEAR_FORM_DATA))
			{
				PreferencesSettings.getInstance().clearFormData();
				button.setEnabled(false);
			}
			else if (getKey().equals(PreferencesSettings.CLEAR_HISTORY))
			{
				PreferencesSettings.getInstance().clearHistory();
				button.setEnabled(false);
			}
			else if (getKey().equals(PreferencesSettings.CLEAR_PASSWORDS))
			{
				PreferencesSettings.getInstance().clearPassword();
				button.setEnabled(false);
			}
			else if (getKey().equals(PreferencesSettings.CLEAR_LOCATION_ACCESS))
			{
				PreferencesSettings.getInstance().clearLocationAccess();
				button.setEnabled(false);
			}
			else if (getKey().equals(Preferences.FACEBOOK_LOGOUT))
			{
				PreferencesSettings.getInstance().logoutOfFacebook();
			}
			else
			{
				button.setEnabled(false);
			}
		}
	};

	/**
	 * Displays the Legal Info Dialog
	 */
	public void showLegalInfoDialog()
	{
		// The body depends on the device. Verizon devices get a WebView showing a bundled HTML
		// page, and others get the EULA string in the layout's text view. In both cases OK, the
		// back key or an outside touch dismisses the dialog.
		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ViewGroup mainView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.legal_info_dialog, null);

		View scrollView = mainView.findViewById(R.id.eula_scroll);

		if (DeviceInfoUtil.isVerizonDevice())
		{
			// The scroll view is hidden rather than removed. The WebView is added to the same
			// root, sized to fill it but kept above the view with id bottompanel.
			scrollView.setVisibility(View.GONE);
			WebView webView = new WebView(getContext());
			// the webview is placed directly into the layout in place of the scroll view
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			params.addRule(RelativeLayout.ABOVE, R.id.bottompanel);
			mainView.addView(webView, params);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setVerticalScrollBarEnabled(true);
			webView.setHorizontalScrollBarEnabled(false);
			if (DeviceInfoUtil.isVerizonDevice())
			{
				webView.loadUrl("file:///android_asset/fre/page4_vzw.html");
			}
			else
			{
				webView.loadUrl("file:///android_asset/fre/page4.html");
			}
		}
		else
		{
			TextView eula_txt = (TextView) mainView.findViewById(R.id.eula_text);
			eula_txt.setText(R.string.eula_text);
		}

		Button ok = (Button) mainView.findViewById(R.id.dialog_ok);

		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.setContentView(mainView);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
