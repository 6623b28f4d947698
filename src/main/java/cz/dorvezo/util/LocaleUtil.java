package cz.dorvezo.util;

import java.util.Locale;

public class LocaleUtil {
    /**
     * @return the locale that numbers and dates are formatted in.
     */
    public static Locale getDefaultFormatLocale() {
        return Locale.getDefault();
    }
}
