/*
 * Lays adapter views side by side in a horizontal LinearLayout inside a scroll view. It keeps
 * selection as each view's own selected flag instead of list selection state. Each rebuild
 * replaces all children, so a child's index equals its adapter position, and getSelection,
 * getSelectedItems and click handling all rely on that match. A click toggles the tapped view,
 * clears the others in single choice mode, and then forwards the child index to the item click
 * listener. Only setAdapter and onDataChanged refresh the children, because adapter changes are
 * not observed.
 */
package com.ralrara.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListView extends HorizontalScrollView implements View.OnClickListener{

	static final String TAG = HorizontalListView.class.getName();
	
	/**
	 * Padding in pixels applied to every side of each item view.
	 */
	static final int PAD = 5;
	
	ListAdapter _adapter;
	
	Context _ctx;
	LinearLayout _content;
	LinearLayout Space_Linear;
	private int maxScreenWidth=854;
	private int screenWidth;
	AdapterView.OnItemClickListener oicl;
	
	/**
	 * Single choice is the default; any other mode lets several views be selected at once.
	 */
	int _choiceMode = ListView.CHOICE_MODE_SINGLE;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context)
    {
    	_ctx = context;
    	MLog.enable(TAG);
    	_content = new LinearLayout(_ctx);
    	_content.setOrientation(LinearLayout.HORIZONTAL);
    	_content.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,  FrameLayout.LayoutParams.WRAP_CONTENT));
    	addView(_content);

    }

    public List<Boolean> getSelection()
    {
    	List<Boolean> res = new ArrayList<Boolean>(_content.getChildCount());
    	for(int i = 0; i< _content.getChildCount(); i++)
    	{
    		res.add(_content.getChildAt(i).isSelected());
    		
    	}
    	
    	return res;
    }

    public List<Object> getSelectedItems()
    {

    	// Null when no adapter is set; otherwise the adapter items whose views are selected, in
    	// position order.
    	List<Object> res = null;
    	if(_adapter != null)
    	{
    		res = new ArrayList<Object>(_content.getChildCount());
    		for(int i = 0; i< _content.getChildCount(); i++)
    		{
    			if(_content.getChildAt(i).isSelected())
    				res.add(_adapter.getItem(i));
    			
    		}
    	}
    	
    	return res;
    	
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener li)
    {
    	oicl = li;
    }
    
    public void setAdapter(ListAdapter a)
    {
    	
    	_adapter = a;
    	
    	rebuildChildren();
    }
    
    public void onDataChanged()
    {
    	rebuildChildren();
    }

    public ListAdapter getAdapter()
    {
    	return _adapter;
    }
    
    public void setChoiceMode(int cm)
    {
    	_choiceMode = cm;
    }
    
    private void rebuildChildren()
    {
    	if(_adapter != null)
    	{
    		int n = _adapter.getCount();

    		View v;
    		int p = PAD;
    		// Dropping the old views also drops their selected flags, so any selection is lost on
    		// rebuild.
    		_content.removeAllViews();
    		MLog.i(TAG,"getScreenHeight","---->"+screenWidth);

    		for(int i = 0; i < n; i++)
    		{
    			
    			// No convert view is passed, so the adapter creates every item view anew.
    			v =_adapter.getView(i, null, _content);
    			
    			v.setPadding(p, p, p, p);
    			_content.addView(v);
    			
    			// The strip handles each item's clicks itself, replacing any click listener the
    			// adapter set on the view.
    			v.setOnClickListener(this);
    		}
    		invalidate();
    	}
    }
    
    public View getChild(int ix)
    {
    	
    	return _content.getChildAt(ix);
    
    }
    
    public void printLayers(){
    	
    	for(int i = 0;i< _content.getChildCount(); i++)
    	{
    		
    		View v = _content.getChildAt(i);
    		MLog.i(TAG, "content child: "+v);
    		if(v instanceof FrameLayout)
    		{
    			
    			FrameLayout fl = (FrameLayout)v;
    			for(int ci = 0;ci<fl.getChildCount(); ci++)
    			{
    				View fv = fl.getChildAt(ci);
    				// Frame children are only logged: the window thumbnails (DummyWebView) that printed
    				// their page here went with the old window model.
    				MLog.i(TAG, "frame child: "+fv);
    				
    			}
    		}
    		
    	}    	
    	
    }

    
    public View getSelectedView()
    {
    	return null;
    }

    public void setSelection(int position)
    {
    	// Asks the scroll view to bring the child at that position into view; selected flags are
    	// not changed.
    	requestChildFocus(getChild(position), getChild(position));
    }

    
    private int getViewIndex(View v)
    {
    	int ix = -1;
    	
    	for(int i = 0; i< _content.getChildCount(); i++)
    	{
    		if(_content.getChildAt(i) == v)
    			return i;
    	}
    	
    	// -1 when v is not a direct child of the content row.
    	return ix;
    }
    
	@Override
	public void onClick(View v) {
		
		// Clicking a selected view deselects it and still notifies the listener, so the listener
		// sees the same position for selection and deselection.
		if(v.isSelected())
		{
			v.setSelected(false);
		}
		else{
			
	    	// In single choice, with item 0 selected, tapping item 2 clears item 0 and then
	    	// selects item 2.
	    	if(_choiceMode == ListView.CHOICE_MODE_SINGLE)
	    	{
		    	for(int i = 0; i <_content.getChildCount(); i++)
		    	{
		    		if(_content.getChildAt(i).isSelected())
		    		{
		    			_content.getChildAt(i).setSelected(false);
		    		}
		    	}
	    		
	    	}
	    	v.setSelected(true);
		}

		if(oicl != null)
		{
			int ix = getViewIndex(v);
			if(ix != -1)
			{
				// No AdapterView is passed, so the listener must not rely on its first argument.
				oicl.onItemClick(null, v, ix, 0);
			}
			else
			{
				MLog.i(TAG, "no view found for click");
			}
		}
	}
	
    
}
