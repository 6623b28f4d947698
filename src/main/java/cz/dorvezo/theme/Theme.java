package cz.dorvezo.theme;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Colours of the app's theme, looked up by name.
 */
public class Theme {
    /**
     * @param reference a colour resource's name after an "@", e.g. "@busy_lamp_busy".
     * @return the colour as an ARGB int.
     */
    public static int getColorInt(String reference) {
        Context context = AndroidUtil.getContext();
        return AndroidUtil.getColor(context.getResources()
                .getIdentifier(reference.substring(1), "color", context.getPackageName()));
    }
}
