package com.ralrara.browser.toolbar;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.ralrara.browser.toolbar.ExtensionConfigManager.ExtensionColumns;
import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.XMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Class loads the extension configurations from a source, stores the entries in the database.
 * 
 */
public abstract class ExtensionsConfigLoader {
    
    private static final String TAG = ExtensionsConfigLoader.class.getName();

    /** 
     * Loads the extension configuration entries.
     * 
     * @param context
     */
    public final void loadMenuExtensionDefinations(Context context) {
        MLog.enable(TAG);
        load(context);
    }
    
    /**
     * Loads the menu extensions definitions from the given URL.
     * 
     * @param context Activity that uses the loaded entries
     * @param path path from where to load configurations.
     */
    public abstract void load(Context context, Uri path);

    /**
     * Loads the default menu extensions definitions.
     * 
     * @param context Activity that uses the loaded entries
     */
    public abstract void load(Context context);
    
    /**
     * Loads the menu extensions definitions, parse and store them.
     * 
     * @param context
     *            Activity that uses the loaded entries
     * @param is An input stream from which extension details can be loaded.
     * @return Number of extensions stored (new or with a changed signature).
     */
    protected int load(Context context, InputStream is) {
        XMLParser parser = new XMLParser(is);
        DO root = parser.parse();

        DO arrayElem = root.getElementAt(0).getElementAt(0);
        ArrayList<DO> items = arrayElem.getElements();

        int extensionsLoaded = 0;
        for (DO item : items) {
            Map<String, String> attr = item.getAttributes();

            final String id = attr.get("id");
            ExtensionConfig configEntry = ExtensionConfigManager.getInstance().getExtensionConfig(Integer.parseInt(id));
            // A stored entry without a signature is replaced as well.
            if ((configEntry == null) || configEntry.getSignature() == null
                    || !configEntry.getSignature().equalsIgnoreCase(attr.get("signature"))) {

                ContentValues contentValues = new ContentValues();
                String url = attr.get("content");
                if (url != null) {
                    url = Uri.decode(url);
                    MLog.i(TAG, url);
                    attr.put("content", url);
                }

                // Copy all attributes
                for (String key : attr.keySet()) {
                    contentValues.put(key, attr.get(key));
                }
                MLog.i(TAG, attr);

                ArrayList<DO> desc = item.getElementsByName("description");
                if (desc != null && desc.size() > 0) {
                    MLog.i(TAG, desc.get(0).getText());
                    contentValues.put(ExtensionColumns.DESCRIPTION, desc.get(0).getText());
                }

                ArrayList<DO> iconsList = item.getElementsByName("icons");
                if (iconsList != null && iconsList.size() > 0) {
                    DO icons = iconsList.get(0);
                    ArrayList<DO> iconItems = icons.getElements();
                    int screenDensity = context.getResources().getDisplayMetrics().densityDpi;
                    String localIconName = null;
                    String iconUrl = null;
                    int nearestDpiDiff = Integer.MAX_VALUE;
                    if (iconItems != null) {
                        for (DO iconItem : iconItems) {
                            String itemUrl = iconItem.get("url");
                            String dpiStr = iconItem.get("dpi");
                            String localIcn = iconItem.get("local");

                            MLog.i(TAG, itemUrl + " *** " + dpiStr + " *** " + localIcn);

                            int dpi = Integer.parseInt(dpiStr);
                            int dpiDiff = Math.abs(dpi - screenDensity);
                            if (dpiDiff == 0) {
                                iconUrl = itemUrl;
                                localIconName = localIcn;
                                MLog.i(TAG, "found exact match for iconurl");
                                break;
                            }
                            else if (dpiDiff < nearestDpiDiff) {
                                nearestDpiDiff = dpiDiff;
                                iconUrl = itemUrl;
                                localIconName = localIcn;
                                MLog.i(TAG, "found nearest val: " + dpi);
                            }
                        }

                        if (iconUrl != null) {
                            contentValues.put(ExtensionColumns.ICON_URL, iconUrl);
                            contentValues.put(ExtensionColumns.LOCAL_ICON_NAME, localIconName);
                            MLog.i(TAG, "Added icon url = " + iconUrl);
                        }
                    }
                }

                new ExtensionConfig(contentValues).persist();
                ++extensionsLoaded;
            }
        }
        
        return extensionsLoaded;
    }

    @SuppressWarnings("unused")
	private String HtmlDecode(String value) {
        String s = value;
        s = s.replace("&lt;", "<");
        s = s.replace("&gt;", ">");
        s = s.replace("&amp;", "&");
        s = s.replace("&quot;", "\"");

        s = s.replace('\u0009', '\t');
        s = s.replace('!', '!');
        s = s.replace('#', '#');
        s = s.replace('$', '$');
        s = s.replace('%', '%');
        s = s.replace('\'', '\'');
        s = s.replace('(', '(');
        s = s.replace(')', ')');
        s = s.replace('*', '*');
        s = s.replace('+', '+');
        s = s.replace(',', ',');
        s = s.replace('-', '-');
        s = s.replace('.', '.');
        s = s.replace('/', '/');

        s = s.replace(':', ':');
        s = s.replace(';', ';');
        s = s.replace('=', '=');
        s = s.replace('?', '?');
        s = s.replace('@', '@');
        s = s.replace('[', '[');

        s = s.replace('\\', '\\');
        s = s.replace(']', ']');
        s = s.replace('^', '^');
        s = s.replace('_', '_');
        s = s.replace('`', '`');
        s = s.replace('{', '{');
        s = s.replace('|', '|');
        s = s.replace('}', '}');
        s = s.replace('~', '~');

        return s;
    }
}
