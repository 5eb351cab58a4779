/*
 * Singleton that creates each menu-bar extension once, in a fixed order that is also the order of
 * the buttons, and passes events to every one of them. IdeasExt is created unless both the static
 * UI flag and the device check are true, and VCastExt only when both are, so exactly one of the
 * two is present. Interface lookups return the first matching extension or null, and selecting by
 * id toggles the matching extension and closes the rest.
 */
package com.ralrara.browser.core.toolbar;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralrara.browser.core.Main;
import com.ralrara.browser.core.RelatedTermsNotifier;
import com.ralrara.browser.core.VideoResultNotifier;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.util.ArrayList;

public final class MenuExtensionAdapter {
    private static MenuExtensionAdapter instance;
    /**
     * Read only in the constructor, so setVerizonUiEnabled matters only if it is called before the
     * first getInstance.
     */
    private static boolean isVerizonUiEnabled = false;
    
    private ArrayList<MenuExtension> extensions;
    
    private MenuExtensionAdapter(Main context) {
        extensions = new ArrayList<MenuExtension>();
        MenuExtension ext = new VideoExt(context);
        extensions.add(ext);

        ext = new FBWallExt(context);
        extensions.add(ext);
        
        ext = new FireplaceExt(context);
        extensions.add(ext);

        ext = new FBRelatedExt(context);
        extensions.add(ext);
        
        boolean isVerizonDevice = DeviceInfoUtil.isVerizonDevice();
		// False only when the device check and the flag are both true; e.g. flag true on another
		// device still shows related terms.
		boolean isShowRelatedTerms = (!isVerizonDevice || !isVerizonUiEnabled);
        if (isShowRelatedTerms) {
            ext = new IdeasExt(context);
            extensions.add(ext);
        }
        
        if (isVerizonUiEnabled && isVerizonDevice) {
            ext = new VCastExt(context);
            extensions.add(ext);
        }

        ext = new FBLikeShareExt(context);
        extensions.add(ext);
    }
    
    /**
     * The first call's context builds every extension; context arguments on later calls are
     * ignored.
     */
    public static MenuExtensionAdapter getInstance(Main context) {
        if (instance == null) {
            instance = new MenuExtensionAdapter(context);
        }
        return instance;
    }
    
    public void add(ViewGroup buttonBase, ViewGroup viewBase) {
        for (MenuExtension me : extensions) {
            me.addButton(buttonBase);
            me.addView(viewBase);
        }
        
        LinearLayout layout = (LinearLayout) buttonBase;
        // buttonBase must be a LinearLayout; with weightSum equal to the count, each weight-1
        // button gets an equal share.
        layout.setWeightSum(extensions.size());
    }
    
    public VideoResultNotifier getVideoResultNotifierExt() {
        for (MenuExtension me : extensions) {
            if (me instanceof VideoResultNotifier) {
                return (VideoResultNotifier) me;
            }
        }
        
        return null;
    }
    
    public RelatedTermsNotifier getRelatedTermsNotifierExt() {
        for (MenuExtension me : extensions) {
            if (me instanceof RelatedTermsNotifier) {
                return (RelatedTermsNotifier) me;
            }
        }
        
        return null;
    }
    
    /**
     * E.g. with extensions A and B and id equal to B's, A is closed and B is toggled; an unknown
     * id closes all and returns false.
     */
    public boolean onExtensionSelected(int id) {
        boolean isHandled = false;
        for (MenuExtension me : extensions) {
            int meId = me.getId();
            if (meId == id) {
                me.toggle(false);
                isHandled = true;
            } else {
                me.close();
            }
        }
        
        return isHandled;
    }
    
    public void onConfigurationChanged(boolean isLandscape) {
        for (MenuExtension me : extensions) {
            me.onConfigurationChanged(isLandscape);
        }
    }

    /**
     * Re-shows only the first extension still marked as showing, with isAuto true so no click
     * event is logged.
     */
    public void rePopupExtension() {
        for (MenuExtension me : extensions) {
            if (me.isShowing) {
                me.show(true);
                break;
            }
        }
    }
    
    /**
     * hide leaves isShowing set, which is what lets rePopupExtension restore a panel later.
     */
    public void hideAll() {
        for (MenuExtension me : extensions) {
            me.hide();
        }
    }
    
    public void onPageStart(String url) {
        for (MenuExtension me : extensions) {
            me.onPageLoadStart(url);
        }
    }
    
    public void onPageFinish(String url) {
        for (MenuExtension me : extensions) {
            me.onPageLoadFinish(url);
        }
    }
    
    public void onTabChanged(String url) {
        for (MenuExtension me : extensions) {
            me.onTabChanged(url);
        }
    }
    
    public void pauseExtensions() {
        for (MenuExtension me : extensions) {
            me.pause();
        }
    }
    
    public void resumeExtensions() {
        for (MenuExtension me : extensions) {
            me.resume();
        }
    }
    
    public void onFBLogin(String url) {
        for (MenuExtension me : extensions) {
            if (me instanceof FbEventListener) {
                ((FbEventListener) me).onLogin(url);
            }
        }
    }
    
    public void onFBLogOut() {
        for (MenuExtension me : extensions) {
            if (me instanceof FbEventListener) {
                ((FbEventListener) me).onLogOut();
            }
        }
    }
    
    public static void setVerizonUiEnabled (boolean isEnabled) {
    	isVerizonUiEnabled = isEnabled;
    }
}
