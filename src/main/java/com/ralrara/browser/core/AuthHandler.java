/*
 * Shows a login dialog for an HTTP authentication challenge as soon as it is constructed, then
 * answers the WebView's handler with the user's choice.
 */
package com.ralrara.browser.core;

import android.app.Dialog;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.Button;
import android.widget.EditText;

import com.ralrara.browser.R;

public class AuthHandler
{
	HttpAuthHandler handler;
	Main _main;

	public AuthHandler(Main main, HttpAuthHandler httpAuthHandler, final String host, final String realm)
	{
		handler = httpAuthHandler;
		_main = main;

		final Dialog dialog = new BrowserDialog(_main);
		View view = _main.getLayoutInflater().inflate(R.layout.auth_dialog, null);
		final EditText user = (EditText) view.findViewById(R.id.auth_user);
		final EditText pword = (EditText) view.findViewById(R.id.auth_pw);
		Button login = (Button) view.findViewById(R.id.auth_login);
		Button cancel = (Button) view.findViewById(R.id.auth_cancel);

		// Login first stores the credentials for this host and realm on the main activity, then
		// lets the pending request proceed with them.
		login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String un = user.getText().toString();
				String pw = pword.getText().toString();
				_main.setAuthentication(host, realm, un, pw);
				handler.proceed(un, pw);
				dialog.dismiss();
			}
		});

		// Cancel aborts the challenge without storing anything.
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				handler.cancel();
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		dialog.show();
	}

}
