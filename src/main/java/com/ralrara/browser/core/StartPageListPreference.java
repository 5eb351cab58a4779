/*
 * Replaces ListPreference's stock dialog with one built from start_page_preference_layout: a
 * single-choice list of the entry values and a URL field shown only for the third entry, the
 * custom page. OK stores the home page URL in PreferencesSettings when that entry is chosen, then
 * passes the chosen value through callChangeListener before setValue; Cancel only dismisses. As
 * text watcher on the URL field, it enables OK only for text that is empty, about:blank or matches
 * the web URL pattern.
 */
package com.ralrara.browser.core;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrara.browser.R;

public class StartPageListPreference extends ListPreference implements TextWatcher {

	/**
	 * Row highlighted in the dialog; set from the stored value when the dialog opens, updated on
	 * each row click and read by OK.
	 */
	int selectIndex;
	int eEntryIndex;
	EditText urlText;
	private LinearLayout lin;
	private Button okBtn;
	private Button cancelBtn;
	private AlertDialog alertDialog;
	private Context cntx;
	
	public StartPageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		cntx = context;
		
	}
	
	public StartPageListPreference(Context context) {
		super(context);
		cntx = context;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}
	
	 @Override
     protected void showDialog(Bundle state) {
		 // The framework dialog is not shown; makeAlertDialog builds and shows the custom one
		 // instead.
		 selectIndex = findIndexOfValue(getValue());
		 // A stored value outside the list (an older start page) selects the first entry, the default.
		 if (selectIndex < 0) {
			 selectIndex = 0;
		 }
		 makeAlertDialog();
     }
	 
	 public void makeAlertDialog(){
		 
		 
		 LayoutInflater inflater = LayoutInflater.from(getContext()); 
		 
		 View listEntryView = inflater.inflate(R.layout.start_page_preference_layout, null);
		 
		 urlText = (EditText)listEntryView.findViewById(R.id.customPageEditText);
		 
		 ListView listview = (ListView)listEntryView.findViewById(R.id.startPageListView);
		 
		 okBtn = (Button) listEntryView.findViewById(R.id.ok_id);
		 cancelBtn = (Button) listEntryView.findViewById(R.id.cancel_id);
		 
		 
		 listview.setBackgroundColor(Color.WHITE);
		 listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectIndex =position;
				// the third entry is the custom page, which needs the URL field
				if(position == 2) {
	              urlText.setVisibility(View.VISIBLE);
	              urlText.requestFocus();
	             } else
	              urlText.setVisibility(View.GONE);
			}
		 });
		 
		 // The list shows entry values rather than entries, so the row text and the stored value
		 // are the same string.
		 listview.setAdapter(new ArrayAdapter(getContext(), R.layout.simple_list_item , getEntryValues()));
		 listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
		 listview.setItemsCanFocus(true);
		 listview.setItemChecked(selectIndex, true);

		 // The text is set before the watcher is attached, so the prefilled URL does not change
		 // OK's enabled state.
		 urlText.setText(PreferencesSettings.getInstance().getHomepage());
		 urlText.addTextChangedListener(this);
		 
		 if(selectIndex == 2) {
             urlText.setVisibility(View.VISIBLE);
             urlText.requestFocus();
            }
		 
		 alertDialog = new AlertDialog.Builder(getContext())
	            .setIcon(R.drawable.ic_dialog_more)
	            .setTitle(getDialogTitle())
	           .setView(listEntryView)
	            .create();
	     alertDialog.show();
		
		 okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(selectIndex == 2) {
						 String url = urlText.getText().toString();
						 if ( url.length() > 0 &&
								 !URLUtils.ACCEPTED_URI_SCHEMA.matcher(url).matches()) {
							 int colon = url.indexOf(':');
							 int space = url.indexOf(' ');
							 if ((colon == -1) && (space == -1)) {
								 urlText.setText("http://"+url);
								 PreferencesSettings.getInstance().setHomepage(urlText.getText().toString());
							 } else {
								 Toast.makeText(getContext(),  "URL not saved: URL not valid", Toast.LENGTH_LONG).show();
							 }
						 } else {
							 PreferencesSettings.getInstance().setHomepage(url);
						 }
					 } 
					// The chosen entry is applied whether or not the URL was saved; the change
					// listener can still reject it.
					String value = getEntryValues()[selectIndex].toString();
					if (callChangeListener(value)) {
						setValue(value);
					}
					alertDialog.dismiss();
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
	 }

	 public void afterTextChanged(Editable s) {
		 String url = s.toString();
			    // OK is also enabled when removing every match of the web URL pattern leaves only
			    // a single "/".
			    okBtn.setEnabled(url.length() == 0 ||
			                     url.equals("about:blank") ||
			                     Constants.WEB_URL_PATTERN.matcher(url).matches() ||
			                     Constants.WEB_URL_PATTERN.matcher(url).replaceAll(""). 
			                     equals("/"));
		
	 }

	 public void beforeTextChanged(CharSequence s, int start, int count,
             int after) {
	 }

	 public void onTextChanged(CharSequence s, int start, int before, int count) {
	 }

}
