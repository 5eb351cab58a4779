/*
 * Shows lists of extension data items as a vertical, scrolling stack of views built by an
 * Extension. Each addListData call wraps the items in a DataListAdapter, asks it for one view per
 * item and appends those views to one inner VList, so successive calls stack their lists one after
 * another. Each item view gets its own click handler, which invokes the adapter's click action on
 * that item through the extension. VList draws a separator line at the top of every child.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

public class DLView extends ScrollView
{

	static final String TAG = "dlview";

	Context mContext;
	/**
	 * The single child of this ScrollView; all item and header views go into it, not into the
	 * ScrollView itself.
	 */
	LinearLayout mContentView;
	DataListAdapter mAdapter;
	/**
	 * Keeps every adapter created by addListData, so each batch's adapter stays referenced for as
	 * long as this view.
	 */
	ArrayList<DataListAdapter> _adapters;
	AdapterView.OnItemClickListener mOnItemClickListener;
	Extension mExtension;
	String _dataTypeName;
	String _itemClickActionId;
	String _itemLayoutId;
	ArrayList<DO> _data;

	public DLView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
		init (context);
	}

	public DLView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
		init (context);
	}

	public DLView (Context context)
	{
		super (context);
		init (context);
	}

	public void setOrientation (int orient)
	{
		// Changes the inner VList, not the ScrollView; the ScrollView itself still scrolls only
		// vertically.
		mContentView .setOrientation (orient);
	}

	public void setItemLayoutId (String id) {
		_itemLayoutId = id;
	}

	public String getItemLayoutId () {
		return _itemLayoutId;
	}

	public void setItemClickActionId (String id) {
		_itemClickActionId = id;
	}

	public String getItemClickActionId () {
		return _itemClickActionId;
	}

	public void setOnItemClickListener (AdapterView.OnItemClickListener ocl) {
		mOnItemClickListener = ocl;
	}

	/**
	 * total is the number of views already in the content before this batch, e.g. 3 after a header
	 * and two items, and becomes the adapter's start position. The view's click action id is also
	 * overwritten with itemAction.
	 */
	public void addListData (Extension ext, ArrayList<DO> data, String itemLayout, 
                                            String itemAction)
	{
		mExtension = ext;
		MLog.i (TAG, "add list data ", data);
		int total = mContentView.getChildCount();
		setItemClickActionId (itemAction);
		DataListAdapter adapter = new DataListAdapter (ext, itemLayout, itemAction, data, 
                                                               total);
		_adapters .add (adapter);
		// Builds and appends the item views at once; nothing waits for a later layout pass.
		updateData (adapter);
		refreshDrawableState ();
		setSelected (true);

	}

	/**
	 * Appends after whatever is already in the content, so a header appears above the items only
	 * if it is added before addListData.
	 */
	public void addListView (View header)
	{
		mContentView .addView (header);
	}

	public void notifyDataSetChanged () {
		return;
	}

	private void clearSelection ()
	{
		for (int i = 0; i < mContentView.getChildCount(); i ++) {
			View v = mContentView .getChildAt (i);
			v.setPressed (false);
		}
	}

	/**
	 * Calls getView once per item with no view to reuse, so a list of n items adds n newly built
	 * views. The listener captures this adapter and item, so a click runs the action stored when
	 * the batch was added, even if setItemClickActionId changes later.
	 */
	private void updateData (final DataListAdapter adapter)
	{
		for (int i = 0; i < adapter .getCount(); i ++) {
			View v = adapter .getView (i, null, null);
			final DO item = (DO)adapter .getItem (i); 
			v .setOnClickListener (new View.OnClickListener() {
				public void onClick (View view) {
					MLog.i (TAG, "onitemclick action ", adapter.mExtension .getShortName(), " on ", item);
					adapter.mExtension .invokeAction (adapter .mClickAction, item);
				}
			});
			mContentView .addView (v);
		}
	}

	public void setDataName (String n) {
		_dataTypeName = n;
	}

	public String getListDataName () {
		return _dataTypeName;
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

		public int getCount()
		{
			return mData .size();
		}

		public Object getItem (int position)
		{
			return mData .get (position);
		}

		public long getItemId (int position)
		{
			return 0;
		}

		/**
		 * Looks up the layout in the extension by id on every call and builds a new view from it
		 * and the item; oldView and root are not used.
		 */
		public View getView (int position, View oldView, ViewGroup root)
		{
			DO item = mData .get (position);
			DO layout = mExtension .getLayoutById (mLayout);
			View convertView = mExtension .buildView (layout, item);
			// The system list selector background gives the clickable row visual pressed and
			// focused feedback.
			convertView .setBackgroundResource (
				android.R.drawable.list_selector_background);
			convertView .setEnabled (true);
			return convertView;
		}
	}

	/**
	 * Left empty so this view's pressed state is not passed down to the item views; a row shows as
	 * pressed only when it is touched itself.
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
	class VList extends LinearLayout
	{
		Paint lPaint;

		public VList (Context context)
		{
			super (context);
			lPaint = new Paint();
			lPaint .setAntiAlias (true);
			lPaint .setColor (Color.DKGRAY);
			lPaint .setStrokeWidth (1);
		}

		/**
		 * Draws after the children, so each line lies over the top edge of its child: children
		 * with tops 0 and 80 get full-width lines at y 0 and y 80.
		 */
		protected void dispatchDraw (Canvas c) 
		{
			super .dispatchDraw (c);
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt (i);
				int y = child .getTop();
				c .drawLine (0, y, getWidth(), y, lPaint); 
			}
		}
	}

	private void init (Context ctx) {

		MLog .disable (TAG);
		setScrollBarStyle (View.SCROLLBARS_OUTSIDE_INSET);
		mContext = ctx;
		// A ScrollView holds one direct child, so every row goes into this VList; its WRAP_CONTENT
		// height lets it grow past the visible area so there is something to scroll.
		mContentView = new VList (mContext);
		mContentView .setLayoutParams (new FrameLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mContentView .setOrientation (LinearLayout.VERTICAL);
		addView (mContentView);
		setChildrenDrawingCacheEnabled (false);
		setFocusableInTouchMode (false);
		setFocusable (false);
		_adapters = new ArrayList<DataListAdapter>();
		setClickable (true);

	}
}
