/*
 * Builds a menu-bar panel listing related search terms for the current page and lets the user pick
 * one or type a new one; either way the panel closes and the main web view loads
 * URLHelper.getSerpUrl(0, term). Terms arrive through the RelatedTermsNotifier callbacks, and the
 * list and loading-state updates are routed through mHandler, so they run on the thread that built
 * this object. Two flags, one for entity fetching and one for search-term fetching, must both be
 * true before the progress view gives way to the list. Page starts and tab changes empty the list,
 * and showing the panel on a URL accepted by URLHelper.isValidUrlForCatalogReq asks the current
 * web view to fetch entities.
 */
package com.ralrara.browser.core.toolbar;

import android.content.Context;
import android.graphics.Color;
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

import com.ralrara.browser.R;
import com.ralrara.browser.core.MWebView;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.RelatedTermsNotifier;
import com.ralrara.browser.core.URLHelper;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

import java.util.ArrayList;

public class IdeasExt extends MenuExtension implements RelatedTermsNotifier {

	private static final String TAG = IdeasExt.class.getName();

	private View progressView;

	private ListView mConceptsList;

	private ConceptsAdapter mConceptsAdapter;

	private EditText mNewConceptField;

	/**
	 * Both flags start false, so the spinner is chosen until each setter has reported true at
	 * least once.
	 */
	private boolean hasEntitiesFetchingDone;
	private boolean hasSerachTermsFetchingDone;

	/**
	 * Message codes understood by mHandler; any other value is ignored.
	 */
	private static final int MSG_SHOW_TERMS_LOADING = 101;
	private static final int MSG_SHOW_TERMS_LOADED = 201;

	/**
	 * Built with no Looper argument, so it is bound to the thread that constructs IdeasExt.
	 * LOADING shows the progress view and hides the list; LOADED does the reverse and moves focus
	 * to the list.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHOW_TERMS_LOADING) {
				progressView.setVisibility(View.VISIBLE);
				mConceptsList.setVisibility(View.GONE);
			} else if (msg.what == MSG_SHOW_TERMS_LOADED) {
				progressView.setVisibility(View.GONE);
				mConceptsList.setVisibility(View.VISIBLE);
				mConceptsList.requestFocus();

			}
		}

	};

	/**
	 * init runs inside super(context), before this class's field initializers, so mHandler is
	 * still null while init runs and must not be used there.
	 */
	public IdeasExt(Main context) {
		super(context);
		MLog.enable(TAG);
	}

