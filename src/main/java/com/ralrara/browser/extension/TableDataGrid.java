/*
 * Lays out data-driven items as a vertically scrolling grid with two columns. addListData wraps
 * the DO list in a DataListAdapter, inflates one grid_row per pair of items, and places each item
 * view built by the Extension into the row's item1 or item2 slot. Repeated calls append rows below
 * earlier ones. Tapping an item asks the Extension to run the click action with the whole list and
 * the item's position.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralrara.browser.R;
import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

public class TableDataGrid extends ScrollView {
	static final String TAG = "DataGrid";
	
	LinearLayout		mContentView;
	/**
	 * Replaced on each addListData call, so only the latest list's adapter is kept while earlier
	 * rows stay on screen.
	 */
	DataListAdapter 	mAdapter;
	
	Context 			mContext;
	AdapterView.OnItemClickListener 	mOnItemClickListener;
	String				mDataTypeName;
	String				mItemLayoutId;
	String				mItemClickActionId;
	
	public TableDataGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public TableDataGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public TableDataGrid(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context ctx) {
		mContext = ctx;
		MLog.enable(TAG);
		
		mContentView = new LinearLayout(mContext);
		mContentView.setOrientation(LinearLayout.VERTICAL);
		// FILL_PARENT width makes the rows span the scroll view; WRAP_CONTENT height lets the
		// column grow and scroll.
		mContentView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mContentView);
	}
	
	public void setItemLayoutId(String id) {
		mItemLayoutId = id;
	}
	public String getItemLayoutId() {
		return mItemLayoutId;
	}
	public void setItemClickActionId(String id) {
		mItemClickActionId = id;
	}
	public String getItemClickActionId() {
		return mItemClickActionId;
	}
	public void setOnItemClickListener(AdapterView.OnItemClickListener ocl) {
		mOnItemClickListener = ocl;
	}
	public void addListData(Extension ext, ArrayList<DO> data, String itemLayout, String itemAction) {
		MLog.i(TAG, "add list data ", data);
		int total = getChildCount();
		setItemClickActionId(itemAction);
		mAdapter = new DataListAdapter(ext, itemLayout, itemAction, data, total);

		// Rows from earlier calls are kept, so this call's rows are indexed from this offset.
		int firstRow = mContentView.getChildCount();
		// two items per row; an odd last item still needs its own row
		for (int i=0; i<(mAdapter.getCount()+1)/2; i++) {
			// Inflated with no parent, so the row root's own layout params are not applied and
			// addView gives it defaults.
			View v = LayoutInflater.from(mContext).inflate(R.layout.grid_row, null);
			mContentView.addView(v);
		}
		// Item i goes to new row i/2: even items into item1, odd items into item2. Five items fill
		// rows 0,0,1,1,2, and item2 of row 2 stays empty.
		for (int i=0; i<mAdapter.getCount(); i++) {
			View row = mContentView.getChildAt(firstRow + i/2);
			// Built fresh with no convertView or parent, so getView builds a new view every time.
			View child = mAdapter.getView(i, null, null);
			ViewGroup item;
			
			if (i % 2 == 0) {
				// The row layout must hold ViewGroups with ids item1 and item2, or this cast
				// fails.
				item = (ViewGroup)(row.findViewById(R.id.item1));
			} else {
				item = (ViewGroup)(row.findViewById(R.id.item2));
			}
			item.addView(child);
		}
		refreshDrawableState();
		setSelected(true);
	}
	
	public void setDataName(String n) {
		mDataTypeName = n;
	}
	public String getListDataName() {
		return mDataTypeName;
	}
    
    class DataListAdapter extends BaseAdapter {
        Extension 		mExtension;
        String 			mLayout;
        String 			mClickAction;
        ArrayList<DO> 	mData;
        int 			startPos;
        public DataListAdapter(Extension ext, String itemLayout, String action, ArrayList<DO> data, int start) {
        	mExtension = ext;
        	mLayout = itemLayout;
        	mClickAction = action;
        	// A null list becomes an empty one, so no rows are added.
        	mData = (data == null ? new ArrayList<DO>(1) : data);
        	startPos = start;
        }
        @Override
        public int getCount() {
        	return mData.size();
        }
        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override 
        public View getView(final int position, View convertView, ViewGroup parent) { 
    		final DO item = mData.get(position);
            View v;
            
            v = null;
            if (v == null) {
            	DO layout = mExtension.getLayoutById(mLayout);
            	// A new view is built from the layout definition on each call, replacing any
            	// convertView that was passed in.
            	convertView = mExtension.buildView(layout, item);
            }
            convertView.setBackgroundResource(android.R.drawable.list_selector_background);
            convertView.setOnClickListener(new View.OnClickListener() {
            	
				@Override
				public void onClick(View view) {
					MLog.i(TAG, "grid list view click:", mExtension.getShortName(), " action: ", mClickAction);
					// The action gets the whole list and this item's position, which is captured
					// as final for the listener.
					mExtension.invokeAction(mClickAction, mData, position);
				}
            });
            convertView.setEnabled(true);
            
            return convertView;
        } 
    };
    @Override  
    protected void dispatchSetPressed(boolean pressed) {  
        // setPressed 將核心機制把向下傳遞的動作攔下 這樣才做的到自已實作handle  
        return;
    }  
    
    /**
     * Forwards to the default, so the setSelected(true) in addListData still reaches the rows and
     * item views.
     */
    public void dispatchSetSelected(boolean pressed) {  
        super.dispatchSetSelected(pressed);  
    }  

}
