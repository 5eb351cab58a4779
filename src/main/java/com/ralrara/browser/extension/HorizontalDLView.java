/*
 * Lays out data-driven item views in one horizontally scrolling row. Each addListData call wraps
 * its DO list in a DataListAdapter, has the Extension build one view per item, and appends those
 * views to the same inner LinearLayout, so later calls add to earlier ones rather than replacing
 * them. Clicking an item view asks that adapter's Extension to run the adapter's click action with
 * the item's DO. The view keeps pressed state from reaching its children, while selected state
 * still passes through.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

public class HorizontalDLView extends HorizontalScrollView {
	static final String TAG = "dlview";

	/**
	 * Holds one adapter per addListData call, in call order; nothing here removes entries.
	 */
	ArrayList<DataListAdapter> _adapters;
	/**
	 * Sole child of the scroll view. Every item and header view goes here, so its child count is
	 * the total of everything added so far.
	 */
	LinearLayout		mContentView;
	String _dataTypeName;
	String _itemLayoutId;
	String _itemClickActionId;
	ArrayList<DO>		_data;
	
	Context 			mContext;
	Extension			mExtension;
	AdapterView.OnItemClickListener 	mOnItemClickListener;
	
	DataListAdapter 	mAdapter;
	
	public HorizontalDLView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public HorizontalDLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public HorizontalDLView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Changes the inner row's orientation; init starts it as HORIZONTAL.
	 */
	public void setOrientation(int orient) {
		mContentView.setOrientation(orient);
	}
	
	public void setItemLayoutId(String id) {
		_itemLayoutId = id;
	}
	public String getItemLayoutId() {
		return _itemLayoutId;
	}
	public void setItemClickActionId(String id) {
		_itemClickActionId = id;
	}
	public String getItemClickActionId() {
		return _itemClickActionId;
	}
	public void setOnItemClickListener(AdapterView.OnItemClickListener ocl) {
		mOnItemClickListener = ocl;
	}
	/**
	 * ext is also kept in mExtension, so the last call's Extension is the one stored there, but
	 * each item's click uses the Extension held by its own adapter.
	 */
	public void addListData(Extension ext, ArrayList<DO> data, String itemLayout, String itemAction) {
		mExtension = ext;
		MLog.i(TAG, "add list data ", data);
		// The current child count becomes the adapter's start position: after three items have
		// been added, a second call starts at 3. Headers added with addListView are counted too.
		int total = mContentView.getChildCount();
		DataListAdapter adapter = new DataListAdapter(ext, itemLayout, itemAction, data, total);
		_adapters.add(adapter);
		updateData(adapter);
		
		refreshDrawableState();
		setSelected(true);
		requestLayout();
	}
	/**
	 * The header is appended after any views already in the row, so call this before addListData
	 * to place it first.
	 */
	public void addListView(View header) {
		mContentView.addView(header);
	}
	
	public void notifyDataSetChanged() {
	}
		
    /**
     * dispatchSetPressed below stops pressed state from reaching the children, so this walks them
     * and clears it on each one directly.
     */
    private void clearSelection() {
    	for (int i=0; i<mContentView.getChildCount(); i++) {
    		View v = mContentView.getChildAt(i);
    		v.setPressed(false);
    	}
    }

	/**
	 * Builds every item at once, with no convertView and no parent, so getView always takes its
	 * build branch and no view is reused.
	 */
	private void updateData(final DataListAdapter adapter) {
		for (int i=0; i<adapter.getCount(); i++) {
			View v = adapter.getView(i, null, null);
			// Captured on each pass so that each listener fires with its own item, not the last
			// one.
			final DO item = (DO) adapter.getItem(i);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MLog.i(TAG, "click on button");
					adapter.mExtension.invokeAction(adapter.mClickAction, item);
				}
			});
			mContentView.addView(v);
		}
	}
	
	public void setDataName(String n) {
		_dataTypeName = n;
	}
	public String getListDataName() {
		return _dataTypeName;
	}

    
    class DataListAdapter extends BaseAdapter {
        Extension 		mExtension;
        String 			mLayout;
        String 			mClickAction;
        ArrayList<DO> 	mData;
        int startPos;
        public DataListAdapter(Extension ext, String itemLayout, String action, ArrayList<DO> data, int start) {
        	mExtension = ext;
        	mLayout = itemLayout;
        	mClickAction = action;
        	// A null list becomes an empty one, so getCount returns 0 and no views are built.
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
            // Every item reports id 0, so items can only be told apart by position.
            return 0;
        }
        /** 
         * @see android.widget.ListAdapter#getView(int, View, ViewGroup) 
         */ 
        @Override 
        public View getView(final int position, View convertView, ViewGroup parent) { 
    		final DO item = mData.get(position);
            View v;
            
            // A view that is passed in is refilled from the layout definition with setValues
            // instead of being rebuilt; only newly built views get the selector background.
            if (convertView instanceof View) {
            	DO layout = mExtension.getLayoutById(mLayout);
            	mExtension.setValues(convertView, layout, item);
            } else {
                v = null;
                if (v == null) {
                	DO layout = mExtension.getLayoutById(mLayout);
                	convertView = mExtension.buildView(layout, item);
                }
                
                convertView.setBackgroundResource(android.R.drawable.list_selector_background);
            }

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
     * Only forwards to the default, so selected state, unlike pressed state, still reaches the
     * children when addListData calls setSelected(true).
     */
    public void dispatchSetSelected(boolean pressed) {  
        super.dispatchSetSelected(pressed);  
    }  
  
	/**
	 * Every constructor calls this, so mContentView and _adapters exist before any setter or
	 * addListData runs.
	 */
	private void init(Context ctx) {
		MLog.enable(TAG);
		setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		mContext = ctx;
		mContentView = new LinearLayout(mContext);
		// A WRAP_CONTENT width lets the row grow past the screen width, which gives the horizontal
		// scroll view something to scroll.
		mContentView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mContentView.setOrientation(LinearLayout.HORIZONTAL);
		addView(mContentView);
		this.setChildrenDrawingCacheEnabled(false);
		this.setFocusableInTouchMode(false);
		this.setFocusable(false);
		_adapters = new ArrayList<DataListAdapter>();

		this.setClickable(true);
	}
	
};
