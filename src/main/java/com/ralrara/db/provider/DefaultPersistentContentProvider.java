/*
 * Implements the key-value store with an in-memory Hashtable whose commit does nothing, so values
 * live only as long as this object. Each numeric and boolean getter casts the stored object to its
 * boxed type. It falls back to the caller's default when the key is absent or holds another type.
 */
package com.ralrara.db.provider;

import com.ralrara.db.PersistentContentProvider;

import java.util.Hashtable;

public class DefaultPersistentContentProvider implements PersistentContentProvider {

    private Hashtable map;

    public DefaultPersistentContentProvider() {
        map = new Hashtable();
    }

    public void commit() {
    }

    private void persist(Object key, Object value) {
        map.put(key, value);
    }

    private Object getValue(Object key) {
        return map.get(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean res = defaultValue;
        Object obj = map.get(key);
        try {
            // A missing key yields null, whose unboxing throws NullPointerException, and a value
            // of another type throws ClassCastException; both are caught, so the default is
            // returned.
            res = ((Boolean) obj).booleanValue();
        } catch (Exception e) {
        }
        return res;
    }

    public int getInt(String key, int defaultValue) {
        int res = defaultValue;
        Object obj = map.get(key);
        try {
            res = ((Integer) obj).intValue();
        } catch (Exception e) {
        }
        return res;
    }

    public short getShort(String key, short defaultValue) {
        short res = defaultValue;
        Object obj = map.get(key);
        try {
            // Only a Short counts here, so a value saved with putInt makes this return the
            // default.
            res = ((Short) obj).shortValue();
        } catch (Exception e) {
        }
        return res;
    }

    public long getLong(String key, long defaultValue) {
        long res = defaultValue;
        Object obj = map.get(key);
        try {
            res = ((Long) obj).longValue();
        } catch (Exception e) {
        }
        return res;
    }

    public String getString(String key, String defaultValue) {
        String res = defaultValue;
        // Stored strings come back trimmed, for example " abc " becomes "abc"; a non-String under
        // the key throws ClassCastException, which is not caught.
        res = map.get(key) != null ? ((String) map.get(key)).trim() : defaultValue;
        return res;
    }

    public void putBoolean(String key, boolean value) {
        persist(key, new Boolean(value));
    }

    public void putInt(String key, int value) {
        persist(key, new Integer(value));
    }

    public void putShort(String key, short value) {
        persist(key, new Short(value));
    }

    public void putLong(String key, long value) {
        persist(key, new Long(value));
    }

    /**
     * Hashtable rejects null, so a null key or value throws NullPointerException.
     */
    public void putString(String key, String value) {
        persist(key, value);
    }

    public void remove(String key) {
        map.remove(key);
    }

    public void reset() {
        map.clear();
    }

    public byte[] getByteArray(String key) {
        // Returns null for a missing key; a value under the key that is not a byte array throws
        // ClassCastException.
        return (byte[]) map.get(key);
    }

    public void putByteArray(String key, byte[] value) {
        persist(key, value);
    }
}