	@Override
	int init() {
		button = (HLTouchText) LayoutInflater.from(context).inflate(
				R.layout.menubar_ideas_button, null);
		view = LayoutInflater.from(context).inflate(R.layout.menubar_ideas_view, null);
		button.setImageAndText(context.getResources().getDrawable(
				R.drawable.explore_button), "");
		button.setDisabledImage(context.getResources().getDrawable(
				R.drawable.ic_menu_related));
		button.setSelectedImage(
				context.getResources().getDrawable(R.drawable.explore_button),
				context.getResources().getDrawable(R.drawable.ic_menu_highlight),
				Color.WHITE);

		progressView = view.findViewById(R.id.progressBar);

		mConceptsList = (ListView) view.findViewById(R.id.mb_related_list);

		View header = LayoutInflater.from(context).inflate(R.layout.concept_item_first, null);
		// The header is added as non-selectable and shifts every adapter row down by one list
		// position, which the item-click listener below subtracts back.
		mConceptsList.addHeaderView(header, null, false);

		View footer = LayoutInflater.from(context).inflate(R.layout.concept_item_last, null);

		// The footer holds the text field and submit button for typing a new term.
		final ImageView submitButton = (ImageView) footer
				.findViewById(R.id.submitButton);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mNewConceptField is assigned further down, but this only runs on a click, after
				// init has finished.
				String concept = mNewConceptField.getEditableText().toString();
				// Blank or whitespace-only input is ignored; for example "   " trims to "" and
				// nothing is loaded or added.
				if (concept != null && !concept.trim().equalsIgnoreCase("")
						 ) {
					// in case the user hit the search button on the keyboard,
					// hide the keyboard
					InputMethodManager imm = (InputMethodManager) context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mNewConceptField.getWindowToken(), 0);
					
					concept = concept.trim();
					mNewConceptField.setText("");
					// Closes the panel while it is showing; the true flag keeps show from logging
					// a click event if it was not showing.
					toggle(true);
					
					FlurryHelper.logEvent("RELATED_IDEA_ENTERED");
					
					context.getWebView().loadUrl(URLHelper.getSerpUrl(0, concept));
					// A typed term goes to the end of the list, while fetched batches are inserted
					// at the front.
					mConceptsAdapter.addConcept(concept);
				}
			}
		});
		mNewConceptField = (EditText) footer.findViewById(R.id.editText);
		mNewConceptField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mConceptsList.requestFocus();
				
			}
		});
		mNewConceptField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// IME_NULL is the action id reported for the Enter key; clicking the
						// submit button reuses its validation, keyboard hiding and loading.
						if (actionId == EditorInfo.IME_NULL) {

							InputMethodManager imm = (InputMethodManager) context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mNewConceptField.getWindowToken(), 0);

							submitButton.requestFocus();
							submitButton.performClick();

							// Returning true consumes the event; any other action falls through to
							// default handling.
							return true;
						}
						return false;
					}
				});

		// Like the header, the footer is not selectable, so taps on it never reach the item-click
		// listener.
		mConceptsList.addFooterView(footer, null, false);

		mConceptsAdapter = new ConceptsAdapter();
		mConceptsList.setAdapter(mConceptsAdapter);
		mConceptsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// hide the keyboard if it's showing
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mNewConceptField.getWindowToken(), 0);
				toggle(true);
				
				FlurryHelper.logEvent("RELATED_IDEA_SELECTED");
				
				// position is offset by one because of the header view
				context.getWebView().loadUrl(
						URLHelper.getSerpUrl(0, (String) mConceptsAdapter.getItem(position - 1)));
			}
		});

		// The list stays hidden until a LOADED message arrives.
		mConceptsList.setVisibility(View.GONE);

		return R.id.menubar_related;
	}

	/**
	 * Empties the list and restores the button image; the fetch flags are left as they are.
	 */
	private void resetConcepts() {
		MLog.i(TAG, "reset concepts");
		mConceptsAdapter.reset();
		button.setImageAndText(context.getResources().getDrawable(
				R.drawable.explore_button), "");
	}

	/**
	 * Same work as notifyRelatedTermsResult, but on the caller's thread; the text field is cleared
	 * even when cs is null.
	 */
	public void addConcepts(ArrayList<String> cs) {
		if (cs != null) {
			MLog.i(TAG, "adding concepts: ", cs);
			mConceptsAdapter.addConcepts(cs);
			button.setImageAndText(context.getResources().getDrawable(
					R.drawable.explore_button), "");
		}
		mNewConceptField.setText("");
	}

	@Override
	protected void show(boolean isAuto) {
		// The base class marks the panel as showing, selects the button and animates the view in.
		super.show(isAuto);

		MWebView web = context.getCurrentWebView();

		if ((web != null) && (web.getUrl() != null)
				&& URLHelper.isValidUrlForCatalogReq(web.getUrl())) {
			// Whatever requestEntitiesWS returns becomes the entities-done flag, and the
			// spinner-or-list choice is made from it immediately.
			setHasEntitiesFetchingDone(web.requestEntitiesWS());

		} else {
			// With no usable URL no entity request is made, so entities count as done and only the
			// search-terms flag gates the list.
			setHasEntitiesFetchingDone(true);
		}
	}

	@Override
	public void onConfigurationChanged(boolean isLandscape) {
		super.onConfigurationChanged(isLandscape);
		if (isLandscape) {
			// Width is converted to dp and then shrunk by 1.5; e.g. 1280 px at density 2.0 gives
			// 640 dp, then 426 dp, which setLayoutParams turns back into 852 px, about two thirds
			// of the screen.
			int width = (int) ((int) (screenWidth / density) / 1.5);
			setLayoutParams(width, ViewGroup.LayoutParams.FILL_PARENT);
		} else {
			// Portrait uses the full screen width in dp; e.g. 720 px at density 2.0 gives 360 dp,
			// which becomes 720 px again.
			int width = (int) (screenWidth / density);
			setLayoutParams(width, ViewGroup.LayoutParams.FILL_PARENT);
		}
	}

	@Override
	public void onPageLoadStart(String url) {
		super.onPageLoadStart(url);
		// The base call closes the panel before the list is emptied.
		resetConcepts();
	}

	@Override
	public void onTabChanged(String url) {
		// Unlike a page start, a tab change only clears the list and leaves the panel open.
		resetConcepts();
	}

	@Override
	public void notifyRelatedTermsResult(final ArrayList<String> cs) {
		// Posted to mHandler so the adapter and views are changed on the handler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (cs != null) {
					MLog.i(TAG, "adding concepts: ", cs);
					mConceptsAdapter.addConcepts(cs);
					button.setImageAndText(context.getResources().getDrawable(
							R.drawable.explore_button), "");
				}
				mNewConceptField.setText("");
			}
		});
	}

	@Override
	public void setHasEntitiesFetchingDone(boolean hasEntities) {
		this.hasEntitiesFetchingDone = hasEntities;
		checkIfAllRelatedTermsFetchingDone();
	}

	@Override
	public void setHasSerachTermsFetchingDone(boolean hasSerachTerms) {
		this.hasSerachTermsFetchingDone = hasSerachTerms;
		checkIfAllRelatedTermsFetchingDone();
	}

	/**
	 * Every setter call re-evaluates both flags and sends one message; e.g. entities true with
	 * search terms false sends LOADING.
	 */
	private void checkIfAllRelatedTermsFetchingDone() {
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

	/**
	 * ConceptsAdapter extends BaseAdapter.
	 */
	class ConceptsAdapter extends BaseAdapter {
		/**
		 * Positions here exclude the list header, so list position n maps to index n - 1.
		 */
		ArrayList<String> mConcepts = new ArrayList<String>(); // list of concepts

		/**
		 * Returns a new list holding the same strings, so callers can change it without altering
		 * the adapter.
		 */
		public ArrayList<String> getConcepts() {
			ArrayList<String> cs = new ArrayList<String>(mConcepts.size());
			for (int i = 0; i < mConcepts.size(); ++i) {
				cs.add(mConcepts.get(i));
			}
			return cs;
		}

		public void reset() {
			mConcepts.clear();
			notifyDataSetChanged();
		}

		public void addConcepts(ArrayList<String> cs) {
			if (cs == null) {
				return;
			}

			// Inserts the batch at the front in its own order; e.g. [c] plus [a, b] becomes [a, b,
			// c]. Duplicates are not filtered.
			mConcepts.addAll(0, cs);
			notifyDataSetChanged();
		}

		public void addConcept(String concept) {
			// Same blank test as the submit button; the stored value is not trimmed here, so the
			// caller trims first.
			if (concept != null && !concept.trim().equalsIgnoreCase("")) {
				mConcepts.add(concept);
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return mConcepts.size();
		}

		public Object getItem(int index) {
			return mConcepts.get(index);
		}

		public long getItemId(int index) {
			// The row id is just the index.
			return index;
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				// A new row is inflated only when no recycled view is offered; a recycled row has
				// its text overwritten, so it never shows a stale term.
				view = LayoutInflater.from(context).inflate(R.layout.concept_item, null);
			}
			TextView txt = (TextView) view.findViewById(R.id.concept_text);
			txt.setText(mConcepts.get(index));
			txt.setSingleLine(true);
			txt.setEllipsize(TextUtils.TruncateAt.END);

			return view;
		}
	}

}
