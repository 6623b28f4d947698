package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One quick dial: its id and its values ("uri", "displayName", "portrait", "busyLampAccount").
 */
public class QuickDialItem {
    MergeableNodeAttributes mAttributes;
    final Map<String, String> mValues = new LinkedHashMap<>();
    private String mId;

    public QuickDialItem(MergeableNodeAttributes attributes) {
        mAttributes = attributes;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * @return the value of that key, or null when the item has none.
     */
    public String getValue(String key) {
        return mValues.get(key);
    }

    /**
     * Sets the value of that key; the item's other values stay.
     */
    public void mergeValue(String key, String value) {
        mValues.put(key, value);
    }
}
