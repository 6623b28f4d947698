/*
 * Reads and acts on system state through the application context: whether touch exploration is on,
 * and opening this app's details screen in the system settings.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import cz.dorvezo.ali.AndroidUtil;

public class Util {
    public static boolean isTalkBackEnabled() {
        AccessibilityManager manager = (AccessibilityManager) AndroidUtil.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Answers true only when accessibility is on and touch exploration is enabled; a missing
        // service answers false.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    /**
     * Opens the system settings screen of this app.
     */
    public static void showAppSettings() {
        Context context = AndroidUtil.getContext();
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
