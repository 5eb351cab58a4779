/*
 * Shows extension data items in a two-column grid. Each addListData call replaces the grid's
 * adapter with a new DataListAdapter over the given items, so only the latest batch is shown. The
 * adapter builds each cell from the extension's layout and gives it a click handler that invokes
 * the stored action on that cell's item.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

public class DataGridView extends GridView
{
	static final String TAG = "DataGrid";

	Context mContext;
	ArrayList<DataListAdapter> mAdapters;
	AdapterView.OnItemClickListener mOnItemClickListener;
	String mDataTypeName;
	String mItemClickActionId;
	String mItemLayoutId;

	public DataGridView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		init (context);
	}

	public DataGridView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		init (context);
	}

	public DataGridView (Context context)
	{
		super (context);
		init (context);
	}

	private void init (Context ctx) {

		mContext = ctx;
		MLog .disable (TAG);
		mAdapters = new ArrayList<DataListAdapter>();
		// Two columns, with 10 pixels of spacing between rows.
		setNumColumns (2);
		setVerticalSpacing (10);

	}

	public void setItemLayoutId (String id) {
		mItemLayoutId = id;
	}

	public String getItemLayoutId () {
		return mItemLayoutId;
	}

	public void setItemClickActionId (String id) {
		mItemClickActionId = id;
	}

	public String getItemClickActionId () {
		return mItemClickActionId;
	}

	/**
	 * Stores the listener without passing it to GridView, so the grid's own item click callback is
	 * never set; taps reach the cells' own OnClickListeners instead.
	 */
	@Override
	public void setOnItemClickListener (AdapterView.OnItemClickListener ocl) {
		mOnItemClickListener = ocl;
	}

	public void addListData (Extension ext, ArrayList<DO> data, String itemLayout, 
                                            String itemAction)
	{
		MLog.i (TAG, "add list data ", data);
		mItemClickActionId = itemAction;
		// This counts only the cell views the grid currently holds, and the count becomes the
		// adapter's start position.
		int total = getChildCount();
		setItemClickActionId (itemAction);
		DataListAdapter adapter = new DataListAdapter (ext, itemLayout, itemAction, data, 
                                                               total);
		// Replaces any earlier adapter and drops the earlier data, unlike DLView, which appends.
		setAdapter (adapter);
		refreshDrawableState ();
		setSelected (true);

	}

	public void setDataName (String n) {
		mDataTypeName = n;
	}

	public String getListDataName () {
		return mDataTypeName;
	}

	class DataListAdapter extends BaseAdapter
	{
		Extension mExtension;
		String mLayout;
		String mClickAction;
		ArrayList<DO> mData;
		int startPos;

		public DataListAdapter (Extension ext, String itemLayout, String action, 
					ArrayList<DO> data, int start) {
			mExtension = ext;
			mLayout = itemLayout;
			mClickAction = action;
			mData = data == null ? new ArrayList<DO> (1) : data; 
			startPos = start;
		}


		@Override
		public int getCount()
		{
			return mData .size();
		}

		@Override
		public Object getItem (int position)
		{
			return mData .get (position);
		}

		@Override
		public long getItemId (int position)
		{
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView (int position, View oldView, ViewGroup root)
		{
			final DO item = mData .get (position);
			// the old view is never reused; a new view is built for each item
			View convertView = null;
			if (convertView == null) {
				DO layout = mExtension .getLayoutById (mLayout);
				convertView = mExtension .buildView (layout, item);
			}
		
			convertView .setBackgroundResource (
				android.R.drawable.list_selector_background);
			// The listener captures this cell's item and the adapter's action id, so the action
			// gets the data of the cell that was tapped.
			convertView .setOnClickListener (new OnClickListener() {

				@Override
				public void onClick (View view)
				{
				    MLog.i (TAG, "grid list view click:", mExtension .getShortName(), " action: ", mClickAction);
					mExtension.invokeAction (mClickAction, item);
				}
			});
			convertView .setEnabled (true);
			return convertView;
		}

	}

	/**
	 * Left empty so pressing the grid does not mark every cell as pressed.
	 */
	@Override
	protected void dispatchSetPressed (boolean pressed)
	{
		// Intentionally empty
	}

	@Override
	public void dispatchSetSelected (boolean pressed)
	{
		super .dispatchSetSelected (pressed);
	}
}
