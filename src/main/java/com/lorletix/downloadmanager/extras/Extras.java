/*
 * Holds a string-to-string map behind an unmodifiable view, converts it to and from an Android
 * Bundle, and offers typed getters that parse the stored string or fall back to a default. Changes
 * go through ExtrasBuilder: buildUpon copies the current map into a builder, and the builder's
 * build produces a new Extras.
 */
package com.lorletix.downloadmanager.extras;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Stores an immutable map of extra string values.
 */
public class Extras {

    private final Map<String, String> mData;

    public Extras() {
        mData = Collections.unmodifiableMap(new HashMap<String, String>());
    }

    /**
     * The unmodifiable view is backed by the given map, so later changes the caller makes to data
     * show through; ExtrasBuilder.build passes a fresh copy to avoid this.
     */
    public Extras(Map<String, String> data) {
        mData = Collections.unmodifiableMap(data);
    }

    /**
     * A null bundle gives empty extras; any value that is not a String, including a stored null,
     * throws ClassCastException and no Extras is created.
     */
    public Extras(@Nullable Bundle data) {
        final Map<String, String> map = new HashMap<String, String>();
        if (data != null) {
            for (String key : data.keySet()) {
                final Object value = data.get(key);
                if (value instanceof String) {
                    map.put(key, (String) value);
                } else {
                    throw new ClassCastException(
                            "Extras key is not string value: " + key + " = " + value);
                }
            }
        }
        mData = Collections.unmodifiableMap(map);
    }

    public static ExtrasBuilder builder() {
        return new ExtrasBuilder();
    }

    public static Extras empty() {
        return builder().build();
    }

    public ExtrasBuilder buildUpon() {
        return new ExtrasBuilder(this.mData);
    }

    public Map<String, String> getData() {
        return mData;
    }

    /**
     * @return {@link Bundle} representing {@link Extras}
     */
    public Bundle getBundle() {
        final Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : mData.entrySet()) {
            // Every entry goes back as a string, so a round trip through Extras(Bundle) restores
            // an equal map.
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    //
    // Common extras
    //

    public boolean hasKey(String key) {
        return mData.containsKey(key);
    }

    public String getString(String key, String defaultValue) {
        return hasKey(key) ? mData.get(key) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        long result = defaultValue;
        if (hasKey(key)) {
            try {
                // A value that does not parse leaves the default: "42" gives 42, while "12x" or an
                // empty string gives defaultValue.
                result = Long.parseLong(mData.get(key));
            } catch (NumberFormatException ignore) {
            }
        }
        return result;
    }

    public int getInt(String key, int defaultValue) {
        int result = defaultValue;
        if (hasKey(key)) {
            try {
                // Values outside int range also fail parsing, so "3000000000" returns defaultValue
                // here even though getLong would accept it.
                result = Integer.parseInt(mData.get(key));
            } catch (NumberFormatException ignore) {
            }
        }
        return result;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // A present key never yields the default: only "true", in any case, gives true, so "yes"
        // or "1" gives false.
        return hasKey(key) ? Boolean.parseBoolean(mData.get(key)) : defaultValue;
    }

    @Override
    public String toString() {
        return mData.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Two Extras are equal when their maps hold the same entries, matching hashCode, which
        // hashes the map.
        return other != null
                && other instanceof Extras
                && (mData == null ? ((Extras) other).mData == null : mData.equals(((Extras) other).mData));
    }

    @Override
    public int hashCode() {
        return mData.hashCode();
    }
}
