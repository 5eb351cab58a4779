/*
 * Wraps a single PersistentContentProvider in one process-wide instance. That instance offers
 * typed persist and getValueAs methods, plus named accessors for the user id, session id, server
 * IP and application version. The instance must first be created with getInstance(provider); the
 * no-argument getInstance returns null until then. Each instance method forwards straight to the
 * provider, so storage, typing and defaults follow that provider's rules. commit swallows and logs
 * provider failures.
 */
package com.ralrara.db;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistentManager {
    private static final Logger logger = Logger.getLogger(PersistentManager.class.getSimpleName());
    private static PersistentManager persistentManager;
    private static final long PERSISTENT_OBJ_KEY = -6798912229288125886L;

    private static String USER_ID = "USER_ID";
    private static String SESSION_ID = "SESSION_ID";
    private static String SERVER_IP = "SERVER_IP";
    private static String APP_VERSION = "APP_VERSION";
    private PersistentContentProvider contentProvider;

    private PersistentManager(PersistentContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    /**
     * Only the first call creates the instance; later calls return it unchanged and ignore their
     * provider argument.
     */
    public static PersistentManager getInstance(PersistentContentProvider contentProvider) {
        if (persistentManager == null) {
            persistentManager = new PersistentManager(contentProvider);
        }
        return persistentManager;
    }

    public static PersistentManager getInstance() {
        return persistentManager;
    }

    public void persist(String key, String value) {
        contentProvider.putString(key, value);
    }

    public void persist(String key, int value) {
        contentProvider.putInt(key, value);
    }

    /**
     * Shorts are widened and stored through putInt, so they must be read back with
     * getValueAsShort, which also reads through getInt; with the Hashtable provider, getShort
     * would not find them.
     */
    public void persist(String key, short value) {
        contentProvider.putInt(key, value);
    }

    public void persist(String key, long value) {
        contentProvider.putLong(key, value);
    }

    public void persist(String key, boolean value) {
        contentProvider.putBoolean(key, value);
    }

    /**
     * Any exception from the provider is logged at SEVERE and not rethrown, so callers cannot tell
     * whether the commit succeeded.
     */
    public void commit() {
        try {
            contentProvider.commit();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in commit", e);
        }
    }

    public String getValueAsString(String key) {
        return getValueAsString(key, null);
    }

    public String getValueAsString(String key, String defaultVal) {
        return contentProvider.getString(key, defaultVal);
    }

    public int getValueAsInt(String key) {
        return getValueAsInt(key, 0);
    }

    public int getValueAsInt(String key, int defaultVal) {
        return contentProvider.getInt(key, defaultVal);
    }

    public short getValueAsShort(String key) {
        return getValueAsShort(key, (short) 0);
    }

    /**
     * Reads the int slot and narrows it; a stored value outside the short range wraps, for example
     * 70000 comes back as 4464.
     */
    public short getValueAsShort(String key, short defaultVal) {
        return (short) contentProvider.getInt(key, defaultVal);
    }

    /**
     * The int literal 0 widens to a long default of 0L.
     */
    public long getValueAsLong(String key) {
        return getValueAsLong(key, 0);
    }

    public long getValueAsLong(String key, long defalutVal) {
        return contentProvider.getLong(key, defalutVal);
    }

    public boolean getValueAsBoolean(String key) {
        return getValueAsBoolean(key, false);
    }

    public boolean getValueAsBoolean(String key, boolean defaultVal) {
        return contentProvider.getBoolean(key, defaultVal);
    }

    public String getUserId() {
        return getValueAsString(USER_ID);
    }

    public void persistUserId(String userId) {
        persist(USER_ID, userId);
    }

    /**
     * The session id is kept as a raw byte array and has no default, so a missing id comes back as
     * whatever the provider returns for an absent key.
     */
    public byte[] getSessionId() {
        return contentProvider.getByteArray(SESSION_ID);
    }

    public void persistSessionId(byte[] sessionId) {
        contentProvider.putByteArray(SESSION_ID, sessionId);
    }

    public String getServerIP() {
        return getValueAsString(SERVER_IP);
    }

    public void persistServerIP(String serverIP) {
        persist(SERVER_IP, serverIP);
    }

    public String getApplicationVersion() {
        return getValueAsString(APP_VERSION);
    }

    public void setApplicationVersion(String appVersion) {
        persist(APP_VERSION, appVersion);
    }

    public void reset() {
        contentProvider.reset();
    }

    /**
     * Removes only the session id key, whereas reset clears every entry.
     */
    public void resetSessionId() {
        contentProvider.remove(SESSION_ID);
    }
}
