package com.ralrara.browser.toolbar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.ralrara.browser.core.MainActivity;
import com.ralrara.browser.utils.MLog;

import java.util.ArrayList;

/**
 * Class use to manage the extension configurations
 */
public class ExtensionConfigManager {
    /**
     * Opens extensions.db with the main activity as its context.
     */
    private DbOpenHelper sqlHelper;

    private static ExtensionConfigManager instance;
    
    private static final String TAG = ExtensionConfigManager.class.getName();

    private ExtensionConfigManager() {
        // The name, factory and version passed here are ignored. DbOpenHelper always uses
        // DATABASE_NAME and DATABASE_VERSION.
        sqlHelper = new DbOpenHelper(MainActivity.getInstance(), null, null, 0);
    }

    /**
     * Return the singleton instance of the ExtensionConfigManager class
     * 
     * @return The singleton instance of this class.
     */
    public static ExtensionConfigManager getInstance() {
        // Lazy and unsynchronised. The first call needs MainActivity.getInstance() to return the
        // activity, because the helper uses it as its context.
        if (instance == null) {
            instance = new ExtensionConfigManager();
        }
        return instance;
    }

    public static final String DATABASE_NAME = "extensions.db";

    public static final String EXTENSION_TABLE_NAME = "extension";
    
    /**
     * Column names shared by the schema, the queries and ExtensionConfig. The table uses its own
     * "id" column as primary key, not BaseColumns._ID.
     */
    public static final class ExtensionColumns implements BaseColumns {
        // This class cannot be instantiated
        private ExtensionColumns() {
        }

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "position ASC";

        /**
         * extension id
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String ID = "id";
        
        /**
         * extension name
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String NAME = "name";

        /**
         * extension type
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TYPE = "type";

        /**
         * extension content (html, xml etc...)
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String CONTENT = "content";

        /**
         * user agent type
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String UA = "ua";

        /**
         * extension position in the toolbox
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String POSITION = "position";

        /**
         * if the entry will be visible in UI or not
         * <P>
         * Type: INTEGER (0 - not visible, 1 - visible)
         * </P>
         */
        public static final String ENABLED = "enabled";

        /**
         * can the user disable or not
         * <P>
         * Type: INTEGER (0 - cannot disable, 1 - can disable)
         * </P>
         */
        public static final String CAN_DISABLE = "candisable";

        /**
         * can user move the extension position or not
         * <P>
         * Type: INTEGER (0 - cannot move, 1 - can move)
         * </P>
         */
        public static final String CAN_MOVE = "canmove";

        /**
         * extension description
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String DESCRIPTION = "description";

        /**
         * extension category
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String CATEGORY = "category";

        /**
         * extension label
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LABEL = "label";

        /**
         * extension button image url
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ICON_URL = "iconurl";

        /**
         * extension button image file path
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ICON_FILE_PATH = "iconfilepath";

        /**
         * extension button image local file name
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String LOCAL_ICON_NAME = "localiconname";

        /**
         * can we display ad
         * <P>
         * Type: INTEGER (0 - don't show, 1 - show)
         * </P>
         */
        public static final String CAN_DISPLAY_AD = "candisplayad";

        /**
         * Signature (hash) of entry
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String SIGNATURE = "signature";
    }

    private class DbOpenHelper extends SQLiteOpenHelper {
        // Database version
        public static final int DATABASE_VERSION = 1;

        public DbOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
                int databaseVersion) {
            // Always opens extensions.db at version 1 with the default cursor factory, whatever
            // was passed in.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is INTEGER PRIMARY KEY, so it is the rowid and replace() with the same id
            // overwrites that row. Missing values default to enabled = 1 and position, candisable,
            // canmove and candisplayad = 0.
            db.execSQL("CREATE TABLE " + EXTENSION_TABLE_NAME + " (" + ExtensionColumns.ID
                    + " INTEGER PRIMARY KEY," + ExtensionColumns.NAME + " TEXT,"
                    + ExtensionColumns.TYPE + " TEXT," + ExtensionColumns.CONTENT + " TEXT,"
                    + ExtensionColumns.UA + " TEXT," + ExtensionColumns.POSITION
                    + " INTEGER DEFAULT 0," + ExtensionColumns.ENABLED + " INTEGER DEFAULT 1,"
                    + ExtensionColumns.CAN_DISABLE + " INTEGER DEFAULT 0,"
                    + ExtensionColumns.CAN_MOVE + " INTEGER DEFAULT 0,"
                    + ExtensionColumns.DESCRIPTION + " TEXT," + ExtensionColumns.CATEGORY
                    + " TEXT," + ExtensionColumns.LABEL + " TEXT," + ExtensionColumns.ICON_URL
                    + " TEXT," + ExtensionColumns.ICON_FILE_PATH + " TEXT,"
                    + ExtensionColumns.LOCAL_ICON_NAME + " TEXT," + ExtensionColumns.CAN_DISPLAY_AD
                    + " INTEGER DEFAULT 0," + ExtensionColumns.SIGNATURE + " TEXT" + ");");
        }

        /**
         * Raising DATABASE_VERSION runs this empty method, so an existing table keeps its old
         * columns.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades are not handled.
        }
    }

    /**
     * replace() deletes any row with the same id and then inserts. It returns -1 on failure, which
     * is only logged here.
     */
    public void store(ExtensionConfig configEntry) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        long rowId = db.replace(EXTENSION_TABLE_NAME, null, configEntry.getContentValues());
        MLog.i(TAG, "Extension ", configEntry.getId(), " insert at ", rowId);
    }
    
