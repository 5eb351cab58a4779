/*
 * Builds the bottom menu bar from one layout added to the host view. It holds a gallery of
 * extension items filled by a shared MenuExtensionAdapter, a dots indicator that tracks the
 * selected item, and an item-count bar. Showing and hiding toggle the gallery and the count bar
 * together, and isMenuShowing reads the gallery alone. Page, tab, lifecycle, login and
 * configuration events are forwarded to the adapter. An optional handle view is revealed when the
 * bar is closed and, in this class, hidden when it is shown; tapping it shows the bar.
 */
package com.ralrara.browser.core;

import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrara.browser.toolbar.MenuExtensionAdapter;
import com.ralrara.browser.toolbar.ResourceMappings;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.Dots;

import java.util.List;

public class MenuBar {

	private static final String TAG = "mbar";
	private MainActivity mMain;
	private ViewGroup mMenuView;
	private Gallery mBottomBar;
	private ViewGroup mBarHost;
	private MenuExtensionAdapter  menuExtensionAdapter;
	private View mItemCountBar;
	/**
	 * Lists activities that can receive a share. On every bind it loads each one's label and icon
	 * from the package manager.
	 */
	class ShareAdapter extends BaseAdapter {
		List<ResolveInfo> mData;

		public ShareAdapter(List<ResolveInfo> infos) {
			mData = infos;
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int pos) {
			return mData.get(pos);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(mMain).inflate(ResourceMappings.layout.share_item, null);
			}
			TextView text = (TextView) convertView.findViewById(ResourceMappings.id.text);
			ImageView icon = (ImageView) convertView.findViewById(ResourceMappings.id.icon);
			ResolveInfo info = mData.get(pos);
			Drawable idraw = info.loadIcon(mMain.getPackageManager());
			CharSequence label  = info.loadLabel(mMain.getPackageManager());
			text.setText(label);
			icon.setImageDrawable(idraw);
			return convertView;
		}

	}

	public MenuBar(MainActivity main, ViewGroup barHost) {
		mMain = main;
		mBarHost = barHost;
		// init runs from the constructor, so mMain and mBarHost must be set before it.
		init();
	}
	private View handle;
	
	private void init() {
		MLog.enable(TAG);
		mMenuView = (ViewGroup) LayoutInflater.from(mMain).inflate(ResourceMappings.layout.menubar, null);
		// Returning false lets touches on the host pass on to whatever would handle them.
		mBarHost.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
                return false;
			}
		});
        mItemCountBar =mMenuView.findViewById(ResourceMappings.id.dots_holder);
        mItemCountBar.setVisibility(View.GONE);
        // The count bar takes every touch, so taps on it do not reach views underneath.
        mItemCountBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Consume the touch event.
				return true;
			}
			
		});
        mBottomBar = (Gallery) mMenuView.findViewById(ResourceMappings.id.menuitem_gallery);
        // With fling callbacks off, item-selected events fire once the gallery settles rather than
        // for each item it passes.
        mBottomBar.setCallbackDuringFling(false);
        menuExtensionAdapter = MenuExtensionAdapter.getInstance(mMain);
        menuExtensionAdapter.add(mBottomBar, mMenuView, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // If the adapter reports that the extension was not handled, the whole bar is
               // dismissed.
               if ( !menuExtensionAdapter.onExtensionSelected(v.getId())) {
                   dismiss();
               }
            }
        });
		final Dots dots = (Dots) mMenuView.findViewById(ResourceMappings.id.menuitem_dots);
		// The dot count is read after add has filled the gallery's adapter, so it matches the
		// items just added.
		dots.setTotal(mBottomBar.getAdapter().getCount());
		mBottomBar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parentView, View view, int pos, long id) {
				dots.setSelected(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				dots.setSelected(0);
			}
		});
		// The bar starts hidden; show or onPageStart reveals it.
		mBottomBar.setVisibility(View.GONE);
		mBarHost.addView(mMenuView);
		// The adapter gets the current orientation once at start; later changes arrive through
		// onConfigurationChanged.
		onConfigurationChanged(mMain.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Hides the bar and its extensions and, when a handle is set, shows the handle so the bar can
	 * be reopened; dismiss does the same without touching the handle.
	 */
	public void close(){
		MLog.i(TAG, "close");
		hideBottomBar();
		hideAllExtensions();
 		if (handle != null) {
 			handle.setVisibility(View.VISIBLE);
 		}
	}

    public void dismiss(){
	    MLog.i(TAG, "dismiss");
        hideBottomBar();
        hideAllExtensions();
    }
	
	protected void hideAllExtensions() {
	    menuExtensionAdapter.closeAll();
	}

	public boolean isMenuShowing() {
		return mBottomBar.getVisibility() == View.VISIBLE ;
	}

	protected void showBottomBar() {
		MLog.i(TAG, "show bottom bar");
		mBottomBar.setVisibility(View.VISIBLE);
		mItemCountBar.setVisibility(View.VISIBLE);
		// Each time the bar appears, the adapter is asked to pop its extension up again.
		menuExtensionAdapter.rePopupExtension();
	}

	public void show() {
		if (handle != null) {
			handle.setVisibility(View.GONE);
		}
		showBottomBar();
	}

	public void hideBottomBar() {
		MLog.i(TAG, "hide bottom bar");
		mBottomBar.setVisibility(View.GONE);
		mItemCountBar.setVisibility(View.GONE);

	}

	public void onPageStart(String url) {
	    menuExtensionAdapter.onPageStart(url);
        // Every page start shows the bar again, through whichever show the instance overrides.
        show();
	}

	public void onPageFinish(String url) {
	    menuExtensionAdapter.onPageFinish(url);
	}

	public void onTabChanged(String url) {
	    menuExtensionAdapter.onTabChanged(url);
	}

	public void onActivityPause() {
	    menuExtensionAdapter.pauseExtensions();
	}
	public void onActivityResume() {
	    menuExtensionAdapter.resumeExtensions();
	}

	public void onFBLogin(String user) {
	    menuExtensionAdapter.onFBLogin(user);
	}
	public void updateNotificationCount(int newNotifications){
	    
	}
	
	public void onNotificationClicked(){
		showBottomBar();
	}

	public void doLogOut(){
	    menuExtensionAdapter.onFBLogOut();
		updateNotificationCount(0);
	}
	
	public void onConfigurationChanged(boolean landscape) {
	    menuExtensionAdapter.onConfigurationChanged(landscape);
	}
	
	public VideoResultNotifier getVideoResultListener(){
		return menuExtensionAdapter.getVideoResultNotifierExt();
	}
	public RelatedTermsNotifier getRelatedTermsNotifier(){
		return menuExtensionAdapter.getRelatedTermsNotifierExt();
	}
	/**
	 * Static, so one delay setting is shared by every menu bar instance.
	 */
	static boolean mDelayPopup = true;
	public static void setDelayPopup(boolean value) {
		mDelayPopup = value;
	}

	public static boolean getDelayPopup() {
		return mDelayPopup;
	}
	
	public void setHandle(View v) {
		handle = v;
		// Requires a non-null view. The click calls show through this, so a subclass override such
		// as Menu's runs instead of the base version.
		handle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    MenuBar.this.show();
			}
		});
	}
	
	public View getHandle() {
		return handle;
	}
	
}
