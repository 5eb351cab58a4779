/*
 * Builds the tab switcher grid shown by Main. init sizes the cells from the screen, reads the tab
 * list from TabManager and fills a GridView with one TabItem cell per tab, plus a trailing add-tab
 * cell while the count is below TabManager.MAX_TABS. Tapping a cell selects that tab or opens a
 * new one with Main's start URL, then closes the screen. A cell's close button fades it out, after
 * which the tab is removed from TabFlowMapper, TabManager and the adapter, and later cells are
 * renumbered. Each cell's thumbnail is rendered from its WebView's picture and handed to the cell
 * through a Handler.
 */
package com.ralrara.browser.core.tabs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.utils.MLog;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class TabsScreen {
	private static final String TAG = TabsScreen.class.getName();

	public static final int COLS_IN_PORTRAIT = 3;
	public static final int COLS_IN_LANDSCAPE = 5;

	private TabAdapter tabAdapter;
	private GridView tabGrid;
	private ArrayList<Tab> tabList;
	
	private Main main;
	
	private int heightPixels;
	private int widthPixels;
	private int itemWidth;
	private int itemHeight;
	
	public TabsScreen(Main main) {
		this.main = main;
		MLog.enable(TAG);
		init();
	}
		
	/**
	 * initializes the gridview with the required data
	 */
	private void init() {		
		
		heightPixels = main.getResources().getDisplayMetrics().heightPixels;
	    widthPixels = main.getResources().getDisplayMetrics().widthPixels;
	    
		int col = COLS_IN_PORTRAIT;
		int row = 4;

		// The shorter screen side is always split into 3 columns and the longer into 4 rows, so
		// cells keep portrait proportions in either orientation. For 480x800 px at density 1.5,
		// dip(37) is 56, giving cells of 424/3 = 141 by 744/4 = 186 px.
		int w = widthPixels < heightPixels ? widthPixels : heightPixels;	
		int h = heightPixels > widthPixels ? heightPixels : widthPixels;
		
		int padding = 37;
		w = w - dip(padding);
		h = h - dip(padding);
		
		itemWidth = w / col;
		itemHeight = h / row;
		
		// Only when both sides exceed 600 px are the cells shrunk by 30 px each way.
		if(widthPixels > 600 && heightPixels > 600) {
			itemWidth = itemWidth - 30;
			itemHeight = itemHeight - 30;
		}

		// tabList must be set before the adapter is built, since TabAdapter and every TabItem read
		// its size.
		TabManager.getInstance().prepareTabsSelectorData();
		tabList = TabManager.getInstance().getTabs();
		tabAdapter = new TabAdapter();

		View v = main.getLayoutInflater().inflate(R.layout.tabgrid, null);
		tabGrid = (GridView) v.findViewById(R.id.tabgrid);
		tabGrid.setBackgroundResource(R.color.black);
		tabGrid.setAdapter(tabAdapter);
		tabGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position equal to tabList.size() is the trailing add-tab cell. Choosing the
				// already current tab skips selectTab, and the screen closes in every case.
				if (position != tabList.size()) {
					int selectedTabIndex = ((TabItem) tabAdapter.getItem(position)).tabIndex;
					if(selectedTabIndex != TabManager.getInstance().getCurrentTabIndex())
						TabManager.getInstance().selectTab(selectedTabIndex);
				} 
				else {					
					TabManager.getInstance().openTabFromLongPress(main.getStartURL());
				}
				
				main.closeTabsScreen();
			}
		});		
				
		tabGrid.setColumnWidth(itemWidth);
	}
	
	public GridView getTabGrid() {
		return tabGrid;
	}
	
	/**
	 * The tab index is looked up again by view when the fade ends, because earlier removals may
	 * have renumbered this cell since pos was captured; pos is used only when no cell holds the
	 * view. The fade starts after 200 ms and runs 400 ms. The tab is then removed from the mapper,
	 * then TabManager, then the adapter.
	 */
	private void showFadeAnimation(final View view,float fromAlpha, float toAlpha,final int pos) {
		AnimationSet animationSet = new AnimationSet(true);			
		AlphaAnimation fadeoutAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		fadeoutAnimation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation animation) {
				int index = pos;
				for (TabItem item : tabAdapter.list) {
					if (item.view == view)
						index = item.tabIndex;
				}
				TabFlowMapper.getInstance().removeChildTab(index);
				TabManager.getInstance().removeTab(index);
				tabAdapter.remove(index);
				
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}});
		animationSet.addAnimation(fadeoutAnimation);
		animationSet.setStartOffset(200);
		fadeoutAnimation.setDuration(400);
		view.startAnimation(animationSet);
		view.setVisibility(View.INVISIBLE);
	}
	
	private class TabAdapter extends BaseAdapter {
		private ArrayList<TabItem> list = new ArrayList<TabItem>();

		public TabAdapter() {
			// With 3 tabs and room left, this makes cells 0 to 3, cell 3 being the add-tab cell;
			// with MAX_TABS tabs, no add cell is made.
			int tabSize = tabList.size();
			// room left for the add tab button
			if (tabSize < TabManager.MAX_TABS)
				tabSize++;
			
			for (int i = 0; i < tabSize; i++) {
				list.add(new TabItem(i));
			}
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each position returns its own prebuilt view rather than reusing convertView; layout size
		 * and padding are applied only when no convertView is given.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TabItem item = list.get(position);
			View v = item.view;
			if (convertView == null) {
				AbsListView.LayoutParams params = new AbsListView.LayoutParams((itemWidth),(itemHeight));
				v.setLayoutParams(params);
				v.setPadding(2, 2, 2, 2);
			}
			return v;
		}
		
		/**
		 * Cells after pos get their index lowered by one. Every cell, including the one at pos,
		 * refreshes its close button and highlight against the current tabList size and current
		 * tab.
		 */
		public void remove(int pos) {
			for (int i = 0; i < list.size(); i++) {
				TabItem item = list.get(i);
				if (i > pos)
					item.resetTabIndex(item.tabIndex - 1);
				item.setCloseButtonVisibility();
				item.setHighlighted();
			}

			// When tabList holds one fewer than MAX_TABS, a new add-tab cell is appended after the
			// removal.
			boolean addNewButton = tabList.size()+1 == TabManager.MAX_TABS ? true : false;
						
			list.remove(pos);			

			if (addNewButton) {
				TabItem item = new TabItem(7);
				item.view.setLayoutParams(new AbsListView.LayoutParams(itemWidth,itemHeight));
				item.view.setPadding(2, 2, 2, 2);
				list.add(item);
			}
			
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to nearest: 37 at density 1.5 gives
	 * 55.5 + 0.5, which becomes 56.
	 */
	private int dip(int dips) {
		float scale = main.getResources().getDisplayMetrics().density;
		return (int) (dips * scale + 0.5f);
	}
	
	private class TabItem {		
		int tabIndex;
		View view;
		
		/**
		 * Bound to the thread that builds the cell; it puts the bitmap carried in each message
		 * into the cell's picture view.
		 */
		Handler h = new Handler() {
			@Override
			public void handleMessage(Message m) {
				ImageView tabView = ((ImageView) view.findViewById(R.id.pic));				
				tabView.setImageBitmap((Bitmap) m.obj);				
			}
		};
		
		/**
		 * Every touch is consumed; only ACTION_UP hides the cell and starts its fade-out and
		 * removal.
		 */
		private View.OnTouchListener closeTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					view.setVisibility(View.GONE);
					showFadeAnimation(view,1,0,tabIndex);
					return true;
				}
				return true;				
    		}				
		};
		
		private void setCloseButtonVisibility() {
			ImageView closeButton = (ImageView) view.findViewById(R.id.close); // if only one tab present or if it is add tab button, no need to show closing option
			if (tabList.size() == 1 || tabIndex == tabList.size()) {
				closeButton.setVisibility(View.GONE);
			} else {				
				closeButton.setVisibility(View.VISIBLE);
				closeButton.setOnTouchListener(closeTouchListener);
			}
		}

		/**
		 * An index equal to tabList.size() builds the add-tab cell with a centred icon. Any other
		 * index shows that tab's title, its favicon (scaled to 22x22 when it has positive width
		 * and height) and a thumbnail.
		 */
		public TabItem(int tabIndex) {
			this.tabIndex = tabIndex;
			view = main.getLayoutInflater().inflate(R.layout.tabitem, null);
			Tab tab = null;

			ImageView tabPic = (ImageView) view.findViewById(R.id.pic);
			TextView title = (TextView) view.findViewById(R.id.title);
			String titleStr = "Add new tab";
			if (tabIndex != tabList.size()) {
				tab = tabList.get(tabIndex);
				tabPic.setScaleType(ImageView.ScaleType.MATRIX);
			} else {
				tabPic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				tabPic.setImageResource(R.drawable.add_tab);
				title.setGravity(Gravity.CENTER_HORIZONTAL);
			}			

			if (tab != null) {
				titleStr = tab.getTitle();
										
				final WebView tabView = tab.getWebView();
				if(tabView != null) {															
						ImageView tabFavicon = (ImageView) view.findViewById(R.id.favicon);
						Bitmap favicon;
						try {
							favicon = tabView.getFavicon();
							if(favicon!=null)
							{
								if(favicon.getWidth()>0 && favicon.getHeight()>0)
									favicon=Bitmap.createScaledBitmap(favicon, 22, 22, true);
								tabFavicon.setImageBitmap(favicon);
							}
						}
						 catch (Exception e) {
							MLog.e(TAG, "Exception in setting tab favicon.", e);
						}						
					// Renders the page picture into a full-screen RGB_565 bitmap on the UI thread,
					// where WebView calls must run. Errors as well as exceptions are caught, so a
					// failed thumbnail only leaves the image empty.
					Thread t=new Thread()
					{
						public void run()
						{
							try {	
								
								
								final Picture thumbnail = tabView.capturePicture();
								
								if(thumbnail != null) {
					        		Bitmap thumbnailBmp=null;
		        		
									// The bitmap is screen-sized, so the drawn page picture is
									// clipped to the screen's pixel dimensions.
									thumbnailBmp = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.RGB_565);

									// set the thumbnail density through reflection
	                                try
				        			{
				        				Method m=thumbnailBmp.getClass().getDeclaredMethod("setDensity", new Class[]{int.class});
								        if(m!=null)
								        {
								        	m.invoke(thumbnailBmp, new Object[]{480});
								        }
				        			} catch (Exception e) 
				        			{}
				        			
	                                
									Canvas canvas = new Canvas(thumbnailBmp);
							        canvas.drawPicture(thumbnail);
							        Message m=new Message();
							        m.obj=thumbnailBmp;
							        h.sendMessage(m);
								}
								
							} catch(Exception e) {
								MLog.e(TAG, "Exception in setting webview thumbnail", e);
							} catch (Error e) {
								MLog.e(TAG, "Error in setting webview thumbnail", e);
							}
						}
					};
					main.runOnUiThread(t);
				}
			}
			
			title.setText(titleStr);
			setCloseButtonVisibility();
			setHighlighted();
		}

		public void resetTabIndex(int tabIndex) {
			this.tabIndex = tabIndex;
		}

		/**
		 * The current tab gets an orange background with 3 dip padding, which shows as a thicker
		 * frame; the add-tab cell is black and other cells are white, both with 1 dip.
		 */
		public void setHighlighted() {
			View v = view.findViewById(R.id.root);
			int padding = dip(1);
			if (tabIndex == TabManager.getInstance().getCurrentTabIndex()) {
				v.setBackgroundResource(R.color.orange);
				padding = dip(3);
			} else if(tabIndex == tabList.size()) {
				v.setBackgroundResource(R.color.black);
			}
			else { 
				v.setBackgroundResource(R.color.white);
			}
			v.setPadding(padding, padding, padding, padding);
		}
	}
}