    public int deleteAllExtensions() {
        SQLiteDatabase db = sqlHelper.getWritableDatabase();
        // A where clause of "1" deletes every row and still makes delete() return the count. A
        // null clause does not always report it.
        int deleted = db.delete(EXTENSION_TABLE_NAME, "1", null);
        MLog.i(TAG, "Deleted ", deleted, " extensions");
        return deleted;
    }

    /**
     * Only rows with enabled = 1, ordered by position ascending. The list is empty when there are
     * none.
     */
    public ArrayList<ExtensionConfig> getAllEnabledConfigs() {
        ArrayList<ExtensionConfig> extensionConfigs = new ArrayList<ExtensionConfig>();
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        SQLiteQueryBuilder querybuilder = new SQLiteQueryBuilder();
        querybuilder.setTables(EXTENSION_TABLE_NAME);
        querybuilder.appendWhere(ExtensionColumns.ENABLED + "=1");
        Cursor cursor = querybuilder.query(
                db, // The database to query
                null, // The columns to return from the query
                null, // The columns for the where clause
                null, // The values for the where clause
                null, // don't group the rows
                null, // don't filter by row groups
                ExtensionColumns.DEFAULT_SORT_ORDER // The sort order
                );
        // One ContentValues is reused for every row. This works because every row fills every
        // column and the ExtensionConfig constructor copies the values into fields.
        ContentValues contentValues = new ContentValues();
        while (cursor.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            extensionConfigs.add(new ExtensionConfig(contentValues));
        }
        
        cursor.close();
        
        return extensionConfigs;
    }

    public ArrayList<ExtensionConfig> getAllExtensionConfigs() {
        ArrayList<ExtensionConfig> extensionConfigs = new ArrayList<ExtensionConfig>();
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        SQLiteQueryBuilder querybuilder = new SQLiteQueryBuilder();
        querybuilder.setTables(EXTENSION_TABLE_NAME);
        Cursor cursor = querybuilder.query(
                db, // The database to query
                null, // The columns to return from the query
                null, // The columns for the where clause
                null, // The values for the where clause
                null, // don't group the rows
                null, // don't filter by row groups
                ExtensionColumns.DEFAULT_SORT_ORDER // The sort order
                );
        ContentValues contentValues = new ContentValues();
        while (cursor.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            extensionConfigs.add(new ExtensionConfig(contentValues));
        }
        
        cursor.close();
        
        return extensionConfigs;
    }
    
    /**
     * The int id is concatenated directly, so no quoting is needed. Returns null when no row has
     * this id.
     */
    public ExtensionConfig getExtensionConfig(int id) {
        ExtensionConfig extensionConfig = null;
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        SQLiteQueryBuilder querybuilder = new SQLiteQueryBuilder();
        querybuilder.setTables(EXTENSION_TABLE_NAME);
        querybuilder.appendWhere(ExtensionColumns.ID + "=" + id);
        Cursor cursor = querybuilder.query(
                db, // The database to query
                null, // The columns to return from the query
                null, // The columns for the where clause
                null, // The values for the where clause
                null, // don't group the rows
                null, // don't filter by row groups
                ExtensionColumns.DEFAULT_SORT_ORDER // The sort order
                );
        ContentValues contentValues = new ContentValues();
        // id is the primary key, so at most one row matches.
        if (cursor.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            cursor.close();
            extensionConfig = new ExtensionConfig(contentValues);
        } else {
            cursor.close();
        }
        
        return extensionConfig;
    }

    /**
     * This assumes that name is unique.
     * 
     * @param name of the extension
     * @return First extension with the name. Can return null if no entry is found.
     */
    public ExtensionConfig getExtensionConfigByName(String name) {
        ExtensionConfig extensionConfig = null;
        SQLiteDatabase db = sqlHelper.getReadableDatabase();
        SQLiteQueryBuilder querybuilder = new SQLiteQueryBuilder();
        querybuilder.setTables(EXTENSION_TABLE_NAME);
        // The name must match exactly, including case.
        // A null name becomes the text "null" through String.valueOf.
        querybuilder.appendWhere(ExtensionColumns.NAME + " = ");
        // Quote and escape the name so it cannot break out of the literal
        querybuilder.appendWhereEscapeString(String.valueOf(name));
        Cursor cursor = querybuilder.query(
                db, // The database to query
                null, // The columns to return from the query
                null, // The columns for the where clause
                null, // The values for the where clause
                null, // don't group the rows
                null, // don't filter by row groups
                ExtensionColumns.DEFAULT_SORT_ORDER // The sort order
                );
        ContentValues contentValues = new ContentValues();
        // When several rows match, the one with the lowest position is returned.
        if (cursor.moveToNext()) {
            DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            cursor.close();
            extensionConfig = new ExtensionConfig(contentValues);
        } else {
            cursor.close();
        }
        
        return extensionConfig;
    }
}
