package cz.dorvezo.util;

import cz.dorvezo.ali.AndroidUtil;

public class Units {
    /**
     * @return the pixels of dp density-independent pixels on this display.
     */
    public static int dp(float dp) {
        return Math.round(dp * AndroidUtil.getContext().getResources().getDisplayMetrics().density);
    }
}
