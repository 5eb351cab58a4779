/*
 * Drives the toolbar's video button and its popup from catalog results that reach it through the
 * VideoResultNotifier callbacks. Each result callback clears mVideoHost, fills it with a
 * thumbnail, a site message, a failure layout or the purchase view, and then sets the button's
 * image, text and enabled state. After that it may open the popup through tryToPopUp. Trial data
 * decides whether content, a remaining-time line or the purchase prompt is shown. The
 * catalog-on-demand preference decides between starting a catalog run, showing the popup and
 * showing the separate education view. init must run first, because every other method uses the
 * views and drawables it creates.
 */
package com.ralrara.browser.toolbar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrara.browser.billing.BillingManager;
import com.ralrara.browser.core.CatalogService;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.core.MenuBar;
import com.ralrara.browser.core.Preferences;
import com.ralrara.browser.core.VideoResultNotifier;
import com.ralrara.browser.core.WebViewImpl;
import com.ralrara.browser.extension.DeferredThumbnailView;
import com.ralrara.browser.mediaplayer.MediaPlayerActivity;
import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.widget.HLTouchText;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The button, view, context, isShowing, screenWidth, dip() and the show, close and animateIn
 * behaviour used here are inherited rather than declared in this class.
 */
public class VideoExt extends MenuExtension implements VideoResultNotifier {
	
	private static final String TAG = VideoExt.class.getName();
	
	/**
	 * Product id handed to the billing manager when the trial-status link is tapped. It is static,
	 * so setItemIdVideo changes it for every instance.
	 */
	private static String itemIdVideo = "com.ralrara.video";
	
	/**
	 * Button images for each state: unknown until a result arrives, off for no video, active when
	 * videos were found, hourglass while analyzing (blinking), and info for site messages.
	 * mHighlightDrawable is passed with each as the selected-state overlay.
	 */
	private Drawable mVideoUnknownDrawable;
	private Drawable mNoVideoDrawable;
	private Drawable mVideoHighlightDrawable;
	private Drawable mVideoAnalyzingDrawable;
	private Drawable mVideoInfoDrawable;
	private Drawable mHighlightDrawable;
	
	/**
	 * Content container for the popup. Each result callback calls removeAllViews before adding new
	 * content, so the latest result replaces the previous one.
	 */
	private ViewGroup mVideoHost;
	private ImageView mSfLogo;
	private TextView mTrialStatusView;
	/**
	 * Shown instead of the popup when the user still has auto-cataloging. addView attaches it to
	 * the view host separately from view.
	 */
	private View catalogEducationView;
	/**
	 * Reused purchase prompt. showVideoPurchaseView swaps its title and text and moves it into
	 * mVideoHost.
	 */
	private View videoPurchaseView;
	
	public VideoExt(MainActivity context, ExtensionConfig extension) {
		super(context, extension);
		MLog.enable(TAG);
	}
	
