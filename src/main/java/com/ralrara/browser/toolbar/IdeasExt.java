/*
 * Runs a toolbar panel that lists terms related to the current page, lets the user pick one or
 * type a new one, and then closes the panel and runs a search for that term. Terms arrive through
 * notifyRelatedTermsResult and are put at the head of ConceptsAdapter's list, which is cleared on
 * each page load or tab change. Two flags, one for entity fetching and one for search-term
 * fetching, control what the panel shows: the list appears only when both are done, and a progress
 * view is shown until then. All view changes go through mHandler, so callbacks from other threads
 * reach the views on the handler's thread.
 */
package com.ralrara.browser.toolbar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrara.browser.core.CatalogService;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.RelatedTermsNotifier;
import com.ralrara.browser.core.URLHelper;
import com.ralrara.browser.core.WebViewImpl;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

import java.util.ArrayList;

public class IdeasExt extends MenuExtension implements RelatedTermsNotifier {

	private static final String TAG = IdeasExt.class.getName();
	
	private static final int MSG_SHOW_TERMS_LOADING = 101;
	private static final int MSG_SHOW_TERMS_LOADED = 201;
	
	private ListView mConceptsList;
	private EditText mNewConceptField;
	private View progressView;
	private ConceptsAdapter mConceptsAdapter;
	private boolean hasEntitiesFetchingDone;
	private boolean hasSerachTermsFetchingDone;
	/**
	 * The no-argument Handler is bound to the Looper of the thread that builds this object, so
	 * handleMessage and posted runnables run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHOW_TERMS_LOADING) {
				progressView.setVisibility(View.VISIBLE);
				mConceptsList.setVisibility(View.GONE);
			}
			else if (msg.what == MSG_SHOW_TERMS_LOADED) {
				progressView.setVisibility(View.GONE);
				mConceptsList.setVisibility(View.VISIBLE);
				mConceptsList.requestFocus();
			}
		}
	};
	
	public IdeasExt(MainActivity context, ExtensionConfig extensionConfig) {
		super(context, extensionConfig);
		MLog.enable(TAG);
	}

	@Override
	void init() {
		button = (HLTouchText)LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_ideas_button, null);
		button.setImageAndText(extensionConfig.getButtonImage(), extensionConfig.getLabel());
		button.setDisabledImage(extensionConfig.getButtonImage());
		button.setSelectedImage(extensionConfig.getButtonImage(), context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight), -1);
		view = LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_ideas_view, null);
		progressView = view.findViewById(ResourceMappings.id.progressBar);
		mConceptsList = (ListView)view.findViewById(ResourceMappings.id.mb_related_list);
		View firstItem = LayoutInflater.from(context).inflate(ResourceMappings.layout.concept_item_first, null);
		// The header can't be selected, but it still takes list position 0; this is why
		// onItemClick subtracts one.
		mConceptsList.addHeaderView(firstItem, null, false);
		View lastItem = LayoutInflater.from(context).inflate(ResourceMappings.layout.concept_item_last, null);
		final ImageView submitButton = (ImageView)lastItem.findViewById(ResourceMappings.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input is ignored. Otherwise the keyboard is hidden, the
				// field cleared, the panel toggled, a search run on the trimmed text, and the term
				// added at the end of the list.
				String input = mNewConceptField.getEditableText().toString();
				if (input != null && !input.trim().equalsIgnoreCase("")) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mNewConceptField.getWindowToken(), 0);

					input = input.trim();
					mNewConceptField.setText("");
					IdeasExt.this.toggle(true);
					FlurryHelper.logEvent("RELATED_IDEA_ENTERED");
					context.loadGoogleSearch(input);
					mConceptsAdapter.addConcept(input);
				}
			}
		});
		mNewConceptField = (EditText)lastItem.findViewById(ResourceMappings.id.editText);
		mNewConceptField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mConceptsList.requestFocus();
			}
		});
		mNewConceptField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean returnValue;
				// IME_NULL is the action reported for the enter key; it is routed to the submit
				// button. Returning false for other actions leaves them to the default handling.
				if (actionId == EditorInfo.IME_NULL) {
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mNewConceptField.getWindowToken(), 0);
					submitButton.requestFocus();
					submitButton.performClick();
					returnValue = true;
				}
				else
					returnValue = false;
				return returnValue;
			}
		});
		// The footer holds the entry field and the submit button, and it can't be selected.
		mConceptsList.addFooterView(lastItem, null, false);
		
		mConceptsAdapter = new ConceptsAdapter();
		mConceptsList.setAdapter(mConceptsAdapter);
		mConceptsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mNewConceptField.getWindowToken(), 0);
				IdeasExt.this.toggle(true);
				FlurryHelper.logEvent("RELATED_IDEA_SELECTED");
				// Adjusts for the header. Example: the first term sits at list position 1 and maps
				// to adapter index 0.
				context.loadGoogleSearch((String)mConceptsAdapter.getItem(position - 1));
			}
		});
		
		// Stays hidden until checkIfAllRelatedTermsFetchingDone sends MSG_SHOW_TERMS_LOADED.
		mConceptsList.setVisibility(View.GONE);
	}
	
	private void resetConcepts() {
		MLog.i(TAG, "reset concepts");
		mConceptsAdapter.reset();
	}

	public void addConcepts(ArrayList<String> concepts) {
		if (concepts != null) {
			MLog.i(TAG, "adding concepts: ", concepts);
			mConceptsAdapter.addConcepts(concepts);
		}
		mNewConceptField.setText("");
	}

	@Override
	protected void show(boolean isAuto) {
		super.show(isAuto);
		WebViewImpl web = context.getWebView();
		// An entity request is made only for a page whose URL is valid for catalog requests; its
		// return value becomes the entities flag. With no page, no URL or an invalid URL, that
		// flag is set to done.
		if (web != null && web.getUrl() != null && URLHelper.isValidUrlForCatalogReq(web.getUrl())) {
			setHasEntitiesFetchingDone(web.requestEntitiesWS());
		} else {
			setHasEntitiesFetchingDone(true);
		}
	}

	@Override
	public void onConfigurationChanged(boolean isLarge) {
		super.onConfigurationChanged(isLarge);
		
		// Example: screenWidth 720 at density 2 gives 360, which a large screen cuts to 240; the
		// height always fills the parent.
		int width = (int) (this.screenWidth/this.density);
		
		if (isLarge) {
			width = (int) (width/1.5);
			setLayoutParams(width, ViewGroup.LayoutParams.FILL_PARENT);
		}
		else {
			setLayoutParams(width, ViewGroup.LayoutParams.FILL_PARENT);
		}
	}

	@Override
	public void onPageLoadStart(String url) {
		super.onPageLoadStart(url);
		resetConcepts();
	}
	@Override
	public void onTabChanged(String url) {
		resetConcepts();
	}
	
	@Override
	public void notifyRelatedTermsResult(final ArrayList<String> concepts) {
		mHandler.post(new Runnable() {
			public void run() {
				if (concepts != null) {
					MLog.i(TAG, "adding concepts: ", concepts);
					mConceptsAdapter.addConcepts(concepts);
				}
				mNewConceptField.setText("");
			}
		});
	}	
	
	/**
	 * Each flag setter re-runs the check, so the panel's state follows whichever flag changes
	 * last.
	 */
	@Override
	public void setHasEntitiesFetchingDone(boolean hasEntitiesFetchingDone) {
		this.hasEntitiesFetchingDone = hasEntitiesFetchingDone;
		checkIfAllRelatedTermsFetchingDone();
	}
	
