/*
 * Builds every toolbar extension from the enabled configs and lays their buttons out on the pages
 * of a paging Gallery. Each page is a LinearLayout that holds up to VISIBLE_EXTS buttons.
 * createExtensions makes the extensions and empty pages, add then fills the pages and attaches the
 * views, and MyGestureListener turns touches on the gallery into page flips and button clicks.
 * Selection, page, tab, lifecycle and login events are then passed to every extension in list
 * order. One shared instance is kept per activity.
 */
package com.ralrara.browser.toolbar;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.RelatedTermsNotifier;
import com.ralrara.browser.core.VideoResultNotifier;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

public final class MenuExtensionAdapter {
	private static final String TAG = MenuExtensionAdapter.class.getName();
	
	private ArrayList<MenuExtension> extensions;
	/**
	 * Shared instance, replaced whenever getInstance receives a different activity.
	 */
	private static MenuExtensionAdapter instance;
	protected MyGestureListener myGestureListener;
	private Gallery gallery;
	private View.OnClickListener clickListener;
	private ExtensionGalleryAdapter adapter;
	private MainActivity mMain;
	private int spacing;
	/**
	 * Static, so it applies to every instance. It is read only inside createExtensions.
	 */
	private static boolean verizonUiEnabled = true;
	
	
	/**
	 * Serves the prebuilt page layouts as they are; convertView is ignored, so the gallery never
	 * recycles pages.
	 */
	private class ExtensionGalleryAdapter extends BaseAdapter {
		private ArrayList<View> views;
		
		
		public ExtensionGalleryAdapter() {
			this.views = new ArrayList<View>();
		}

		public void clear() {
			this.views.clear();
		}
		
		public int getCount() {
			return views.size();
		}


		public Object getItem(int position) {
			return views.get(position);
		}


		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			return views.get(position);
		}
		
