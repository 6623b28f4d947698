/*
 * Reads and writes one key of a shared preferences file, and returns the given default while that
 * key has never been written.
 */
package cz.dorvezo.content;

import android.content.SharedPreferences;

/**
 * One saved setting of type Integer, Boolean or String, with the default it has until set.
 */
public class Value<T> {
    private final SharedPreferences mPreferences;
    private final String mKey;
    private final T mDefault;

    public Value(SharedPreferences preferences, String key, T defaultValue) {
        mPreferences = preferences;
        mKey = key;
        mDefault = defaultValue;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        // The contains check keeps the default apart from a stored value, so a stored 0 or false
        // is returned as stored.
        if (!mPreferences.contains(mKey)) {
            return mDefault;
        }
        return (T) mPreferences.getAll().get(mKey);
    }

    public void set(T value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Integer and Boolean go to their typed setters, and any other value is cast to String, so
        // T must be one of those three types.
        if (value instanceof Integer) {
            editor.putInt(mKey, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(mKey, (Boolean) value);
        } else {
            editor.putString(mKey, (String) value);
        }
        // apply writes to disk in the background, but the in-memory map already holds the new
        // value for the next get.
        editor.apply();
    }
}
