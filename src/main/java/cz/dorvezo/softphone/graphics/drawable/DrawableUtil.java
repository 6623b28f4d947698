package cz.dorvezo.softphone.graphics.drawable;

import android.view.View;

/**
 * Helpers for drawing buttons.
 */
public class DrawableUtil {
    /**
     * Draws the button with an alpha of 0..255.
     */
    public static void setButtonAlpha(View button, int alpha) {
        button.setAlpha(alpha / 255f);
    }
}