		public void add(View view) {
			views.add(view);
		}
		
	}
	
	private MenuExtensionAdapter(MainActivity mainActivity) {
		this.mMain = mainActivity;

		MLog.enable(TAG);
		int width = mainActivity.getResources().getDisplayMetrics().widthPixels;
		// Must be set before MyGestureListener is built, because its swipe distance uses it. For
		// example, a width of 480 gives (480 - 20) / 4 = 115.
		spacing = (width - 20) / 4;
		
		/*Setup Extensions for the menu bot*/
		extensions = new ArrayList<MenuExtension>();
		
		myGestureListener = new MyGestureListener(mainActivity);
		adapter = new ExtensionGalleryAdapter();
		createExtensions(mainActivity);
	}
	
	

    /**
     * Fed every gallery touch through onTouch. currItem, scroll and isUp are reset on ACTION_DOWN
     * and read by the gesture callbacks that follow.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        int currItem;
        GestureDetector gDetector;
        Context context;
        int scroll = 0;
		boolean isUp;
        int swipeDist;

        public MyGestureListener() {}

        public MyGestureListener(Context context) {
            this(context, null);
        }

        public MyGestureListener(Context ctx, GestureDetector gDetector) {
            if (gDetector == null) {
                gDetector = new GestureDetector(ctx, this);
            }

            this.context = ctx;
            this.gDetector = gDetector;
    		int width = ctx.getResources().getDisplayMetrics().widthPixels;
    		// For example, width 480 and spacing 115 give 480 - 115 - 75 = 290 px.
    		this.swipeDist = (width - spacing) - 75;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	boolean onFlingHandled = true;
            int movement = 0;
            
            int minFlingVelocity = spacing;
            
           // A fast rightward fling steps back one page, and a fast leftward fling steps forward
           // one, but never past the first or last page. Slower flings go to the base handler.
           if (velocityX > minFlingVelocity) {
                if (currItem != 0)
                    movement = -1;
            }
            else if (velocityX < 0) {
                if (velocityX < -minFlingVelocity && currItem != (adapter.getCount() - 1))
                    movement = 1;
            }
            
            if (movement != 0) {
                gallery.setSelection(currItem + movement, true);
            }
            else
            	onFlingHandled = super.onFling(e1, e2, spacing, 0);
            
            return onFlingHandled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Distance builds up only while the finger is down. Once it passes swipeDist, the
            // scroll is consumed and no longer passed to the base handler.
            if(!isUp) {
            	scroll += distanceX;
            }
            
            // Consume the scroll once the accumulated displacement exceeds swipeDist
            boolean scrollHandled = false;
            if(Math.abs(scroll) > swipeDist)
            	scrollHandled = true;
            else
            	scrollHandled = super.onScroll(e1, e2, distanceX, distanceY);
            
            return scrollHandled;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Forwards the tap to the click listener for the touched button.
        	
            boolean tapped = super.onSingleTapConfirmed(e);
            LinearLayout itemSelected = (LinearLayout) gallery.getSelectedItem();
            
            int x = (int) e.getX();
            int y = (int) e.getY();
            
            Rect touching = new Rect();
            int adjustedX=x;
            int adjustedY=y;
            
            // Shifts x into the selected page's coordinates, then checks its children from last to
            // first. The first child whose hit rect contains the point receives the click
            // listener.
            adjustedX -= (itemSelected.getLeft());
            
            int count = itemSelected.getChildCount();

            for (int i=count; i>=0; i--) {
                View child = itemSelected.getChildAt(i);
                if (child != null) {
                    child.getHitRect(touching);

                    if (touching.contains(adjustedX, adjustedY)) {
                        clickListener.onClick(child);
                        break;
                    }
                }
            }
            
            // The tap is also dispatched to the page itself, whether or not a child matched.
            itemSelected.dispatchTouchEvent(e);
            
            return tapped;
        }

        public boolean onTouch(View v, MotionEvent event) {
            
            if(event.getAction() == MotionEvent.ACTION_UP){
                isUp = true;
            }
                
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                scroll = 0;
                isUp = false;
                // Records the page the gesture started on, so onFling steps relative to it.
                currItem = gallery.getSelectedItemPosition();
            }

            return this.gDetector.onTouchEvent(event);
        }

        public GestureDetector getDetector() {
            return gDetector;
        }
    }

	
	public void createExtensions(MainActivity mainActivity) {
		
		this.extensions.clear();
		this.adapter.clear();
		
		ArrayList<ExtensionConfig> extensionConfigs = ExtensionConfigManager.getInstance().getAllEnabledConfigs();
		
		MenuExtension ext;
		int counter = 0;
		for (ExtensionConfig extConfig : extensionConfigs) {
			MLog.i(TAG, "Creating extension from config: ", extConfig);
			// Local configs choose a subclass by name, ignoring case, and unknown names get
			// NullExt. Any other type becomes a WebExtension.
			if (extConfig.getType().equalsIgnoreCase("local")){
				String name = extConfig.getName();
				if (name.equalsIgnoreCase("Video")){
					ext = new VideoExt(mainActivity, extConfig);
				} else if (name.equalsIgnoreCase("Fireplace")){
					ext = new FireplaceExt(mainActivity, extConfig);
				} else if (name.equalsIgnoreCase("Facebook")){
					ext = new FBWallExt(mainActivity, extConfig);
				} else if (name.equalsIgnoreCase("Popular")){
					ext = new FBRelatedExt(mainActivity, extConfig);
				} else if (name.equalsIgnoreCase("Ideas")){
					ext = new IdeasExt(mainActivity, extConfig);
				} else if (name.equalsIgnoreCase("Share")){
					ext = new ShareExt(mainActivity, extConfig);
				} else if (name.equalsIgnoreCase("Like")){
					ext = new FBLikeExt(mainActivity, extConfig);
				} else if (name.equalsIgnoreCase("Options")){
					ext = new SettingsExt(mainActivity, extConfig);
				} else if (name.equalsIgnoreCase("Verizon")){
					if (!verizonUiEnabled) {
						// A skipped config does not advance counter, so the indexes stay
						// contiguous.
						continue;
					}
					ext = new VerizonExt(mainActivity, extConfig);
				} else {
					ext = new NullExt(mainActivity, extConfig);
				}
			} else {
				ext = new WebExtension(mainActivity, extConfig);
			}
			ext.setIndex(counter);
			extensions.add(ext);
			counter++;
		}

		int width = mainActivity.getResources().getDisplayMetrics().widthPixels;
		spacing = (width - 20) / 4;
		
		
		int totalChild = extensions.size();
	    // Ceiling division gives the page count; for example, 10 extensions at four per page gives
	    // 2 + 1 = 3 pages.
	    int galleryViewCounts = (totalChild/Configurations.VISIBLE_EXTS) + ((totalChild%Configurations.VISIBLE_EXTS)==0 ? 0 : 1);
	    for(int i = 0; i < galleryViewCounts; i++)
	    {
	    	int childCount;
	        if(totalChild>=(i+1)*Configurations.VISIBLE_EXTS)
	        	childCount = Configurations.VISIBLE_EXTS;
	        else
	        	childCount = ((totalChild-Configurations.VISIBLE_EXTS*i))%((i+1)*Configurations.VISIBLE_EXTS);
	            
	        //create a linear layout
	        LinearLayout linearLayout = new LinearLayout(mainActivity);
	        // Each page spans the full screen width, so the gallery shows one page at a time.
	        Gallery.LayoutParams glp = new Gallery.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	        linearLayout.setLayoutParams(glp);
	        
	        adapter.add(linearLayout);
	    }
	    
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Later calls with the same activity return the existing instance; a new activity gets a new
	 * instance.
	 */
	public static MenuExtensionAdapter getInstance(MainActivity mainActivity) {
		// A null argument returns any existing instance. The first call needs a non-null activity,
		// because the constructor reads its resources.
		if(instance == null || (mainActivity != null && instance.mMain != mainActivity)) {
			instance = new MenuExtensionAdapter(mainActivity);
		}
		
		return instance;
	}


	/*
	 * Adds each extension's button to its gallery page and its view
	 * to the view parent.
	 */
	public void add(Gallery btnParent, ViewGroup parent, View.OnClickListener listener) {
		this.clickListener = listener;
		gallery = btnParent;


		int currExtension = 0;
		int currButton = 0;
		// Expects the pages built by createExtensions. It moves to the next page after every
		// VISIBLE_EXTS extensions, so extension i lands on page i / VISIBLE_EXTS.
		while(currExtension < extensions.size()) {
			LinearLayout ll = (LinearLayout)adapter.getItem(currButton);
			MenuExtension extension = extensions.get(currExtension);
			extension.addButton(ll, extensions.size());
			extension.addView(btnParent, parent);
			
			if((++currExtension % Configurations.VISIBLE_EXTS) == 0) {
				currButton++;
			}
		}
		
		gallery.setSpacing(0);
		gallery.setAdapter(adapter);
		btnParent.setOnTouchListener( myGestureListener );
	}
	
	
	public void show(MenuExtension extension) {
		// Integer division maps the list index to its page. An extension not in the list gives -1,
		// which divides to page 0.
		int position = extensions.indexOf(extension);
		position = position / Configurations.VISIBLE_EXTS;
		
		if (gallery.getSelectedItemPosition() != position) {
			gallery.setSelection(position, true);
		}
	}
	
	// Common Notifiers
	public VideoResultNotifier getVideoResultNotifierExt() {
		// Returns the first extension that implements the interface, or null if none does.
		for(MenuExtension extension : extensions) 
			if(extension instanceof VideoResultNotifier) 
				return (VideoResultNotifier) extension;
		
		return null;
	}
	
	public RelatedTermsNotifier getRelatedTermsNotifierExt() {
		for(MenuExtension extension : extensions) 
			if(extension instanceof RelatedTermsNotifier) 
				return (RelatedTermsNotifier) extension;
		
		return null;
	}
	
	public boolean onExtensionSelected(int viewId) {
		// Every matching id is toggled, and every other extension is closed. The result tells
		// whether any extension matched.
		boolean delegated = false;
		// Toggle the extension whose id matches, close all others
		for (MenuExtension extension : extensions) {
			int extensionId = extension.getId();
			if (extensionId == viewId) {
				delegated = true;
				extension.toggle(false);
			}
			else {
				extension.close();
			}
		}
		
		return delegated;
	}
	
	public void onConfigurationChanged(boolean landscape) {
		int width = mMain.getResources().getDisplayMetrics().widthPixels;
		// Resizes every page to the new screen width before the extensions update their own cached
		// sizes.
		for (int i = 0; i < adapter.getCount(); i++) {
			LinearLayout ll = (LinearLayout) adapter.getItem(i);
			Gallery.LayoutParams glp = new Gallery.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(glp);		
        }
		
		for (MenuExtension extension : extensions) {
			extension.onConfigurationChanged(landscape);
		}
	}
	
	public void rePopupExtension() {
		for (MenuExtension ext : extensions) {
			// Reopens only the first extension still marked as showing: it scrolls to that
			// extension's page, then shows it with isAuto set, so no click is logged.
			if (ext.isShowing) {
				show(ext);
				ext.show(true);
				break;
			}
		}
	}
	
	public void closeAll() {
		for (MenuExtension ext : extensions) {
			// Uses hide() rather than close(), so isShowing survives for rePopupExtension.
			ext.hide();
		}
	}
	
	public void onPageStart(String url) {
		for (MenuExtension ext : extensions) {
			ext.onPageLoadStart(url);
		}
	}
	
	public void onPageFinish(String url) {
		for (MenuExtension ext : extensions) {
			ext.onPageLoadFinish(url);
		}
	}
	
	public void onTabChanged(String url) {
		for (MenuExtension ext : extensions) {
			ext.onTabChanged(url);
		}
	}

	public void pauseExtensions() {
		for (MenuExtension ext : extensions) {
			ext.pause();
		}
	}
	
	public void resumeExtensions() {
		for (MenuExtension ext : extensions) {
			ext.resume();
		}
	}
	
	// Misc events

	// Fb
	public void onFBLogin(String url) {
		// Only extensions that implement FbEventListener receive the event.
		for (MenuExtension ext : extensions) {
			if (ext instanceof FbEventListener) {
				((FbEventListener)ext).onLogin(url);
			}
		}
	}
	
	public void onFBLogOut() {
		for (MenuExtension ext : extensions) {
			if (ext instanceof FbEventListener) {
				((FbEventListener)ext).onLogOut();
			}
		}
	}

	
	// Others
	
	/**
	 * Whether the Verizon extension gets a button (property VERIZON_UI_ENABLED); read when the
	 * extensions are created.
	 */
	public static void setVerizonUiEnabled(boolean enabled)
	{
		verizonUiEnabled = enabled;
	}
	
	public int getTotalExtensions() {
		return extensions.size();
	}
}
