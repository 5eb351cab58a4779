/*
 * Builds an action from a DO node's attributes, then launches Android activities from it when
 * invoked with data. The constructor's buildAction reads the "type" attribute: browseto sets
 * WEBSERVICE and reads url and parameters, intent sets INTENT and reads the intent attributes and
 * parameters, layout sets LAYOUT and reads layoutId, and switch or an unknown value leaves the
 * type at 0. Only INTENT actions do anything when invoked. The single-item invoke turns the intent
 * uri and parameter values that start with "/" into values looked up in the given DO for that
 * call, and the list invoke handles only the "imagegallery" action.
 */
package com.ralrara.browser.extension;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralrara.browser.core.ImagePreviewActivity;
import com.ralrara.browser.core.WebPagePreviewActivity;
import com.ralrara.browser.mediaplayer.MediaPlayerActivity;
import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.FlurryHelper;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Action {
    static final String TAG = Action.class.getName();

    /**
     * These are the attribute keys read from the action node; the id key keeps its android
     * namespace prefix.
     */
    final static String ATTR_ID = "android:id";
    final static String ATTR_TYPE = "type";
    final static String ATTR_URL = "url";
    final static String ATTR_INTACTION = "intentAction";
    final static String ATTR_INTMIME = "intentMimeType";
    final static String ATTR_INTURI = "intentUri";
    final static String ATTR_INTCAT = "intentCategory";
    final static String ATTR_LAYOUTID = "layoutId";

    final static String PARA_NAME = "name";
    final static String PARA_VALUE = "value";
    final static String PARAMETER = "parameter";
    
    final static String TYPE_SWITCHVIEW = "switch";
    final static String TYPE_BROWSETO = "browseto";
    final static String TYPE_INTENT = "intent";
    final static String TYPE_LAYOUT = "layout";
    /**
     * These are the values stored in _type; the field default 0 matches none of them, so an action
     * of switch or unknown type is ignored by both invoke methods.
     */
    final static int WEBSERVICE = 1;
    final static int INTENT = 2;
    final static int LAYOUT = 3;
    /**
     * These are the extra keys the list invoke uses to pass the whole data list and the tapped
     * position.
     */
    final static String EXTRA_DATA = "datalist";
    final static String EXTRA_POS = "itempos";

    /**
     * action has a type: INTENT, WEBSERVICE, LAYOUT
     * 
     * WEBSERVICE -- browse to a url
     * 
     * INTENT -- call Android Intent
     * 
     * LAYOUT -- switch to layout
     */
    String _id;
    private int _type;
    String _intentAction;
    String _intentCategory;
    String _intentType;
    String _intentUri;
    String _layoutId;
    String _wsurl;
    /**
     * Maps a parameter name to its raw value; a value beginning with "/" stays a path in the map
     * and is looked up again against the data given to each invoke call. The map is created only
     * for browseto and intent types, and stays null otherwise.
     */
    Map<String, String> _params;

    Extension _extension;

    public Action(Extension ext, DO adata) {
        _extension = ext;
        buildAction(adata);
    }

    /**
     * Does nothing unless the type is INTENT and an intent uri was given. A uri starting with "/"
     * is a path into adata, and if it resolves to null nothing is launched; any other uri is used
     * as it is.
     */
    public void invoke(Extension ext, DO adata) {
        if (_type == INTENT) {
            Context ctx = ext._ctx;
            if (_intentUri != null) {
                // When _intentUri is empty, the block below is skipped, so the intent started is
                // this bare one with no action, data or extras.
                Intent intent = new Intent();
                if (!_intentUri.isEmpty()) { // if uri is of form
                                                 // /abc...xyz, then treat it
                                                 // as xpath
                    String path = _intentUri.startsWith("/") ? adata.getPathData(_intentUri) : _intentUri;
                    if (path == null)
                        return;
                    Uri uri = Uri.parse(path);

                    // Requires the intentAction attribute whenever a uri is given. The category
                    // is read only when the action is VIEW.
                    if (_intentAction.equals("mediaplayer")) {
                        // "mediaplayer" is handled inside the app: the uri goes in both as data
                        // and as the "url" extra, and the launch is logged under the extension's
                        // short name, e.g. short name "abc" gives event "LAUNCHED_abc".
                        intent = new Intent(ctx, MediaPlayerActivity.class);
                        intent.setData(uri);
                        intent.putExtra("url", path);
                        FlurryHelper.logEvent("LAUNCHED_" + ext.getShortName());
                    } else if (_intentAction.equals("android.intent.action.VIEW")
                            && "android.intent.category.BROWSABLE"
                                    .equals(_intentCategory)) {
                        // A VIEW action with the BROWSABLE category is sent straight to this app's
                        // Main activity by class name, so the system does not offer other
                        // browsers.
                        intent = new Intent();
                        intent.setAction(_intentAction);
                        intent.addCategory(_intentCategory);
                        intent.setClassName("com.ralrara.browser",
                                "com.ralrara.browser.core.Main");
                        intent.setData(uri);
                    } else if (_intentAction.equals("preview")) {
                        intent = new Intent();
                        intent.setClassName("com.ralrara.browser",
                                WebPagePreviewActivity.class.getName());
                        intent.setData(uri);
                        FlurryHelper.logEvent("VIEWED_" + ext.getShortName());
                    } else if (_intentAction.equals("gallery")) {
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClassName("com.ralrara.browser",
                                ImagePreviewActivity.class.getName());
                        intent.setDataAndType(uri, "image/*");
                    } else {
                        // Any other action becomes an implicit intent that the system resolves;
                        // the category is optional here, unlike the VIEW branch above.
                        intent = new Intent();
                        intent.setAction(_intentAction);
                        if (_intentCategory != null)
                            intent.addCategory(_intentCategory);
                        intent.setData(uri);
                    }

                    // Each parameter becomes a string extra. Path values are looked up in adata
                    // only for this intent, so the stored map keeps the path for later calls.
                    if (_params != null && _params.size() > 0) {
                        String pval;
                        for (String pname : _params.keySet()) {
                            pval = _params.get(pname);
                            if (pval.startsWith("/")) {
                                pval = adata.getPathData(pval); // an xpath: take
                                                                // data from the
                                                                // values
                            }
                            intent.putExtra(pname, pval);
                        }
                    }
                }

                // A missing handler is logged rather than thrown, so an action with no matching
                // app leaves the caller running.
                try {
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    MLog.e(TAG, "activity not found for intent ", intent);
                }
            }
        }
    }

    /**
     * Unlike the other invoke, this one never reads the uri or the parameters; for "imagegallery"
     * it passes the whole list plus the tapped position, and it ignores every other action.
     */
    public void invoke(Extension ext, ArrayList<DO> dataList, int pos) {
        if (_type == INTENT) {
            Context ctx = ext._ctx;

            if (_intentAction.equals("imagegallery")) {
                Intent intent = new Intent();
                intent.setClassName("com.ralrara.browser",
                        ImageGalleryActivity.class.getName());
                intent.putExtra(EXTRA_DATA, dataList);
                intent.putExtra(EXTRA_POS, pos);
                try {
                    ctx.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    MLog.e(TAG, "activity not found for intent ", intent);
                }
            }
        }
    }

    /**
     * Only the id and type keys are acted on here. Each type parser scans the whole attribute map
     * again, so where "type" falls in the map's iteration order does not change what gets read.
     */
    private void buildAction(DO adata) {
        Map<String, String> attrs = adata.getAttributes();
        for (String at : attrs.keySet()) {
            if (at.equals(ATTR_ID)) {
                _id = attrs.get(ATTR_ID);
            } else if (at.equals(ATTR_TYPE)) {
                String atv = attrs.get(at);
                if (atv.equals(TYPE_SWITCHVIEW)) {
                    // switch type is ignored
                } else if (atv.equals(TYPE_BROWSETO)) { // just open the webview
                                                        // with the specified
                                                        // url
                    _type = WEBSERVICE;
                    parseWSAttributes(attrs);
                    parseArguments(adata);
                } else if (atv.equals(TYPE_INTENT)) {
                    _type = INTENT;
                    parseIntentAttributes(attrs);
                    parseArguments(adata);
                } else if (atv.equals(TYPE_LAYOUT)) {
                    _type = LAYOUT;
                    parseLayoutAttributes(attrs);
                }
            }
        }
    }

    /**
     * A new map is made on every call, so it is empty rather than null when the node has no
     * parameter elements. Entries missing a name or value are logged and skipped, and for a
     * repeated name the last one read wins, because HashMap.put replaces the earlier value.
     */
    private void parseArguments(DO adata) {
        _params = new HashMap<String, String>();
        ArrayList<DO> paras = adata.getElementsByName(PARAMETER);
        if (paras == null) {
            return;
        }
        String name, val;
        for (DO ads : paras) {
            name = ads.get(PARA_NAME);
            val = ads.get(PARA_VALUE);
            if (name == null || val == null) {
                MLog.e(TAG, "parameter is missing name or value");
                continue;
            }
            _params.put(name, val);
        }

    }

    private void parseWSAttributes(Map<String, String> attrs) {
        for (String at : attrs.keySet()) {
            if (at.equals(ATTR_URL)) {
                _wsurl = attrs.get(at);
            }
        }
    }

    private void parseLayoutAttributes(Map<String, String> attrs) {
        for (String at : attrs.keySet()) {
            if (at.equals(ATTR_LAYOUTID)) {
                _layoutId = attrs.get(at);
            }
        }
    }

    /**
     * Each of the four recognised keys copies its value into its field; all other keys are
     * ignored, and a key that is absent leaves its field null.
     */
    private void parseIntentAttributes(Map<String, String> attrs) {
        for (String at : attrs.keySet()) {
            if (at.equals(ATTR_INTACTION)) {
                _intentAction = attrs.get(at);
            } else if (at.equals(ATTR_INTCAT)) {
                _intentCategory = attrs.get(at);
            } else if (at.equals(ATTR_INTMIME)) {
                _intentType = attrs.get(at);
            } else if (at.equals(ATTR_INTURI)) {
                _intentUri = attrs.get(at);
            }
        }
    }
}
