package cz.dorvezo.util;

import cz.dorvezo.ali.Json;

public class Types {
    /**
     * @return the text of the value, or null when there is no value.
     */
    public static String getString(Json json) {
        return json == null ? null : json.toString();
    }
}
