/*
 * Runs a menu-bar extension that shows video results for the current page in a drop-down panel,
 * with a button whose icon and enabled state follow each result. notifyVideoResult puts a results
 * view into the host container, sets the button's icons and may open the panel by itself.
 * showRelatedVideos swaps in a second WebView with a related-videos page and hideRelatedVideos
 * swaps it back out. Both call adjustVideoViewHeight, which sizes the panel from the current
 * page's missing-video, site-message and related-video flags. init must run first because it
 * creates the views the other methods use, and the panel closes on a tab change or page load.
 */
package com.ralrara.browser.core.toolbar;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrara.browser.R;
import com.ralrara.browser.core.MWebView;
import com.ralrara.browser.core.MWebViewClient;
import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.MenuBar;
import com.ralrara.browser.core.PreferencesSettings;
import com.ralrara.browser.core.VideoResultNotifier;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebViewUtil;
import com.ralrara.browser.widget.HLTouchText;

public class VideoExt extends MenuExtension 
	implements VideoResultNotifier {
	private static final String TAG = VideoExt.class.getName();
	private WebView mRelatedVideoView;
	private Drawable mVideoDrawable;
	private Drawable mVideoHighlightDrawable;
    private Drawable mVideoInfoDrawable;
	private ViewGroup mVideoHost;
	private TextView mRelatedLinkView;
	private ImageView mSfLogo; 
	/**
	 * Turns on logging for this class's tag, so its MLog.i calls are recorded.
	 */
	public VideoExt(Main context) {
		super(context);
		com.ralrara.browser.utils.MLog.enable(TAG);
	}
    
	/**
	 * Inflates the button and the panel, wires their listeners and caches the drawables that the
	 * notify methods swap in, then returns R.id.menubar_video.
	 */
	int init(){
		button = (HLTouchText) LayoutInflater.from(context).inflate(R.layout.menubar_video_button, null);
		view = LayoutInflater.from(context).inflate(R.layout.menubar_video_view, null);
		// Returning true consumes every touch on the panel, so touches never reach the views
		// beneath it.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
			
		});
		

		button.setImageAndText(context.getResources().getDrawable(R.drawable.ic_menu_video_off), "");
		button.setDisabledImage(context.getResources().getDrawable(R.drawable.ic_menu_video_off));
		button.setBlinkingImage(context.getResources().getDrawable(R.drawable.hourglass));
		button.setSelectedImage(context.getResources().getDrawable(R.drawable.ic_menu_video_on), 
				context.getResources().getDrawable(R.drawable.ic_menu_highlight), 
				-1);
		button.setDisabledImage(context.getResources().getDrawable(R.drawable.ic_menu_video_off));
		mVideoHost = (ViewGroup) view.findViewById(R.id.mb_videohost);
		mSfLogo = (ImageView) view.findViewById(R.id.sf_logo);
		mRelatedLinkView = (TextView) view.findViewById(R.id.related_video_link);
		// The link stays hidden until adjustVideoViewHeight or hideRelatedVideos finds related
		// videos.
		mRelatedLinkView.setVisibility(View.GONE);
		mRelatedLinkView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRelatedVideos();
			}
		}); 
		mRelatedVideoView = (WebView) view.findViewById(R.id.related_video_webview);
		mRelatedVideoView.setVerticalScrollBarEnabled(true);
		mRelatedVideoView.setHorizontalScrollBarEnabled(false);		
		mRelatedVideoView.getSettings().setJavaScriptEnabled(true);
		mRelatedVideoView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// ralrara: URLs go to handleRalraraUrl first. The default handling runs only for
				// other URLs, or when that handler returns false.
				if (!url.startsWith("ralrara:") || 
						!MWebViewClient.handleRalraraUrl(context, view, url)) {
					super.onPageStarted(view, url, favicon);
				}	
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				if (url.startsWith("ralrara:")) {
					// For ralrara: links, the handler's result decides whether the WebView still
					// loads the link itself.
					return MWebViewClient.handleRalraraUrl(context, view, url);
				} else {
				    return super.shouldOverrideUrlLoading(view, url);
				}
		
			}		
		});
		mRelatedVideoView.setVisibility(View.GONE);
		
		// The drawables are loaded once here and reused on each result, instead of being looked up
		// again every time.
		mVideoDrawable = context.getResources().getDrawable(R.drawable.ic_menu_video_on);
		mVideoHighlightDrawable = context.getResources().getDrawable(R.drawable.ic_menu_video_active);
        mVideoInfoDrawable = context.getResources().getDrawable(R.drawable.ic_menu_video_info);

		return R.id.menubar_video;
	}
	
	@Override
	public void pause() {
		super.pause();
		// The related-videos WebView is paused together with the extension so it does not keep
		// running in the background.
		WebViewUtil.pauseWebView(mRelatedVideoView);
	}
	
	@Override
	public void resume() {
		super.resume();
		WebViewUtil.resumeWebView(mRelatedVideoView);
	}
	
	/**
	 * After the panel opens, it goes straight to related videos only when the page has neither a
	 * missing-video nor a site-message result.
	 */
	protected void show(boolean auto) {
		super.show(auto);
		
		MWebView webView = context.getCurrentWebView();
		if (webView != null 
				&& !webView.hasMissingVideo() 
				&& !webView.hasSiteMessage()) {
			showRelatedVideos();
		}
	}
	
	@Override
	protected void hide() {
		// The results view is restored only when the page has related videos; otherwise the panel
		// closes with its views as they are.
		if (context.getCurrentWebView() != null 
				&& context.getCurrentWebView().hasRelatedVideos()) {
			hideRelatedVideos();
		}
		super.hide();
	}
	
	/**
	 * Sets the final icon in order: the highlight icon if results > 0, then the info icon whenever
	 * missingVideo is false. For example, results=3 with missingVideo=false ends on the info icon,
	 * and results=0 with missingVideo=true closes the panel, shows the plain icon and shows the
	 * logo.
	 */
	public synchronized void notifyVideoResult(View videoView, int results, boolean popup, boolean missingVideo) {
		MLog.i(TAG, "update view: ", videoView, " results: ", results, " popup: ", popup);
		
		// Clearing the host first means it holds only the latest results view.
		mVideoHost.removeAllViews();
		if (videoView != null) {
			MLog.i(TAG, "video view not null");
	
			button.setEnabled(true);
			mVideoHost.addView(videoView);

			if (results > 0) {
				button.setImageAndText(mVideoHighlightDrawable, "");				
				button.setSelectedImage(mVideoHighlightDrawable, 
						context.getResources().getDrawable(R.drawable.ic_menu_highlight), 
						-1);
				adjustVideoViewHeight(false);
			}
			else {
				hide();
				button.setImageAndText(mVideoDrawable, "");
				button.setSelectedImage(context.getResources().getDrawable(R.drawable.ic_menu_video_on), 
						context.getResources().getDrawable(R.drawable.ic_menu_highlight), 
						-1);
			}
            if (!missingVideo) {
                mSfLogo.setVisibility(View.GONE);
                button.setImageAndText(mVideoInfoDrawable, "");
                button.setSelectedImage(context.getResources().getDrawable(R.drawable.ic_menu_video_info), context.getResources().getDrawable(R.drawable.ic_menu_highlight), -1);
            }
            else {
                mSfLogo.setVisibility(View.VISIBLE);
            }
		}
		else {
			// With no results view, the panel closes and the button is disabled.
			hide();
			button.setEnabled(false);
		}
		MWebView web = context.getCurrentWebView();
		// An automatic popup needs popup=true and either no delay setting or page progress above
		// 50. For example, a delay at 40% progress shows nothing. The video-alert preference must
		// also be on.
		if (web != null && popup && 
				(!MenuBar.getDelayPopup() || web.getProgress() > 50)) {
			MLog.i(TAG, "update progress ready");
			if (PreferencesSettings.getInstance().isEnableVideoAlert()) {
				((View)button.getParent()).setVisibility(View.VISIBLE);
				MenuExtensionAdapter.getInstance(context).hideAll();
				// Calls super.show directly, so this class's show, and with it the related-videos
				// load, is skipped.
				super.show(true);
			}
		}
	}
	
	public void notifyRelatedVideoResult(String url) {
		// The work is posted to the UI thread because it changes views.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MWebView webView = context.getCurrentWebView();
				if (webView.hasRelatedVideos()) {
					mRelatedLinkView.setVisibility(View.GONE);
					// With a site message present, the icon and enabled state are left unchanged
					// and only the height is adjusted.
					if (!webView.hasSiteMessage()) {
						hideVideoAnimation();
						button.setImageAndText(mVideoHighlightDrawable, "");
						button.setSelectedImage(mVideoHighlightDrawable, 
								context.getResources().getDrawable(R.drawable.ic_menu_highlight), 
								-1);
						button.setEnabled(true);
					}
					adjustVideoViewHeight(false);
				}
				else {
					mRelatedLinkView.setVisibility(View.GONE);
				}			
			}			
		});		
	}
	
	private void showVideoAnimation() {
		MLog.i(TAG, "start blinking");
		button.setBlinking(true);
	}
	
	private void hideVideoAnimation() {
		MLog.i(TAG, "stop blinking");
		button.setBlinking(false);
	}
	
	/**
	 * The WebView is resumed before it loads the current page's related-video URL. The results
	 * host, link and logo are hidden, and the panel is set to 400dp.
	 */
	private void showRelatedVideos() {
		WebViewUtil.resumeWebView(mRelatedVideoView);
		mRelatedVideoView.loadUrl(context.getCurrentWebView().getRelatedVideoUrl());
		mRelatedVideoView.setVisibility(View.VISIBLE);
		mVideoHost.setVisibility(View.GONE);
		mRelatedLinkView.setVisibility(View.GONE);
		mSfLogo.setVisibility(View.GONE);
		adjustVideoViewHeight(true);
	}
	
	/**
	 * The WebView is hidden and then paused, and the link and logo come back according to the
	 * current page's flags.
	 */
	private void hideRelatedVideos() {
		mRelatedVideoView.setVisibility(View.GONE);
		WebViewUtil.pauseWebView(mRelatedVideoView);
		mVideoHost.setVisibility(View.VISIBLE);
		if (context.getCurrentWebView().hasRelatedVideos()) {
			mRelatedLinkView.setVisibility(View.VISIBLE);
		}
		if (context.getCurrentWebView().hasMissingVideo()) {
			mSfLogo.setVisibility(View.VISIBLE);
		}
		adjustVideoViewHeight(false);
	}
	
	/**
	 * Sets the height: 400dp for related videos; 225dp for a missing video with related videos,
	 * 200dp without them; 100dp for a site message. A missing video takes precedence, and with
	 * neither flag the height is left as it was.
	 */
	private void adjustVideoViewHeight(boolean related) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		MWebView webView = context.getCurrentWebView();
		
		if (related) {
			lp.height = dip(400);
		}
		else {
			mVideoHost.setVisibility(View.VISIBLE);
			if (webView.hasMissingVideo()) {
				if (webView.hasRelatedVideos()) {
					lp.height = dip(225);	
				}
				else {
					lp.height = dip(200);
				}
				mSfLogo.setVisibility(View.VISIBLE);
			}
			else if (webView.hasSiteMessage()) {
				lp.height = dip(100);
				mSfLogo.setVisibility(View.GONE);
			}
			
			if (webView.hasRelatedVideos()) {
				mRelatedLinkView.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE, unlike GONE, keeps the link's space in the layout.
				mRelatedLinkView.setVisibility(View.INVISIBLE);
			}		
		}
		// New layout params only take effect after a layout pass, so one is requested.
		view.setLayoutParams(lp);
		view.requestLayout();
	}

	@Override
	public void setCatalogLoading(boolean loading) {
		// Loading toggles blinking, which uses the hourglass image set in init.
		if (loading) {
			showVideoAnimation();
		}
		else {
			hideVideoAnimation();
		}
	}

	@Override
	public void addButton(ViewGroup group) {
		super.addButton(group);
		// The cast assumes the parent group is a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
		lp.leftMargin = dip(7);
		button.setLayoutParams(lp);
	}	
	
	@Override
	public void addView(ViewGroup group) {
		super.addView(group);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams(); 
		// The panel is fixed at 230dp wide, and a rule value of 0 removes horizontal centering.
		lp.width = dip(230);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
		view.setLayoutParams(lp);
	}

	@Override
	public void onTabChanged(String url) {
		super.onTabChanged(url);
		// Closing on a tab change or a new page load keeps results from the previous page out of
		// view.
		close();
	}

	@Override
	public void onPageLoadStart(String url) {
		super.onPageLoadStart(url);
		close();
	}	
		
}
