/*
 * Defines a key-value store keyed by strings that holds booleans, numbers, strings and byte
 * arrays. Each typed getter takes a fallback value for keys that are absent, and the store also
 * offers remove, commit and reset.
 */
package com.ralrara.db;

public interface PersistentContentProvider {

    public boolean getBoolean(String key, boolean defaultValue);

    public byte[] getByteArray(String key);

    public int getInt(String key, int defaultValue);

    public long getLong(String key, long defaultValue);

    public short getShort(String key, short defaultValue);

    public String getString(String key, String defaultValue);

    public void putBoolean(String key, boolean b);

    public void putByteArray(String key, byte[] b);

    public void putInt(String key, int value);

    public void putLong(String key, long value);

    public void putShort(String key, short value);

    public void putString(String key, String value);

    public void remove(String key);

    /**
     * PersistentManager.commit calls this and logs, rather than rethrows, any exception it raises.
     */
    public void commit();
    
    /**
     * PersistentManager.reset forwards here to drop every stored entry at once; the Hashtable
     * implementation clears its map.
     */
    public void reset();
}
