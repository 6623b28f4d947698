package cz.dorvezo.ali;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An immutable JSON value: a dictionary, a string, a number or a boolean.
 */
public class Json {
    private final Object mValue;

    public Json(Object value) {
        mValue = value;
    }

    public static Json parse(String text) throws JSONException {
        return new Json(new JSONTokener(text).nextValue());
    }

    /**
     * @return the members of a dictionary; empty for any other value.
     */
    public Map<String, Json> asDict() {
        Map<String, Json> dict = new HashMap<>();
        if (mValue instanceof JSONObject) {
            JSONObject object = (JSONObject) mValue;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                dict.put(key, new Json(object.opt(key)));
            }
        }
        return dict;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