	@Override
	void init() {
		// Both views are built without a parent; addButton and addView place them later.
		button = (HLTouchText) LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_video_button, null);
		view = LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_video_view, null);

		// Returning true consumes every touch, so taps on the panel do not fall through to the
		// page underneath. The two views below do the same.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		
		catalogEducationView = LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_autocatalog_view, null);
		// Starts hidden; only notifyVideoResult makes it visible, and hide and close hide it
		// again.
		catalogEducationView.setVisibility(View.GONE);
		catalogEducationView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		
		videoPurchaseView = LayoutInflater.from(context).inflate(ResourceMappings.layout.menubar_video_purchase_view, null);
		videoPurchaseView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		Button okButton = (Button) videoPurchaseView.findViewById(ResourceMappings.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();				
			}
		});	
		
		mVideoUnknownDrawable = context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_video_unknown);
		mNoVideoDrawable = context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_video_off);
		mVideoHighlightDrawable = context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_video_active);
		mVideoAnalyzingDrawable = context.getResources().getDrawable(ResourceMappings.drawable.hourglass);
		mVideoInfoDrawable = context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_video_info);
		mHighlightDrawable = context.getResources().getDrawable(ResourceMappings.drawable.ic_menu_highlight);
		
		button.setBlinkingImage(mVideoAnalyzingDrawable);
		// Images for the blinking (analyzing) state and the selected state before any result has
		// arrived.
		button.setSelectedImage(mVideoUnknownDrawable, mHighlightDrawable, -1);
		
		// If the service does not offer on-demand cataloging, the button starts with the off
		// image. Otherwise it shows unknown until a result arrives.
		if (!CatalogService.isCatalogOnDemandEnable()) {
			button.setImageAndText(mNoVideoDrawable, "video");
			button.setDisabledImage(mNoVideoDrawable);
		} else {
			button.setImageAndText(mVideoUnknownDrawable, "video");
			button.setDisabledImage(mVideoUnknownDrawable);
		}
		
		
		mVideoHost = (ViewGroup) view.findViewById(ResourceMappings.id.mb_videohost);
		mSfLogo = (ImageView) view.findViewById(ResourceMappings.id.sf_logo_img);
		mTrialStatusView = (TextView) view.findViewById(ResourceMappings.id.trial_status);

		//do not listen any drawable changes for video button
		drawableChangeListener = null;
	}

	/**
	 * Handles a press (isAuto false) or an automatic show, and picks one of three paths: start a
	 * catalog run, switch the user to on-demand mode, or open the popup.
	 */
	@Override
	protected void show(final boolean isAuto) {
		// The button blinks while a catalog run is active (setCatalogLoading or the switch below),
		// so presses made during that time are dropped.
		if (button.isBlinking()) {
			return;
		}
		if (!CatalogService.isCatalogOnDemandEnable()) {
			popup(isAuto);
		} else {
			catalogEducationView.setVisibility(View.GONE);
			WebViewImpl webView = context.getWebView();
			Preferences settings = Preferences.getInstance();
			// Cataloging has not run for this page yet, so this call only starts it; the popup
			// itself is not opened here.
			if (settings.isCatalogOnDemand() && !webView.hasDoneCataloging()) {
				FlurryHelper.logEvent("VIDEO_BUTTON_PRESSED");
				FlurryHelper.logEvent("CATALOG_ON_DEMAND");
				FlurryHelper.logEvent("BUTTON_PRESSED_FROM_TOOLBAR");
				webView.doCatalog();
			} else if (!settings.isCatalogOnDemand()) {
				MLog.i(TAG, "Turning off auto catalog");
				settings.setCatalogOnDemand(true);
				if (!isAuto) {
					showVideoAnimation();
					// Handler() binds to the calling thread's looper, so the delayed runnable runs
					// on the same thread that called show.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							hideVideoAnimation();
							button.setEnabled(true);
							button.setText("video");
							popup(isAuto);
						}
					}, 2000);
				}
			} else {
				popup(isAuto);
			}
		}
		
	}
    /**
     * Opens only when a web view exists and its cataloging has finished; otherwise it returns
     * without any visible change.
     */
    private void popup(boolean isAuto) {
		

		WebViewImpl webView = context.getWebView();
        if (webView == null || !webView.hasDoneCataloging()) {
        	return;
        }
    	
        super.show(isAuto);
	}
    
    /**
     * Opens the popup automatically when a web view exists and one of three conditions holds: the
     * on-demand preference is set, popups are not delayed, or page progress is above 50. For
     * example, with delay on and on-demand off, progress 40 shows nothing, while 51 opens it. It
     * also requires video alerts to be enabled and the popup not already showing.
     */
    private void tryToPopUp() {
		WebViewImpl web = context.getWebView();
		Preferences settings = Preferences.getInstance();
		if (web != null && // web view exists
                (settings.isCatalogOnDemand() || 
						!MenuBar.getDelayPopup() || web.getProgress() > 50)) { 
            MLog.i(TAG, "update progress ready");
            if (settings.isEnableVideoAlert() && !isShowing) {
				context.showMenubar();
				((View)button.getParent()).setVisibility(View.VISIBLE);
				// Closes any other open extension panel before registering this one as shown.
				MenuExtensionAdapter.getInstance(context).closeAll();
				MenuExtensionAdapter.getInstance(context).show(this);
            	// Calls the base show directly, skipping this class's catalog checks in show.
            	super.show(true);
            }
        }    	
    }
    
	@Override
	protected void hide() {
		button.setSelected(false);
		catalogEducationView.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
	}

	@Override
    public void close() {
		// The education view is a separate view from view, so it is hidden here too.
		super.close();
		catalogEducationView.setVisibility(View.GONE);
    }

	@Override
	public synchronized void notifyVideoResult(final ArrayList<DO> missingVideoData, final int videoResults, boolean popup,
		HashMap<String, String> trialStatusData) {
		// the caller's popup request, before catalog settings may suppress it
		boolean isAutoPopup = popup;
		// The service offers on-demand but the user is still on auto-cataloging, so the automatic
		// popup is suppressed. isAutoPopup keeps the request for the education view further down.
		if (CatalogService.isCatalogOnDemandEnable() && !Preferences.getInstance().isCatalogOnDemand()) {
			popup = false;
		}
		View videoView = null;
		if (missingVideoData != null && missingVideoData.size() > 0) {
			// Only the first entry is used. Its child elements are flattened into attrs by name,
			// and a repeated name keeps the last value.
			final DO videoData = missingVideoData.get(0);
			final HashMap<String, String> attrs = new HashMap<String, String>();
			ArrayList<DO> elems = videoData.getElements();
			for(DO ele:elems)
			{
				attrs.put(ele._name, ele._txt);
			}
			// Thumbnail with a minimum size of 160x120 dp, with caching and recycling off, so each
			// result loads its own image.
			DeferredThumbnailView thumbnailView = new DeferredThumbnailView(context);
			thumbnailView.setURL(attrs.get("thumbnail_url"));
			thumbnailView.setMinimumWidth(dip(160));
			thumbnailView.setMinimumHeight(dip(120));
			thumbnailView.setRecyclable(false);
			thumbnailView.setUseCache(false);
			// A tap starts the media player with every attribute copied in as a string extra.
			thumbnailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, MediaPlayerActivity.class);
	    			Iterator<String> keyIter = attrs.keySet().iterator();
	    			while(keyIter.hasNext()) {
    					String key = keyIter.next();
	    				intent.putExtra(key, attrs.get(key));
	    			}
	    			// The player reads the video's size as numbers.
	    			for (String key : new String[] { "videoWidth", "videoHeight" }) {
	    				// Replaces the width and height strings with ints. For example, "640 "
	    				// becomes 640. A missing or non-numeric value throws, and the key is
	    				// removed, so the player gets neither form.
	    				try {
	    					intent.putExtra(key, Integer.parseInt(attrs.get(key).trim()));
	    				} catch (Exception e) {
	    					intent.removeExtra(key);
	    				}
	    			}
	    			context.startActivity(intent);
					FlurryHelper.logEvent("LAUNCHED_MISSING_VIDEOS");
				}					
			});
			// Black frame with 2 dp padding that centres the thumbnail, with 20 dp above and 10 dp
			// below inside the host.
			RelativeLayout layout = new RelativeLayout(context);
			layout.setBackgroundColor(Color.BLACK);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(thumbnailView, layoutParams);
			layout.setPadding(dip(2), dip(2), dip(2), dip(2));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;
			params.topMargin = dip(20);
			params.bottomMargin = dip(10);
			layout.setLayoutParams(params);
			videoView = layout;
		} 
		MLog.i(TAG, "update view: ", videoView,
				" results: ", videoResults, " popup: ", popup); 
		mVideoHost.removeAllViews();
		// Amounts to videoView != null, because videoView is only set when the list is non-empty.
		boolean hasVideo = (missingVideoData != null && missingVideoData.size() > 0 && videoView != null);

		// A missing, blank or "1" isauthorized value counts as authorized. Otherwise expire is
		// read as seconds. A missing or unparsable value becomes 0, which shows the purchase view
		// and returns before the button update or any popup.
		if (trialStatusData != null) {
			String isAuthorized = trialStatusData.get("isauthorized");
			if (isAuthorized == null) {
				isAuthorized = "";
			} else {
				isAuthorized = isAuthorized.trim();
			}
			boolean authorizedStatus = (isAuthorized.equals("1") || isAuthorized.equals("")) ? true : false;
			MLog.i(TAG, "isAuthorized = ", authorizedStatus);
			if (!authorizedStatus) {
				long expire = 0;
				try {
					expire = Long.parseLong(trialStatusData.get("expire").trim());
				} catch (Exception e) {
					MLog.e(TAG, "Expire is empty");
				}
				if (expire <= 0) {
					showVideoPurchaseView(hasVideo);
					return;
				}	
				// A positive expire means an active trial, so the remaining-time line replaces the
				// logo.
				showTrialStatus(trialStatusData);
			} else {
				mSfLogo.setVisibility(View.VISIBLE);
			}
		} else {
			mSfLogo.setVisibility(View.VISIBLE);
			mTrialStatusView.setVisibility(View.GONE);
		}
		
		// With videos and videoResults > 0, the button gets the active icon and the popup is
		// sized. With zero results the popup closes and shows "no video", but the thumbnail stays
		// in the host.
		if (hasVideo) {
			MLog.i(TAG, "video view not null");
			button.setEnabled(true);
			mVideoHost.addView(videoView);
			if (videoResults > 0) {
				button.setImageAndText(mVideoHighlightDrawable, "video");
				button.setSelectedImage(mVideoHighlightDrawable, mHighlightDrawable, -1);
                adjustVideoViewHeight();
			} else {
				close();
				button.setImageAndText(mNoVideoDrawable, "no video");
				button.setSelectedImage(mNoVideoDrawable, mHighlightDrawable, -1);
			}
		} else {
			// No video. The button is disabled unless on-demand is offered and cataloging is done;
			// in that case it stays enabled with the off icon so the user can still open it.
			close();
			button.setText("no video");
			if (!CatalogService.isCatalogOnDemandEnable()) {
				button.setEnabled(false);
			} else {
				if (context.getWebView().hasDoneCataloging()) {
					button.setEnabled(true);
					button.setImageAndText(mNoVideoDrawable, "no video");
				} else {
					button.setEnabled(false);
				}
			}
			mTrialStatusView.setVisibility(View.GONE);
		} 
		// In auto-catalog mode the button stays disabled with the "video" label. When videos were
		// found and the caller asked for a popup, the education view is shown once (skipped if
		// already visible). The return skips tryToPopUp.
		if (CatalogService.isCatalogOnDemandEnable() && !Preferences.getInstance().isCatalogOnDemand()) {
			button.setEnabled(false);
			button.setText("video");
			if (videoResults > 0 && isAutoPopup && 
					catalogEducationView.getVisibility() != View.VISIBLE) {
				((View)button.getParent()).setVisibility(View.VISIBLE);
				MenuExtensionAdapter.getInstance(context).closeAll();
				context.showMenubar();
				MenuExtensionAdapter.getInstance(context).show(this);
				catalogEducationView.setVisibility(View.VISIBLE);
				adjustPointer();
				animateIn(catalogEducationView);
				return;
			}
		} 
		// popup has already been cleared for the auto-catalog case above.
		if (popup) {
			tryToPopUp();
		} 
	}	
	
	@Override
	public void notifySiteMessage(String url, final ArrayList<String> siteMessageData, 
			final ArrayList<String> relatedDomainsData, HashMap<String, String> trialStatusData, boolean popup) {
		mTrialStatusView.setVisibility(View.GONE);
		if (trialStatusData != null) {
			String isAuthorized = trialStatusData.get("isauthorized");
			if (isAuthorized == null) {
				isAuthorized = "";
			} else {
				isAuthorized = isAuthorized.trim();
			}
			boolean authorizedStatus = (isAuthorized.equals("1") || isAuthorized.equals("")) ? true : false;
			if (!authorizedStatus) {
				long expire = 0;
				try {
					expire = Long.parseLong(trialStatusData.get("expire").trim());
				} catch (Exception e) {
					MLog.e(TAG, "Expire is empty");
				}
				if (expire <= 0) {
					return;
				}
			}
		}
		
		MLog.i(TAG, "Showing video fail UI");
		// When on-demand is offered, the preference overrides the caller's popup flag.
		if (CatalogService.isCatalogOnDemandEnable()) {
		    popup = Preferences.getInstance().isCatalogOnDemand() ? true : false;
		}	
		button.setEnabled(true);
		mVideoHost.removeAllViews();
		
		// A message with no related domains gets the compact info view. Any other mix uses the
		// failure layout.
		boolean hassiteMessageOnly = (siteMessageData != null && siteMessageData.size() > 0 && (relatedDomainsData == null || relatedDomainsData.size() == 0)) ? true : false;
		if (hassiteMessageOnly) {
			View videoView = context.getLayoutInflater().inflate(ResourceMappings.layout.site_message_view, null);
			TextView txtView = (TextView) videoView.findViewById(ResourceMappings.id.site_msg);
			txtView.setLinksClickable(true);
			txtView.setMovementMethod(LinkMovementMethod.getInstance());
			txtView.setText(Html.fromHtml(siteMessageData.get(0)));
			
			mVideoHost.addView(videoView);
			button.setImageAndText(mVideoInfoDrawable, "info");
			button.setSelectedImage(mVideoInfoDrawable, mHighlightDrawable, -1);
			adjustVideoViewHeight();
		} else {
			View videoView = context.getLayoutInflater().inflate(ResourceMappings.layout.video_fail_layout, null);
			TextView ssmView = (TextView) videoView.findViewById(ResourceMappings.id.site_msg);
			TextView subTitleView = (TextView) videoView.findViewById(ResourceMappings.id.subtitle);
			subTitleView.setVisibility(View.GONE);
			boolean hasSSM = (siteMessageData != null && siteMessageData.size() > 0);
			boolean hasRelatedSites = (relatedDomainsData != null && relatedDomainsData.size() > 0);
			
			Button tipsButton = (Button) videoView.findViewById(ResourceMappings.id.tipsButton);
			tipsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.loadInNewTab("http://www.browser-vendor.example/support/tips");
				}
			});
			
			// The site message takes precedence over the related-domains subtitle. If both lists
			// are empty, the button image is left unchanged.
			if (hasSSM) {
				ssmView.setLinksClickable(true);
				ssmView.setMovementMethod(LinkMovementMethod.getInstance());
				ssmView.setText(Html.fromHtml(siteMessageData.get(0)));
				ssmView.setVisibility(View.VISIBLE);
				button.setImageAndText(mVideoInfoDrawable, "info");
				button.setSelectedImage(mVideoInfoDrawable, mHighlightDrawable, -1);
			} else if (hasRelatedSites) {
				// A first entry of "1" marks the domain as supported, and the subtitle wording
				// depends on whether user-agent index 0 is selected. The remaining entries are
				// site URLs.
				if ("1".equals(relatedDomainsData.get(0))) {
					if (Preferences.getInstance().getUserAgentIndex() == 0) {
						subTitleView.setText(ResourceMappings.string.domain_supported_mobile);
					} else {
						subTitleView.setText(ResourceMappings.string.domain_supported_desktop);
					}
					subTitleView.setVisibility(View.VISIBLE);
				}
				ssmView.setVisibility(View.GONE);
				button.setImageAndText(mNoVideoDrawable, "no video");
				button.setSelectedImage(mNoVideoDrawable, mHighlightDrawable, -1);
			}
			
			Button sitesButton = (Button) videoView.findViewById(ResourceMappings.id.relatedSitesButton);
			// The sites button only appears when at least one URL follows the first entry (size >
			// 1). Otherwise the tips button takes weight 2 to fill the row.
			if (relatedDomainsData != null && relatedDomainsData.size() > 1) {
				sitesButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRelatedSitesDialog(relatedDomainsData);
					}
				});
			} else {
				sitesButton.setVisibility(View.GONE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tipsButton.getLayoutParams();
				params.weight = 2;
				tipsButton.setLayoutParams(params);
			}
			
			mVideoHost.addView(videoView);
			adjustVideoViewHeight();
			// Overrides the 235 dp width that adjustVideoViewHeight just set, using 350x210 dp.
			// The height shrinks to 130 dp when neither the subtitle nor a message is shown.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			params.width = dip(350);
			params.height = dip(210);
			if (subTitleView.getVisibility() == View.GONE && !hasSSM) {
				params.height = dip(130);
			}
			view.setLayoutParams(params);
			view.requestLayout();
		}
		mSfLogo.setVisibility(View.GONE);
		if (CatalogService.isCatalogOnDemandEnable() && !Preferences.getInstance().isCatalogOnDemand()) {
			button.setEnabled(false);
			button.setText("video");
		} 
		if (popup) {
			tryToPopUp();
		} 
	}	
	
	@Override
	public void notifyRelatedVideoResult(String numOfVideos) {
	}

	@Override
	public void notifyTrialStatus(final boolean showDialog, final HashMap<String, String> trialStatusData) {
		if (trialStatusData != null) {
			String expire = trialStatusData.get("expire");
			String isAuthorized = trialStatusData.get("isauthorized");
			if (isAuthorized == null) {
				isAuthorized = "";
			} else {
				isAuthorized = isAuthorized.trim();
			}
			boolean authorizedStatus = (isAuthorized.equals("1") || isAuthorized.equals("")) ? true : false;
			MLog.i(TAG, "Trial status response: isAuthorized = ", authorizedStatus, " expires = ", expire, " thanks msg: ", trialStatusData.get("msg"));
			// The dialog appears only while no thanks message is stored. Storing msg afterwards
			// stops later calls from showing it again.
			if (Preferences.getInstance().getThanksMessage() == null) {
				final boolean authorized = authorizedStatus;
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String msg;
						if (authorized) {
							msg = context.getString(ResourceMappings.string.thanks_new_browser);
							// Authorized users get a dialog titled from the "title" entry. Other
							// users get a fixed trial title. In both dialogs the negative button
							// opens the store page.
							new AlertDialog.Builder(context)
					        .setTitle(trialStatusData.get("title"))
					        .setIcon(ResourceMappings.drawable.video_icon)
					        .setMessage(msg)
							.setPositiveButton(ResourceMappings.string.no_thanks, null)
							.setNegativeButton(ResourceMappings.string.google_play_download_page,
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									context.startGooglePlayProductPage();
									
								}
							})
							.create().show();
						} else {
							msg = context.getString(ResourceMappings.string.new_browser);
							new AlertDialog.Builder(context)
					        .setTitle(ResourceMappings.string.trial_start_title)
					    	.setIcon(android.R.drawable.ic_dialog_alert)
					    	.setIcon(ResourceMappings.drawable.s_icon)
					    	.setMessage(msg)
							.setPositiveButton(ResourceMappings.string.no_thanks, null)
							.setNegativeButton(ResourceMappings.string.google_play_download_page, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									context.startGooglePlayProductPage();	
								}
							})
							.create().show();
						}
						Preferences.getInstance().setThanksMessage(msg);
					}	
				});
			}
			// expire is parsed without trimming. A value that does not parse counts as 0 and leads
			// to the purchase view.
			if (!authorizedStatus) {
				long expireVal = 0;
				try {
					expireVal = Long.parseLong(expire);
				} catch (Exception e) {
					MLog.e(TAG, "Expire is empty");
				}
				// A non-positive expire shows the purchase view, with showDialog choosing its
				// wording. A positive expire shows the remaining time only when showDialog is set.
				if (expireVal <= 0) {
					context.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showVideoPurchaseView(showDialog);
						}
					});
					
				} else if (showDialog) {
					context.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showTrialStatus(trialStatusData);
						}
					});
				} 
			}
		}
	}
	
	/**
	 * Replaces the logo with a remaining-time line plus an underlined purchase link.
	 */
	private void showTrialStatus(HashMap<String, String> trialStatusData) {
		MLog.i(TAG, "showing trial status");
		mSfLogo.setVisibility(View.GONE);
		mTrialStatusView.setVisibility(View.VISIBLE);
		String text;
		long expire = 0;
		try {
			expire = Long.parseLong(trialStatusData.get("expire").trim());
		} catch (Exception e) {
			MLog.e(TAG, "Expiry is empty");
		}
		MLog.i(TAG, "Trial expires in ", expire, " sec");
		// Rounds up to whole days or hours. For example, 90000 s gives 1 day plus a remainder, so
		// 2 days; 86400 gives 1 day; 1 to 3600 s gives 1 hour; 3601 gives 2 hours. Only 0 reaches
		// the less-than-an-hour text.
		if (expire >= 86400) {
			int days = (int) (expire/86400) + ((expire % 86400 == 0) ? 0 : 1);
			text = MessageFormat.format(context.getString(ResourceMappings.string.trial_status_days_text), days);
		} else {
			int hours = (int) (expire/3600) + ((expire % 3600 == 0) ? 0 : 1);
			if (hours < 1) {
				text = context.getString(ResourceMappings.string.trial_status_less_than_hour_text);
			} else {
				text = MessageFormat.format(context.getString(ResourceMappings.string.trial_status_hours_text), hours);
			}
		}
		text += " <font color=\"blue\"><u>" + context.getString(ResourceMappings.string.trial_purchase) +"</u></font>";
		mTrialStatusView.setText(Html.fromHtml(text));
		mTrialStatusView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Acts on ACTION_UP only, but returns true for every event, so the text view never
				// handles touches itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// No billing manager when the purchase check is off: the market page instead.
					BillingManager billing = context.getBillingManager();
					if (billing != null && billing.isSupported()) {
						billing.buy(itemIdVideo);
					} else {
				        final Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setData(Uri.parse("market://details?id=com.ralrara.browser.license.video"));
				        // When no app handles the market link, the error is logged and the tap
				        // does nothing.
				        try {
				        	context.startActivity(intent);
				        } catch (ActivityNotFoundException e) {
				        	MLog.e(TAG, "No market to open", e);
				        }
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Uses the same round-up as showTrialStatus with the trial-start strings. There is no
	 * less-than-an-hour case, so 0 s formats as 0 hours.
	 */
	private String getTrialStartMessage(HashMap<String, String>trialStatusData ) {
		String text;
		long expire = 0;
		try {
			expire = Long.parseLong(trialStatusData.get("expire").trim());
		} catch (Exception e) {
			MLog.e(TAG, "Expiry is empty");
		}
		MLog.i(TAG, "Trial expires in ", expire, " sec");
		if (expire >= 86400) {
			int days = (int) (expire/86400) + ((expire % 86400 == 0) ? 0 : 1);
			text = MessageFormat.format(context.getString(ResourceMappings.string.trial_start_days_text), days);
		} else {
			int hours = (int) (expire/3600) + ((expire % 3600 == 0) ? 0 : 1);
			text = MessageFormat.format(context.getString(ResourceMappings.string.trial_start_hours_text), hours);
		}
		return text;
	}
	
	/**
	 * showDialog only picks between the missing-video wording and the general purchase wording.
	 */
	private void showVideoPurchaseView(boolean showDialog) {
		MLog.i(TAG, "showing video purchase view with video: ", showDialog);
		if (showDialog) {
			((TextView)videoPurchaseView.findViewById(ResourceMappings.id.title)).setText(ResourceMappings.string.missing_video_purchase_title);
			((TextView)videoPurchaseView.findViewById(ResourceMappings.id.text)).setText(ResourceMappings.string.missing_video_purchase_msg);
		} else {
			((TextView)videoPurchaseView.findViewById(ResourceMappings.id.title)).setText(ResourceMappings.string.video_purchase_title);
			((TextView)videoPurchaseView.findViewById(ResourceMappings.id.text)).setText(ResourceMappings.string.video_purchase_msg);
		}
		
		mSfLogo.setVisibility(View.GONE);
		mVideoHost.removeAllViews();
		mVideoHost.addView(videoPurchaseView);
		// The purchase prompt uses its own 260x250 dp size, which replaces whatever size the popup
		// had before.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.width = dip(260);
		params.height = dip(250);
		view.setLayoutParams(params);
		view.requestLayout();
		// When the popup is closed and on-demand is offered, the button is enabled with the off
		// icon and the prompt is opened automatically.
		if (!isShowing && CatalogService.isCatalogOnDemandEnable()) {
			button.setEnabled(true);
			button.setImageAndText(mNoVideoDrawable, "no video");
			button.setSelectedImage(mNoVideoDrawable, mHighlightDrawable, -1);
			tryToPopUp();
		}
	}
	
	/**
	 * While blinking, show ignores presses.
	 */
	private void showVideoAnimation() {
		MLog.i(TAG, "start blinking");
		button.setBlinking(true);
		button.setText("analyzing");
	}
	
	/**
	 * Does not restore the label; callers set the text themselves, as the delayed runnable in show
	 * does.
	 */
	private void hideVideoAnimation() {
		MLog.i(TAG, "stop blinking");
		button.setBlinking(false);	
	}

	/**
	 * Width is always 235 dp. Height is 215 dp when the web view reports a missing video, and 100
	 * dp (with the logo hidden) for a site message. Otherwise the previous height is kept. The
	 * choice follows the web view's flags, not the content just added.
	 */
	private void adjustVideoViewHeight() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		WebViewImpl webView = context.getWebView();
		params.width = dip(235);
		mVideoHost.setVisibility(View.VISIBLE);

		if (webView.hasMissingVideo()) {
			params.height =  dip(215);
		} else if (webView.hasSiteMessage()) {
			params.height =  dip(100);
			mSfLogo.setVisibility(View.GONE);
		}
		view.setLayoutParams(params);
		view.requestLayout();		
	}


	/**
	 * Called around a catalog run so the button blinks for its duration.
	 */
	@Override
	public void setCatalogLoading(boolean running) {
		if (running) {
			showVideoAnimation();
		} else {
			hideVideoAnimation();
		}
	}

	@Override
	public void addButton(ViewGroup host, int num) {
		super.addButton(host, num);
		// The cast requires the button host to be a LinearLayout; any other parent throws
		// ClassCastException here.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
		params.leftMargin = dip(7);
		button.setLayoutParams(params);
	}

	@Override
	public void addView(ViewGroup buttonHost, ViewGroup viewHost) {
		super.addView(buttonHost, viewHost);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.width = dip(235);
		view.setLayoutParams(params);
		// The education view is 300x150 dp and placed above the gallery item on the left.
		// adjustPointer later shifts it horizontally.
		attachView(catalogEducationView, viewHost, dip(300), dip(150));
	}
	
	@Override
	public void onTabChanged(String tabType) {
		super.onTabChanged(tabType);
		// Switching tabs closes the popup, because its content belongs to the previous page.
		close();
	}

	@Override
	public void onPageLoadStart(String url) {
		super.onPageLoadStart(url);
		// When on-demand is offered, each page load resets the button to unknown and disables it
		// until a result arrives.
		if (CatalogService.isCatalogOnDemandEnable()) {
			button.setEnabled(false);
			button.setImageAndText(mVideoUnknownDrawable, "video");
		} 
	}

	@Override
	public void notifyWebViewAttached() {
		// Same reset when a web view is attached.
		if (CatalogService.isCatalogOnDemandEnable()) {
			button.setEnabled(false);
			button.setImageAndText(mVideoUnknownDrawable, "video");
		}
	}
	
	/**
	 * The ABOVE rule refers to menuitem_gallery, so host must be a RelativeLayout that contains
	 * that item.
	 */
	private void attachView(View view, ViewGroup host, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ABOVE, ResourceMappings.id.menuitem_gallery);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		host.addView(view, params);
	}

	/**
	 * Holds the most recent dialog so the adapter's click handler can dismiss it.
	 */
	Dialog domainListDialog;
	private void showRelatedSitesDialog(final ArrayList<String> sites) {
		domainListDialog = new Dialog(context);
		domainListDialog.setTitle(ResourceMappings.string.related_sites);
		ListView list = new ListView(context);
		list.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ArrayList<String> domainList = new ArrayList<String>();
		domainList.addAll(sites);
		// The first entry is the supported-domain flag, not a site, so it is removed from the copy
		// and the caller's list stays unchanged.
		domainList.remove(0);
		list.setAdapter(new DomainsAdapter(domainList));
		domainListDialog.setContentView(list);
		domainListDialog.setCancelable(true);
		domainListDialog.show();		
	}
	
	/**
	 * Builds a new full-width Button per site (convertView is not reused), labelled with the URL's
	 * host. A string without a protocol fails URL parsing and is shown as is.
	 */
	private class DomainsAdapter extends BaseAdapter {
		private ArrayList<String> sites;
		
		public DomainsAdapter(ArrayList<String> sites) {
			this.sites = sites;
		}
		
		@Override
		public int getCount() {
			return sites.size();
		}

		@Override
		public Object getItem(int position) {
			return sites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Button button = new Button(context);
			final String site = sites.get(position);
			String domain = site;
			try {
				URL url = new URL(site);
				domain = url.getHost();
			} catch (Exception e) {
			}
			button.setText(domain);
			
			button.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			button.setPadding(15, 10, 15, 10);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//---load URL in a new tab---
					context.loadInNewTab(site);
					domainListDialog.dismiss();
				}
				
			});
			return button;
		}
		
	}

	
	@Override
	public void onConfigurationChanged(boolean isLandscape) {
		super.onConfigurationChanged(isLandscape);
		// Screen width changes with orientation, so the education view's offset is recomputed.
		adjustPointer();
	}
	
	private void adjustPointer() {
		if (catalogEducationView.getVisibility() == View.VISIBLE) {
			int child = ((ViewGroup)button.getParent()).getChildCount();
			// Aims at the middle of the first slot: screenWidth / (2 × child count), minus the
			// button's left edge and 15 dp. For example, width 720 with 4 children gives 90; minus
			// a left of 10 and 30 px (15 dp at density 2) gives 50.
			int leftMargin = (screenWidth / (child * 2)) -  button.getLeft() - dip(15);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) catalogEducationView.getLayoutParams();
			params.leftMargin = leftMargin;
			catalogEducationView.setLayoutParams(params);
		}		
	}

	/**
	 * Affects every later purchase started from the trial-status link.
	 */
	public static void setItemIdVideo(String itemIdVideo) {
		VideoExt.itemIdVideo = itemIdVideo;
	}

	public static String getItemIdVideo() {
		return itemIdVideo;
	}

	@Override
	protected String getClickEventId() {
		return "VIDEO_BUTTON_PRESSED";
	}
	

}
