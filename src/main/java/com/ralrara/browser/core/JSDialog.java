/*
 * Shows JavaScript alert, confirm and prompt requests in the app's own BrowserDialog, built from
 * the jsalert layout. The first constructor hides the text field and settles a JsResult. The
 * second constructor prefills the field and hands its text to a JsPromptResult. In both, each
 * button settles the result once and then hides the dialog, so the page waits until the user taps
 * one of the buttons.
 */
package com.ralrara.browser.core;

import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrara.browser.R;

//--------------------------------------------------------------------------------------------------

public class JSDialog 
	{
	/**
	 * Main supplies the layout inflater and is the context for the dialog.
	 */
	Main _main;
	
	//----------------------------------------------------------------------------------------------

	public JSDialog(Main ctx, String title, String message, final JsResult result)
		{
		_main = ctx;
		
		View view = _main.getLayoutInflater().inflate(R.layout.jsalert,null);
		TextView tv = (TextView)view.findViewById(R.id.js_title);
		TextView msg = (TextView)view.findViewById(R.id.js_message);

		Button confirm = (Button)view.findViewById(R.id.js_confirm);
		Button cancel = (Button)view.findViewById(R.id.js_cancel);
		
		// INVISIBLE hides the text field but keeps its space in the layout.
		view.findViewById(R.id.js_input).setVisibility(View.INVISIBLE);
		
		tv.setText(title);
		msg.setText(message);
		
		final BrowserDialog dia = new BrowserDialog(_main);
		
		dia.setContentView(view);
		
		cancel.setOnClickListener(new View.OnClickListener() 
			{
			public void onClick(View v) 
				{
				// Cancelling reports a negative answer to the page, for example false from
				// confirm().
				result.cancel();
				dia.hide();
				}
			});

			confirm.setOnClickListener(new View.OnClickListener() 
				{
				public void onClick(View v) 
					{
					result.confirm();
					dia.hide();
					}
				});

		dia.show();
		}

	//----------------------------------------------------------------------------------------------

	public JSDialog(Main ctx, String title, String message, String dvalue, final JsPromptResult result)
		{
		_main = ctx;
		View view = _main.getLayoutInflater().inflate(R.layout.jsalert,null);

		TextView tv = (TextView)view.findViewById(R.id.js_title);
		TextView msg = (TextView)view.findViewById(R.id.js_message);

		Button confirm = (Button)view.findViewById(R.id.js_confirm);
		Button cancel = (Button)view.findViewById(R.id.js_cancel);

		final EditText input = (EditText)view.findViewById(R.id.js_input);
		
		// The field starts with the page's default value, so tapping confirm without editing
		// returns that value.
		input.setText(dvalue);
		
		tv.setText(title);
		msg.setText(message);

		final BrowserDialog dia = new BrowserDialog(_main);
		
		dia.setContentView(view);
		
		cancel.setOnClickListener(new View.OnClickListener() 
			{
			public void onClick(View v) 
				{
				result.cancel();
				dia.hide();
				}
			});

			confirm.setOnClickListener(new View.OnClickListener() 
				{
				public void onClick(View v) 
					{
					// The current field text becomes the prompt() return value in the page.
					result.confirm(input.getText().toString());
					dia.hide();
					}
				});

		dia.show();
		}

	//----------------------------------------------------------------------------------------------
	}

//--------------------------------------------------------------------------------------------------
