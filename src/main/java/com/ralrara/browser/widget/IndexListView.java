/*
 * Stacks a HorizontalListView index strip above a ListView of data and filters the data by the
 * index choice. A tap on an index item collects the selected index items and passes them as an
 * array to the IndexListFilter. A data change clears that choice and passes null instead.
 * setAdapters and setFilter must both be called before the first tap or data change, since those
 * paths use the adapters and filter directly.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public class IndexListView extends LinearLayout {

    /** Index list */
	HorizontalListView _index;
	
	BaseAdapter _iAdapter;
	/** List with data items */
	ListView _data;
	SelectionListAdapter _dAdapter;
	
	/** When index is clicked, data is filtered */
	IndexListFilter _filter;
	
	/** Holds filter values */
	List<Object> _selection;
	
    /**
     * Fires on both selection and deselection, so the filter reruns with whatever is selected
     * after the tap.
     */
    AdapterView.OnItemClickListener _indexClickHandler =
    		new AdapterView.OnItemClickListener()
    		{
				@Override
				public void onItemClick(AdapterView<?> arg0, View itemview, int pos,
						long arg3)
				{
					filterData();
				}
    		};



    Context _ctx;
	public IndexListView(Context c)
	{
		super(c);
		_ctx = c;

		init();
	}

    public IndexListView(Context context, AttributeSet attrs)
    {
         super(context, attrs);
         _ctx = context;

         init();
     }
    
    public ListView getDataListView()
    {
    	return _data;
    }

    public View getIndexListView()
    {
    	return _index;
    }

    public void setFilter(IndexListFilter f)
    {
    	_filter = f;
    }
    
    public void setChoiceMode(int iChoice, int dChoice)
    {
    	_index.setChoiceMode(iChoice);
    	_data.setChoiceMode(dChoice);
    }

    public void notifyDataSetChanged()
    {
    	_iAdapter.notifyDataSetChanged();
    	_index.onDataChanged();
    	// The rebuilt index has no selected views, so the filter receives null to match.
    	_selection = null;
    	_filter.filter(null);
    }
    
    public void setAdapters(BaseAdapter indexAdapter, SelectionListAdapter dataAdapter)
    {
    	_iAdapter = indexAdapter;
    	_dAdapter = dataAdapter;
    	_index.setAdapter(_iAdapter);
    	_index.onDataChanged();
    	_data.setAdapter(_dAdapter);
    }
    
    private void filterData()
    {
    	_selection = _index.getSelectedItems();
    	Object[] sel = new Object[_selection.size()];
    	sel = _selection.toArray(sel);
    	// With index items A, B and C in single choice, tapping B filters with [B]; tapping B
    	// again filters with an empty array, not null.
    	_filter.filter(sel);

    }

	private void init()
	{
		this.setOrientation(VERTICAL);

		LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		// The index strip is created before the data list and added first, which puts it on top in
		// the vertical layout.
		_index = new HorizontalListView(_ctx);

		_index.setLayoutParams(lp2);
		_index.setDrawingCacheBackgroundColor(Color.BLACK);
		_index.setLayoutParams(lp2);
		
		_data = new ListView(_ctx);
		_data.setLayoutParams(lp1);
		_data.setClickable(true);
		_data.setFocusable(true);
		_data.setFocusableInTouchMode(true);
		
		addView(_index);
		addView(_data);
		
		_index.setOnItemClickListener(_indexClickHandler);
		
	}

}