	@Override
	public void setHasSerachTermsFetchingDone(boolean hasSerachTermsFetchingDone) {
		this.hasSerachTermsFetchingDone = hasSerachTermsFetchingDone;
		checkIfAllRelatedTermsFetchingDone();
	}
	
	private void checkIfAllRelatedTermsFetchingDone() {
		// When catalog-on-demand is both enabled and set in the preferences, search terms count as
		// done, and the list waits only on entity fetching.
		if (CatalogService.isCatalogOnDemandEnable()) {
			if (Preferences.getInstance().isCatalogOnDemand()) {
				hasSerachTermsFetchingDone = true;
			}
		}
		
		if (hasEntitiesFetchingDone && hasSerachTermsFetchingDone) {
			mHandler.sendEmptyMessage(MSG_SHOW_TERMS_LOADED);
		} else {
			mHandler.sendEmptyMessage(MSG_SHOW_TERMS_LOADING);
		}
	}

	@Override
	protected String getClickEventId() {
		return "RELATED_IDEAS_BUTTON_PRESSED"; 
	}

	class ConceptsAdapter extends BaseAdapter {

		ArrayList<String> mConcepts = new ArrayList<String>();

		public ConceptsAdapter() {
		}

		public ArrayList<String> getConcepts() {
			// Returns a copy, so callers can't change the adapter's list without a
			// notifyDataSetChanged.
			ArrayList<String> list = new ArrayList<String>(mConcepts.size()); 
			for (int i = 0 ; i < mConcepts.size() ; i++) {
				list.add(mConcepts.get(i));
			}
			return list;
		}

		public void reset() {
			mConcepts.clear();
			notifyDataSetChanged();
		}

		public void addConcepts(ArrayList<String> concepts) {
			if (concepts != null) {
				// A new batch goes in front and keeps its own order. Example: [a] plus [b, c]
				// becomes [b, c, a]. Terms typed by the user go through addConcept instead and are
				// appended at the end.
				mConcepts.addAll(0, concepts);
				notifyDataSetChanged();
			}
		}

		public void addConcept(String input) {
			if (input != null && !input.trim().equalsIgnoreCase("")) {
				mConcepts.add(input);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mConcepts.size();
		}
		@Override
		public Object getItem(int position) {
			return mConcepts.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when there is no recycled view to reuse; each row is one
			// line, cut with an ellipsis at the end.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(ResourceMappings.layout.concept_item, null);
			}
			TextView txt = (TextView)convertView.findViewById(ResourceMappings.id.concept_text);
			txt.setText(mConcepts.get(position));

			txt.setSingleLine(true);
			txt.setEllipsize(TextUtils.TruncateAt.END);
			return convertView;
		}
	}
}
