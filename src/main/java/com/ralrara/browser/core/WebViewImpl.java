/*
 * Wraps a WebView so that page-load events reach a CatalogService and the activity's menu bar, and
 * adds zoom-control and plugin-surface tweaks. Every constructor runs doInit, which builds the
 * CatalogService from the menu bar's listeners, so the menu bar must exist before this view is
 * created. pageUrl is written by onPageStarted and read by the later load, attach and catalog
 * calls. Zoom buttons are hidden through reflection, both when the flag is set and again after
 * each touch on OS versions 7 to 10.
 */
package com.ralrara.browser.core;

import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralrara.mobile.util.DeviceInfoUtil;

import java.lang.reflect.Method;

public class WebViewImpl extends WebView 
{
	  protected String pageUrl;
	  protected MainActivity _main;
	  private boolean disableZoomController;
	  protected boolean isLoading; 
	  private CatalogService catalogService;

    public WebViewImpl(final MainActivity context) 
    {
        super(context);
        _main = context;
        doInit();
    }
  
    public WebViewImpl(MainActivity context, AttributeSet attrs, int defStyle)
    {
      super(context, attrs, defStyle);
      _main = context;
      doInit();
    }
    
    public WebViewImpl(MainActivity context, AttributeSet attrs)
    {
      super(context, attrs);
      _main = context;
      doInit();
    }
   
    /**
     * Runs from every constructor, after _main is assigned, because the catalog service needs the
     * activity and its menu bar listeners.
     */
    private void doInit()
    {
    	catalogService = new CatalogService(_main,  this,
    			_main.getMenuBar().getVideoResultListener(),
    			_main.getMenuBar().getRelatedTermsNotifier());
    }
    
    
    void onPageStarted(String url)
    {
       pageUrl = url;
       catalogService.onPageStarted(url);
    }
    
    /**
     * Only marks loading and informs the menu bar; pageUrl and the catalog service are left alone
     * until onPageStarted.
     */
    void onPageLoadStartInBkg(String url)
    {
    	isLoading = true;
		_main.getMenuBar().onPageStart(url);
    }

    
    /** 
     * Notifies the menu bar that the page finished loading, if this view is attached.
     */
    void onPageLoadFinish(String url)
    {
    	isLoading = false;
    	final boolean isAttached = (getWindowToken() != null);
    	// If the finished URL differs from pageUrl, ignoring case (or pageUrl is null), a start is
    	// reported first, so the catalog service and menu bar see every URL. For example, pageUrl
    	// "a.com" and a finish for "b.com" gives onPageStarted("b.com"), then onPageStart, then
    	// onPageFinish.
    	if (isAttached &&
	       (pageUrl == null || !pageUrl.equalsIgnoreCase(url)))
       {
    		onPageStarted(url);
       	_main.getMenuBar().onPageStart(url);
       }
    	if (isAttached)
    		_main.getMenuBar().onPageFinish(url);
    }

    public boolean hasMissingVideo()  {   return catalogService.hasMissingVideo(); }
    public boolean hasSiteMessage()   {   return catalogService.hasSiteMessage();  }   
    public boolean hasRelatedVideos() {	  return catalogService.hasRelatedVideos(); }
    public boolean hasRelatedDomains() {  return catalogService.hasRelatedDoamins(); }
    public boolean isAuthorizedUser() {   return catalogService.isAuthorizedUser(); }
    public String getRelatedVideoUrl()      { return catalogService.getRelatedVideoUrl(); }
    public boolean requestEntitiesWS() {  return catalogService.requestEntitiesWS(); }
    
    /**
     * False when the view has no URL yet; true only when the current URL matches, ignoring case,
     * the URL the catalog service holds.
     */
    public boolean hasDoneCataloging()
    {
    	return getUrl() != null && 
    	getUrl().equalsIgnoreCase(catalogService.getPageUrl());
    }
    
    public void doCatalog()
    {
		// Falls back to the view's own URL when onPageStarted has not run yet.
		if (pageUrl == null)  
			pageUrl = getUrl();
	
		catalogService.doCatalog(pageUrl,  true);
    }

   public void enableVideos()
   {
	   catalogService.enableVideos();
   }
   
  	public boolean isLoading()
		{
			return isLoading;
		}
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
       // The activity hears about the press before the WebView handles it.
       if (ev.getAction() == MotionEvent.ACTION_DOWN)
            _main.onWebViewTouch();
        
        boolean retVal = super.onTouchEvent(ev);
        // The buttons are hidden again after every touch, once the default handling has run, while
        // the flag is set and the OS version number is 7 to 10.
        if(disableZoomController && DeviceInfoUtil.getOsVersionNumber()>6 && DeviceInfoUtil.getOsVersionNumber()<11)
        	disableZoomController();
        
        return retVal;
    }
    
    @Override
    protected void onAttachedToWindow()
    {
      super.onAttachedToWindow();
      // pageUrl can still be null here if no page has started in this view.
      catalogService.onAttach(pageUrl);
      _main.getMenuBar().onTabChanged(pageUrl);
    }
    
	
	@Override
	public void destroy()
	{
		// The catalog service is closed before the WebView itself is destroyed.
		catalogService.onClose();
		super.destroy();
	}

    /**
     * Disable the Zoom Controller
     */
    public void disableZoomController(boolean value)
    { 
       disableZoomController = value;
       //For Zoom
	   try
	   		{
	   			// Looked up by name, so on a settings class without this method the exception is
	   			// swallowed and only the flag changes. Passing !value means that true hides the
	   			// controls.
	   			Method m = getSettings().getClass().getDeclaredMethod("setDisplayZoomControls", boolean.class);
				if(m!=null)
			 		m.invoke(getSettings(), !value);
	   		}
	   		catch (Exception e) 
	   		{
	   		}	
    }
    /*
     * Returns true if Zoom Controller is disabled
     */
    public boolean isZoomControllerDisabled()
    {
    	return disableZoomController;
    }
   
   // Hides the built-in zoom buttons through reflection
   private void disableZoomController()
   {
	   try{
		   if(DeviceInfoUtil.getOsVersionNumber()>6)
		   {
			   // Each reflective step can throw, and the catch below turns any failure into a
			   // no-op.
			   Method m = this.getClass().getMethod("getZoomButtonsController");
			   if(m!=null)
			   {
				   Class zoomButtonController = Class.forName("android.widget.ZoomButtonsController");
				   Object zoomBCObj = m.invoke(this);
				   
				   m = zoomButtonController.getMethod("setVisible", boolean.class);
				   m.invoke(zoomBCObj,false);
			   }
			}
		   }catch(Exception e){}
   }
   @Override
   public void addView (View child, int index, ViewGroup.LayoutParams params)
   {
	   // Matches the plugin surface by class name, ignoring case. Its setZOrderOnTop is set to
	   // false before it is added, so that it is not placed on top of the window.
	   if(child.getClass().getName().equalsIgnoreCase("com.adobe.flashplayer.FlashPaintSurface"))
       {
		   final android.view.SurfaceView surfaceView = (android.view.SurfaceView)child;
		   try 
		   {
			   Method m = surfaceView.getClass().getMethod("setZOrderOnTop", boolean.class);
			   if (m!=null)
				   m.invoke(surfaceView,false);
		   } 
		   catch (Exception e) 
		   {
			   	e.printStackTrace();
		   }
       }
	   super.addView(child, index, params);
   }
}
