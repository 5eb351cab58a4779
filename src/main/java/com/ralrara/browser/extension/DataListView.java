/*
 * Shows a list of DO items as a ListView whose rows are built from a layout supplied by an
 * Extension. setItemLayoutId and setItemClickActionId store ids that are read later, when rows are
 * drawn or clicked. setListData installs a new adapter and click listener, so it must be called
 * before the list can show rows. The adapter asks the Extension to build new row views or fill
 * recycled ones. Each click passes the tapped item to the Extension's action.
 */
package com.ralrara.browser.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

public class DataListView extends ListView
{
    //static
    static final String TAG = DataListView.class.getName();
    
    //instance vars
    ArrayList<DO> _data;
    Extension _extension;
    String _dataTypeName;
    String _itemClickActionId;
    String _itemLayoutId;
    DataListAdapter _adapter;
    
    public DataListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public DataListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public DataListView(Context context)
    {
        super(context);
        init();
    }
    
    private void init()
    {
        MLog.disable(TAG);
        setFocusableInTouchMode(true);
        setFocusable(true);
        setClickable(true);
    }
    
    public void setItemLayoutId(String id)
    {
        _itemLayoutId = id;
    }
    
    public void setItemClickActionId(String id)
    {
        _itemClickActionId = id;
    }
    
    public void setListData(Extension ext, ArrayList<DO> data)
    {
        _extension = ext;
        MLog.i(TAG, "set list data ", data);
        // The list is kept by reference. The adapter and click listener read it live, so changes
        // to it show up without calling setListData again.
        _data = data;
        MLog.i(TAG, "data", _data);
        _adapter = new DataListAdapter();
        setAdapter(_adapter);
        // The click position indexes straight into _data, and the item goes to the action named by
        // _itemClickActionId at click time.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                DO item = _data.get(pos);     
                _extension.invokeAction(_itemClickActionId, item);
            }
        });
    }
    
    public void setDataName(String n)
    {
        _dataTypeName = n;
    }
    
    public String getListDataName()
    {
        return _dataTypeName;
    }
    
    class DataListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return _data.size();
        }

        @Override
        public Object getItem(int position)
        {
            return _data.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so row ids cannot tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = null;
            DO item = _data.get(position);
            // A recycled row is refilled from the same layout rather than rebuilt. New views are
            // built only when there is nothing to reuse.
            if (convertView != null)
            {
                //reuse
                MLog.i(TAG, "set values for view ", position);
                DO layout = _extension.getLayoutById(_itemLayoutId);
                _extension.setValues(convertView, layout, item);
                v = convertView;
            }
            if (v == null)
            {
                //new
                MLog.i(TAG, "building view for data ", item);
                DO layout = _extension.getLayoutById(_itemLayoutId);
                v = _extension.buildView(layout, item);
                // Only newly built rows get the selector background. Recycled rows keep the one
                // they already have.
                v.setBackgroundResource(android.R.drawable.list_selector_background);
            }
            return v;
        }
    }
}
