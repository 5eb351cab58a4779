/*
 * Builds a compound widget from the edit_selector layout: a label showing the current choice and a
 * drop button. The drop button opens a dialog list over the adapter, and a tap on the label opens
 * a full-screen text editor. Both paths end in setSelection, which updates the label and informs
 * the OnSelectedListener. Entered text goes to onNewText, which returns the index to select, so
 * the listener is expected to add that text to the adapter's data. setAdapter must come before any
 * selection or popup, since those read mAdapter.
 */
package com.ralrara.browser.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.MLog;

/**
 * A text field with a dropdown list of items attached to it.
 */
public class EditSelector extends RelativeLayout {

	static final String TAG = "EditSelector";

	/**
	 * Index of the shown item in mAdapter, or -1 when nothing is chosen; getSelectedText returns
	 * an empty string for -1.
	 */
	private int mSelected = -1;
	/**
	 * Set only after the editor accepts valid text; the editor's dismiss listener reads it to
	 * decide whether to call onNothingEntered.
	 */
	private boolean mTextEntered = false;
	
	private ListAdapter mAdapter;
	

	private Context mContext;

	private ImageView mDropButton;
	private TextView mCurrent;
	private InputMethodManager mIMM;

	private OnSelectedListener mSelectionListener;
	
	public EditSelector(Context context) 
	{
		super(context);
		init(context);
	}
	
	public EditSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public EditSelector(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context ctx)
	{
		MLog.disable(TAG);
		mContext = ctx;
		LayoutInflater li = LayoutInflater.from(ctx);
		View v = li.inflate(R.layout.edit_selector, this);

		mDropButton = (ImageView)v.findViewById(R.id.edit_sel_dropbutton);
		mCurrent = (TextView)v.findViewById(R.id.edit_sel_current);
		mDropButton.setOnClickListener(mDropClickHandler);
		mDropButton.setEnabled(true);
		mCurrent.setOnClickListener(mCurrentClickHandler);
		
		

		mIMM = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	}


    /**
     * Callbacks for the widget's outcomes; onSelected may receive -1 or an unchanged index, as
     * setSelection explains.
     */
    public interface OnSelectedListener
    {
    	public void onSelected(int position);
    	/**
    	 * When new text is entered
    	 * @param item the entered text
    	 * @return index of the item to select
    	 */
    	public int onNewText(String item);
    	public void onNothingEntered();
    }
    
    public void setOnSelectedListener(OnSelectedListener sel)
    {
    	mSelectionListener = sel;
    }
    
    /**
     * Sets a list of possible selections
     * @param ada
     * @param openSearch Open search editor to pick one item 
     */
    public void setAdapter(ListAdapter ada, boolean openSearch)
    {
    	mAdapter = ada;
    	// A new adapter clears the index, but the label keeps its old text until setSelection
    	// runs.
    	mSelected = -1;
    	mAdapter.registerDataSetObserver(
    			new DataSetObserver()
    			{
    				@Override
    				public void onChanged()
    				{
    				}
    			});

    	// With openSearch the editor opens with empty text, so the hint string is shown.
    	if(openSearch)
    		showEditor("");
    }
    
    public String getSelectedText()
    {
    	// Items are cast to String, so the adapter must supply String items.
    	return mSelected == -1 ? "" : (String)mAdapter.getItem(mSelected);
    }
    
    public void setSelection(int ix)
    {
    	// Out-of-range indices leave the label and mSelected unchanged, yet the listener still
    	// fires. With three items, setSelection(5) reports the previous index, or -1 if nothing
    	// was chosen.
    	if(ix >= 0 && ix < mAdapter.getCount())
    	{
    		mCurrent.setText((String)mAdapter.getItem(ix));
    		mSelected = ix;
    	}
    	if(mSelectionListener != null)
    		mSelectionListener.onSelected(mSelected);
    }

    private View.OnClickListener mDropClickHandler = 
    		new View.OnClickListener()
    		{
				@Override
				public void onClick(View v) {
					MLog.i(TAG, "show dropdown");
					showPopup();
				}
    		};
    
    /**
     * show popup with list
     */
    private void showPopup()
    {
    	final Dialog dialog = new Dialog(mContext);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	ListView lv = new ListView(mContext);
    	lv.setClipChildren(false);
    	ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	lv.setLayoutParams(lp);
    	lv.setAdapter(mAdapter);
    	Drawable d = getResources().getDrawable(android.R.drawable.list_selector_background);
    	lv.setSelector(d);

    	dialog.setContentView(lv);

    	dialog.setCancelable(true);

    	dialog.setCanceledOnTouchOutside(true);
    	dialog.setOnDismissListener(
    			new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog)
					{
						MLog.i(TAG, "dropdown dialog dismissed");
					}
				});
    	// Picking a row selects that adapter position and then closes the list.
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
				setSelection(pos);
				dialog.dismiss();
			}

		});

    	dialog.show();
    }
    


	private View.OnClickListener mCurrentClickHandler =
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The editor starts with the current item's text, so the user edits
							// from the existing choice.
							showEditor(getSelectedText());
						}
					};
					
	
	final static int ACTION_GO = 123;
	
	/**
	 * Show search editor for symbol entry
	 * @param val
	 */
	private void showEditor(String val)
	{
		final Dialog dialog = new Dialog(mContext, R.style.ExploreSearchTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    	LayoutInflater li = LayoutInflater.from(mContext);
    	View v = li.inflate(R.layout.explore_search_input, null);
    	final EditText et = (EditText)v.findViewById(R.id.input);

    	String input = val;
    	// Reset on every opening so that an earlier accepted entry does not suppress
    	// onNothingEntered for this one.
    	mTextEntered = false;
    	
    	if(input.length() == 0)
    		et.setHint(mContext.getResources().getString(R.string.explore_user_hint));
    	et.setText(val);
		
		// Any editor action is handled here and always consumed, whatever its actionId.
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				//validate
				String txt = et.getText().toString();
				//send event to parent for addition here...
				boolean valid = isValid(txt);
				// mTextEntered is set before dismiss is called, so the dismiss listener sees the
				// accepted entry and does not report onNothingEntered.
				if(valid)
				{
					int ix = mSelectionListener.onNewText(et.getText().toString());
					setSelection(ix);
					mTextEntered = true;
				}
				dialog.dismiss();
				
				return true;
			}
		});
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface arg0, int code, KeyEvent evt)
			{

				boolean res = false;
				if(evt.getAction() == KeyEvent.ACTION_DOWN)
				{
					// Back closes the editor like a cancel, which leads to onNothingEntered
					// through the dismiss listener.
					if(code == KeyEvent.KEYCODE_BACK)
					{
						dialog.dismiss();
						res = true;
					}

				}

				return res;
			}
		});

		dialog.setContentView(v);
		dialog.setCancelable(true);
		dialog.setOnDismissListener(
		new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Runs however the editor closes (back, outside touch, empty text), so only an
				// accepted entry skips onNothingEntered.
				if(!mTextEntered)
					mSelectionListener.onNothingEntered();
				MLog.i(TAG, "edit dialog dismissed");
			}
		});
    	
    	dialog.setCanceledOnTouchOutside(true);

    	dialog.show();
	}
	
	/**
	 * check entered value for validity 
	 * @param s
	 * @return true if the value is not empty
	 */
	private boolean isValid(String s)
	{
		// Only the length is checked, so whitespace-only text counts as valid.
		return s.length() > 0;
	}
}
