package com.ralrara.browser.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * A helper class to manage database creation and version management.
 */
public abstract class SQLiteHelper
{
    private static final String TAG = SQLiteHelper.class.getName();

    private SQLiteDatabase  _database;
    private boolean         _initializing;
    private int             _databaseVersion = -1;
    private File _dbFile;
    private SQLiteDatabase.CursorFactory _cursorFactory;

    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until one of
     * {@link #getWritableDatabase} or {@link #getReadableDatabase} is
     * called.
     *
     * @param dbFile     The database file
     * @param cursorFactory factory to use for creating cursor objects, can be null for default
     * @param version   number of the database (starting at 1);
     *                  if the database is older, {@link #onUpgrade} will be used to upgrade the database
     */
    public SQLiteHelper(File dbFile, SQLiteDatabase.CursorFactory cursorFactory, int version)
    {
        if (version < 1)
        {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }

        _dbFile    = dbFile;
        _cursorFactory    = cursorFactory;
        _databaseVersion  = version;
    }

    /**
     * Close any open database object.     
     */
    public synchronized void close()
    {
        if (_initializing)
        {
            throw new IllegalStateException("Closed during initialization");
        }

        if (_database != null && _database.isOpen())
        {
            _database.close();
            _database = null;
        }
    }
    
    /**
     * Create and/or open a database that will be used for reading and writing.
     * Once opened successfully, the database is cached, so you can call this
     * method every time you need to write to the database.
     *
     * @return a read/write database object valid until {@link #close} is called
     * @throws SQLiteException if the database cannot be opened for writing
     */
    public synchronized SQLiteDatabase getWritableDatabase() throws SQLiteException
    {
        SQLiteDatabase db = null;

        if (_database != null && _database.isOpen())
        {
            if (!_database.isReadOnly())
            {
                return _database; // The database is already open for business
            }
        }

        if (_initializing)
        {
            throw new IllegalStateException("getWritableDatabase called "
                    + "again while intitializing");
        }

        boolean success = false;

        try
        {
            _initializing = true;
            db = SQLiteDatabase.openOrCreateDatabase(_dbFile, _cursorFactory);
            int version = db.getVersion();

            if (version != _databaseVersion)
            {
                db.beginTransaction();
                try
                {
                    if (version == 0)
                    {
                        onCreate(db);
                    } else
                    {
                        onUpgrade(db, version, _databaseVersion);
                    }
                    db.setVersion(_databaseVersion);
                    db.setTransactionSuccessful();
                } finally
                {
                    db.endTransaction();
                }
            }
            onOpen(db);
            success = true;
            return db;
        } finally
        {
            _initializing = false;

            if (success)
            {
                if (_database != null)
                {
                    try
                    {
                        _database.close();
                    } catch (Exception e)
                    {
                    }
                }
                _database = db;
            } else
            {
                if (db != null)
                {
                    db.close();
                }
            }
        }
    }

    /**
     * Create and/or open a database.  This will be the same object returned by {@link #getWritableDatabase} unless
     * some problem, such as a full disk, requires the database to be opened read-only.  In that case, a read-only
     * database object will be returned.  If the problem is fixed, a future call to {@link #getWritableDatabase}
     * may succeed, in which case the read-only database object will be closed and the read/write object will be returned 
     * in the future.
     *
     * @return a database object valid until {@link #getWritableDatabase} or {@link #close} is called.
     */
    public synchronized SQLiteDatabase getReadableDatabase() throws SQLiteException
    {
        if (_database != null && _database.isOpen())
        {
            return _database; // The database is already open for business
        }

        if (_initializing) {
            throw new IllegalStateException("getReadableDatabase called "
                    + "again while intializing");
        }

        try
        {
            return getWritableDatabase();
        }
        catch (SQLiteException e)
        {
            MLog.e(TAG, "Couldn't open " + _dbFile.getPath() + " for writing (will try read-only):", e);
        }

        SQLiteDatabase  db = null;
        try {
            _initializing = true;
            db = SQLiteDatabase.openDatabase(_dbFile.getPath(), _cursorFactory, SQLiteDatabase.OPEN_READONLY);

            if (db.getVersion() != _databaseVersion)
            {
                throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion() + " to " + _databaseVersion + ": " + _dbFile.getPath());
            }

            onOpen(db);

            _database = db;

            return _database;
        }
        finally {
            _initializing = false;
            if (db != null && db != _database) {
                db.close();
            }
        }
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
    public abstract void onCreate(SQLiteDatabase db) throws SQLiteException;

    /**
     * Called when the database needs to be upgraded. The implementation
     * should use this method to drop tables, add tables, or do anything else it
     * needs to upgrade to the new schema version.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLiteException;

    /**
     * Called when the database has been opened.  The implementation
     * should check {@link SQLiteDatabase#isReadOnly} before updating the
     * database.
     * <p/>
     * This method is called after the database schema has been created or
     * upgraded as necessary.
     *
     * @param db The database.
     */
    public void onOpen(SQLiteDatabase db) throws SQLiteException
    {
    }

}
