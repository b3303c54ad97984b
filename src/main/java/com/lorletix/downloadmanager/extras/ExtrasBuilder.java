/*
 * Collects entries in a private HashMap copied from its source, storing numbers and booleans as
 * their string forms. build hands Extras another copy, so later edits to the builder never change
 * an Extras already built.
 */
package com.lorletix.downloadmanager.extras;

import java.util.HashMap;
import java.util.Map;

public class ExtrasBuilder {

    private Map<String, String> mData;

    public ExtrasBuilder() {
        this(new HashMap<String, String>());
    }

    public ExtrasBuilder(Map<String, String> data) {
        mData = new HashMap<String, String>(data);
    }

    //
    // Common extras
    //

    public ExtrasBuilder putString(String key, String value) {
        // A null value deletes the key, so putString never stores a null value.
        if (value == null) {
            mData.remove(key);
        } else {
            mData.put(key, value);
        }
        return this;
    }

    public ExtrasBuilder putLong(String key, long value) {
        return putString(key, Long.toString(value));
    }

    public ExtrasBuilder putInt(String key, int value) {
        return putString(key, Integer.toString(value));
    }

    public ExtrasBuilder putBoolean(String key, boolean value) {
        return putString(key, Boolean.toString(value));
    }

    public ExtrasBuilder putExtras(Extras extras) {
        // Entries from extras overwrite existing ones with the same key.
        mData.putAll(extras.getData());
        return this;
    }

    public ExtrasBuilder remove(String key) {
        mData.remove(key);
        return this;
    }

    public Map<String, String> getData() {
        // Returns the live map, so edits to it change what build will produce.
        return mData;
    }

    public Extras build() {
        return new Extras(new HashMap<String, String>(this.mData));
    }
}
