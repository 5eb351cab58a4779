/*
 * Holds one toolbar extension's settings, converts them to and from a database row through
 * ContentValues keyed by ExtensionColumns, and resolves the extension's button image. Setting a
 * drawable-change listener starts image resolution. A stored file path is decoded on the calling
 * thread; otherwise the image is downloaded on a new thread, written to the app's files directory
 * and the record persisted again through ExtensionConfigManager. If download or decoding fails, a
 * bundled drawable named by the local icon name is looked up by reflection. The listener is told
 * each time buttonImage is replaced, so the other fields should be filled before it is set.
 */
package com.ralrara.browser.toolbar;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ralrara.browser.core.ConfigConsts;
import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.toolbar.ExtensionConfigManager.ExtensionColumns;
import com.ralrara.browser.utils.MLog;
import com.ralrara.mobile.util.DeviceInfoUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.ByteArrayBuffer;

public class ExtensionConfig {

    private static final String TAG = ExtensionConfig.class.getName();

    private int id;

    private String name;

    private String type;

    /**
     * Read from and written to the CONTENT column.
     */
    private String url;

    /**
     * A keyword that getUserAgentString maps to a full user-agent string.
     */
    private String userAgent;

    /**
     * Rows are read back in ascending order of this value.
     */
    private int position;

    private boolean isEnabled;

    private boolean canDisable;

    private boolean canMove;

    private String description;

    private String category;

    private String label;

    private String buttonImageUrl;

    /**
     * Null until a downloaded image has been written to disk; persisted so later sessions can skip
     * the download.
     */
    private String buttonImageFilePath;

    /**
     * A file name with an extension; the part before the first '.' must match a public static
     * field of ResourceMappings.drawable.
     */
    private String localButtonImageName;

    private boolean canDisplayAd;

    private String signature;

    /**
     * May be replaced from the download thread after the listener has been set.
     */
    private Drawable buttonImage;

    private ExtensionDrawableChangeListener drawableChangeListener;
    
    public ExtensionConfig() {
        MLog.enable(TAG);
    }

    /**
     * The row must hold id and position, because both are unboxed into ints and a missing value
     * throws. Each flag is true only for exactly 1, so null, 0 or 2 all give false.
     */
    public ExtensionConfig(ContentValues contentValues) {
        MLog.enable(TAG);
        id = contentValues.getAsInteger(ExtensionColumns.ID);
        name = contentValues.getAsString(ExtensionColumns.NAME);
        type = contentValues.getAsString(ExtensionColumns.TYPE);
        url = contentValues.getAsString(ExtensionColumns.CONTENT);
        userAgent = contentValues.getAsString(ExtensionColumns.UA);
        position = contentValues.getAsInteger(ExtensionColumns.POSITION);
        Integer enabled = contentValues.getAsInteger(ExtensionColumns.ENABLED);
        isEnabled = (enabled != null && enabled.intValue() == 1);
        Integer candisable = contentValues.getAsInteger(ExtensionColumns.CAN_DISABLE);
        canDisable = (candisable != null && candisable.intValue() == 1);
        Integer canmove = contentValues.getAsInteger(ExtensionColumns.CAN_MOVE);
        canMove = (canmove != null && canmove.intValue() == 1);
        description = contentValues.getAsString(ExtensionColumns.DESCRIPTION);
        category = contentValues.getAsString(ExtensionColumns.CATEGORY);
        label = contentValues.getAsString(ExtensionColumns.LABEL);
        buttonImageUrl = contentValues.getAsString(ExtensionColumns.ICON_URL);
        buttonImageFilePath = contentValues.getAsString(ExtensionColumns.ICON_FILE_PATH);
        localButtonImageName = contentValues.getAsString(ExtensionColumns.LOCAL_ICON_NAME);
        Integer candisplay = contentValues.getAsInteger(ExtensionColumns.CAN_DISPLAY_AD);
        canDisplayAd = (candisplay != null && candisplay.intValue() == 1);
        signature = contentValues.getAsString(ExtensionColumns.SIGNATURE);
        
        // Set default button image.
        buttonImage = new BitmapDrawable();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int poistion) {
        this.position = poistion;
    }

    public boolean isCanDisable() {
        return canDisable;
    }

    public void setCanDisable(boolean canDisable) {
        this.canDisable = canDisable;
    }

