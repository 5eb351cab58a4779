/*
 * Holds one browser tab: its main WebView, an optional subwindow WebView with its clients and
 * container, title and URL, saved state, geolocation prompt state, and parent and child links to
 * other tabs. getTopTab prefers the subwindow when one exists. addChild and removeFromTree keep
 * the parent and child links in step. destroy tears down the subwindow before the main view, and
 * each view's settings are removed from the PreferencesSettings observers before that view is
 * destroyed.
 */
package com.ralrara.browser.core.tabs;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.ralrara.browser.core.GeolocationPermissionsController;
import com.ralrara.browser.core.PreferencesSettings;

import java.lang.reflect.Method;
import java.util.Vector;

public class Tab 
{
	String mTitle;
	String mUrl;
	
	WebView mMainView;
	WebView mSubView;
    SubTabChromeClient mSubViewChromeClient;
    SubTabClient mSubViewClient;
    
	View mSubViewContainer;
	
    /**
     * Created lazily by addChild, so it stays null for a tab that never had children.
     */
    Vector<Tab> mChildren;
    Tab mParent;
    
    Bundle mSavedState;
    
    public boolean geoPrompt;
    
    public GeolocationPermissionsController.GeoHolder geoHolder;

    Tab(WebView w) 
    {
        mMainView = w;
    }

    // Get the top window of the tab (either the main window or the subwindow)
    public WebView getTopTab() 
    {
        return mSubView != null ? mSubView : mMainView;
    }
    
    public void setGeoPrompt(boolean geoprompt) {
    	this.geoPrompt = geoprompt;
    }
    
    public boolean getGeoPrompt() {
		return geoPrompt;
	}
    
    public void setGeoHolder(GeolocationPermissionsController.GeoHolder geoHolder) {
		this.geoHolder = geoHolder;
	}
    
    public GeolocationPermissionsController.GeoHolder getGeoHolder() {
		return geoHolder;
	}

    public WebView getWebView() 
    {
        return mMainView;
    }
    public WebView getSubWebView() 
    {
        return mSubView;
    }        
    public View getSubWebViewContainer() 
    {
    	return mSubViewContainer;
    }
    public String getUrl() 
    {
        return mUrl;
    }
    public String getTitle() 
    {
        return mTitle;
    }

    private void setParent(Tab parent) 
    {
        mParent = parent;
    }
    public void addChild(Tab child) 
    {
        if (mChildren == null) 
        {
            mChildren = new Vector<Tab>();
        }
        mChildren.add(child);
        child.setParent(this);
    }
    /**
     * Clears the parent link of each child and drops this tab from its parent's list. mParent is
     * only set to a tab through that tab's addChild, so a non-null parent always has a non-null
     * mChildren. This tab's own mParent and mChildren fields are left unchanged.
     */
    void removeFromTree() 
    {
        if (mChildren != null) {
            for (Tab t : mChildren) {
                t.setParent(null);
            }
        }
        if (mParent != null) {
            mParent.mChildren.remove(this);
        }
    }

    public Tab getParent() 
    {
        return mParent;
    }
    /**
     * The null check makes a second call a no-op. freeMemory is looked up by reflection; when the
     * method is absent, the exception is printed and teardown continues.
     */
    public void destroy() 
    {
        if (mMainView != null) 
        {
            dismissSubTab();            

            PreferencesSettings.getInstance().deleteObserver(mMainView.getSettings());
            
        	try
        	{
        		Method m=mMainView.getClass().getMethod("freeMemory", (Class[])null);
        		if(m!=null)
        		{
        			m.invoke(mMainView, (Object[])null);
        		}
        	} 
        	catch (Exception e) 
        	{
    			e.printStackTrace();
    		}

            mMainView.destroy();
            mMainView = null;
            
            System.gc();            
        }
    }
    
    public void dismissSubTab() 
    {
        if (mSubView != null) 
        {
        	PreferencesSettings.getInstance().deleteObserver(mSubView.getSettings());
            mSubView.destroy();
            mSubView = null;
            mSubViewContainer = null;
        }
    }
}