    public boolean isCanMove() {
        return canMove;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getButtonImageUrl() {
        return buttonImageUrl;
    }

    public void setButtonImageUrl(String buttonImageUrl) {
        this.buttonImageUrl = buttonImageUrl;
    }

    public boolean isCanDisplayAd() {
        return canDisplayAd;
    }

    public void setCanDisplayAd(boolean canDisplayAd) {
        this.canDisplayAd = canDisplayAd;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Drawable getButtonImage() {
        return buttonImage;
    }

    public void setButtonImage(Drawable buttonImage) {
        this.buttonImage = buttonImage;
    }

    public String getLocalButtonImageName() {
        return localButtonImageName;
    }

    public void setLocalButtonImageName(String localButtonImageName) {
        this.localButtonImageName = localButtonImageName;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
    
    

    public ExtensionDrawableChangeListener getDrawableChangeListener() {
        return drawableChangeListener;
    }

    /**
     * With no icon URL nothing is loaded and the empty placeholder drawable stays. With a file
     * path the listener is called before this method returns; without one it is called later from
     * the download thread.
     */
    public void setDrawableChangeListener(ExtensionDrawableChangeListener drawableChangeListener) {
        this.drawableChangeListener = drawableChangeListener;
        if (buttonImageUrl != null) {
            if (buttonImageFilePath == null) {
                fetchAndStoreButtonImage();
            } else {
                populateButtonImage();
            }
        }
    }

    /**
     * Matching ignores case, so "Mobile Operator" gives UASTRINGS[0] followed by OPERATOR. A null
     * or unrecognised keyword falls back to UASTRINGS[2].
     */
    public String getUserAgentString() {
        String result;

        if (userAgent == null) {
            result = ConfigConsts.UASTRINGS[2];
        } else if (userAgent.equalsIgnoreCase("mobile")) {
            result = ConfigConsts.UASTRINGS[0];
        } else if (userAgent.equalsIgnoreCase("mobile operator")) {
            result = ConfigConsts.UASTRINGS[0] + ConfigConsts.OPERATOR;
        } else if (userAgent.equalsIgnoreCase("desktop")) {
            result= ConfigConsts.UASTRINGS[1];
        } else {
            result = ConfigConsts.UASTRINGS[2];
        }
        
        return result;
    }

    /*
     * Persist all attributes to the database.
     */
    public void persist() {
        // ExtensionConfigManager writes the row with replace, keyed on the id primary key, so this
        // inserts a new row or overwrites the one with the same id.
        ExtensionConfigManager.getInstance().store(this);
    }

    /**
     * @return content values that can be used store the object in database
     */
    public ContentValues getContentValues() {
        // Mirrors the ContentValues constructor: booleans are stored as 1 or 0 and read back as
        // true only for 1, so a round trip keeps every field.
        ContentValues contentValues = new ContentValues();
        contentValues.put(ExtensionColumns.ID, id);
        contentValues.put(ExtensionColumns.NAME, name);
        contentValues.put(ExtensionColumns.TYPE, type);
        contentValues.put(ExtensionColumns.CONTENT, url);
        contentValues.put(ExtensionColumns.UA, userAgent);
        contentValues.put(ExtensionColumns.POSITION, position);
        contentValues.put(ExtensionColumns.ENABLED, isEnabled ? 1 : 0);
        contentValues.put(ExtensionColumns.CAN_DISABLE, canDisable ? 1 : 0);
        contentValues.put(ExtensionColumns.CAN_MOVE, canMove ? 1 : 0);
        contentValues.put(ExtensionColumns.DESCRIPTION, description);
        contentValues.put(ExtensionColumns.CATEGORY, category);
        contentValues.put(ExtensionColumns.LABEL, label);
        contentValues.put(ExtensionColumns.ICON_URL, buttonImageUrl);
        contentValues.put(ExtensionColumns.ICON_FILE_PATH, buttonImageFilePath);
        contentValues.put(ExtensionColumns.LOCAL_ICON_NAME, localButtonImageName);
        contentValues.put(ExtensionColumns.CAN_DISPLAY_AD, canDisplayAd ? 1 : 0);
        contentValues.put(ExtensionColumns.SIGNATURE, signature);
        
        return contentValues;
    }

    /*
     * Fetch the button image form url
     * Store the image to local directory
     * Update the button image file path
     */
    private void fetchAndStoreButtonImage() {
        // Each call starts its own thread.
        Thread fetchImageThread = new Thread() {
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    MLog.i(TAG, "Fetching button image from url: ", buttonImageUrl);
                    HttpGet getMethod = new HttpGet(buttonImageUrl);
                    HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), 8192);
                    HttpResponse response = httpClient.execute(getMethod);
                    int retCode = response.getStatusLine().getStatusCode();
                    // Any status other than 200 skips decoding and falls back to the bundled
                    // drawable.
                    if (retCode == 200) {
                        HttpEntity entity = response.getEntity();
                        InputStream is = entity.getContent();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // 50 is only the starting capacity; the buffer grows as bytes are
                        // appended.
                        ByteArrayBuffer baf = new ByteArrayBuffer(50);

                        int current = 0;
                        // The stream is read to its end one byte at a time; the
                        // BufferedInputStream keeps this from becoming one socket read per byte.
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }
                        bis.close();

                        byte[] b = baf.toByteArray();
                        buttonImage = new BitmapDrawable(BitmapFactory.decodeByteArray(b, 0, b.length));
                        ((BitmapDrawable) buttonImage).setTargetDensity(DeviceInfoUtil.getScreenDensity());
                        // The listener is notified before the file is written, and on this
                        // background thread rather than the thread that set it.
                        if (drawableChangeListener != null) {
                            drawableChangeListener.onDrawableChanged();
                        }

                        // Write bitmap to local file.
                        String filePath = MainActivity.getInstance().getFilesDir() + File.separator + id
                                + ".png";
                        // The file is named after the id, e.g. id 7 gives "<filesDir>/7.png". The
                        // raw downloaded bytes are written unchanged.
                        FileOutputStream fos = new FileOutputStream(filePath);
                        try {
                            fos.write(b);
                        } finally {
                            fos.close();
                        }
                        // The path is set only after the write succeeds. persist then stores it,
                        // so the next time a listener is set the image loads from this file
                        // instead of being downloaded.
                        buttonImageFilePath = filePath;

                        // Store the extension details
                        persist();

                    } else {
                        MLog.e(TAG, "Exception in fetching button image of ", name, " error code = ",
                                retCode);
                        loadLocalButtonImage();
                    }
                } catch (Throwable t) {
                    // The catch takes any Throwable, so network, file and decoding failures all
                    // end in the bundled-drawable fallback.
                    t.printStackTrace();
                    MLog.e(TAG, "Exception in fetching button image ", t.getStackTrace());
                    loadLocalButtonImage();
                } finally {
                    // Runs on every path, releasing the client's connections whether or not the
                    // download succeeded.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        };

        // Returns at once; the image arrives later through the listener.
        fetchImageThread.start();

    }

    /*
     * Populates the button from local file.
     */
    private void populateButtonImage() {
        // Runs synchronously on the caller's thread.
        try {
            MLog.i(TAG, "populating button image from path ", buttonImageFilePath);
            buttonImage = new BitmapDrawable(buttonImageFilePath);
            // A null bitmap means the file could not be read or decoded. The path is cleared and
            // the image downloaded again, which rewrites the file and persists the new path.
            if (((BitmapDrawable) buttonImage).getBitmap() == null) {
                buttonImageFilePath = null;
                fetchAndStoreButtonImage();
                return;
            }
            ((BitmapDrawable) buttonImage).setTargetDensity(DeviceInfoUtil.getScreenDensity());
            MLog.i(TAG, "populated button image ", buttonImage);

            if (drawableChangeListener != null) {
                drawableChangeListener.onDrawableChanged();
            }
        } catch (Exception e) {
            // A failure here skips the download and goes straight to the bundled drawable.
            MLog.e(TAG, "Cannot load button image ", e.getStackTrace());
            loadLocalButtonImage();
        }
    }

    /**
     * Final fallback for both the download and file paths. When reached from the download thread,
     * it and the listener run on that thread.
     */
    private void loadLocalButtonImage() {
        // Local icon
        Class<ResourceMappings.drawable> drawableMapping = ResourceMappings.drawable.class;
        try {
            MLog.i(TAG, "Loading local resource ", localButtonImageName);
            // Strips the extension, e.g. "search.png" gives "search". A name without '.' or a null
            // name throws, and the catch below logs it.
            String resName = localButtonImageName.substring(0, localButtonImageName.indexOf('.'));
            Field f = drawableMapping.getField(resName);
            // The field is static, so no instance is passed.
            int resId = f.getInt(null);
            buttonImage = MainActivity.getInstance().getResources().getDrawable(resId);
            if (drawableChangeListener != null) {
                drawableChangeListener.onDrawableChanged();
            }

        } catch (Exception e) {
            // On failure buttonImage keeps whatever it held before and the listener is not called.
            MLog.e(TAG, "Local button image loading failed for ", localButtonImageName, " : ", e);
        }
    }

    @Override
    public String toString() {
        // Produces a single line of "key = value" pairs separated by spaces, using the database
        // column names where they differ from field names.
        StringBuffer sb = new StringBuffer();
        sb.append("id = ").append(id).append(" ").append("name = ").append(name).append(" ").append(
                "type = ").append(type).append(" ").append("content = ").append(url).append(" ")
                .append("UA = ").append(userAgent).append(" ").append("position = ").append(position)
                .append(" ").append("enabled = ").append(isEnabled).append(" ").append(
                        "can disable = ").append(canDisable).append(" ").append("can move = ")
                .append(canMove).append(" ").append("description = ").append(description).append(" ")
                .append("category = ").append(category).append(" ").append("label = ").append(label)
                .append(" ").append("iconurl = ").append(buttonImageUrl).append(" ").append(
                        "iconfile = ").append(buttonImageFilePath).append(" ").append(
                        "localfilename = ").append(localButtonImageName).append(" ").append(
                        "can display ad = ").append(canDisplayAd).append(" ")
                        .append("signature = ").append(signature);

        return sb.toString();
    }
}
