/*
 * Gives dialogs and snackbars the app typeface by walking their view trees, and tells through an
 * instance API whether the default locale lays text out right to left.
 */
package cz.dorvezo.util;

import android.app.Dialog;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

public class ViewUtil {
    public static final Api API = new Api();

    /**
     * The typeface of the app's texts.
     */
    private static final Typeface TYPEFACE = Typeface.create("sans-serif", Typeface.NORMAL);

    /**
     * Gives the dialog's texts the app typeface once it shows.
     */
    public static void setDialogShowListener(Dialog dialog) {
        // Setting this replaces any show listener the dialog had; the fonts are applied each time
        // the dialog shows.
        dialog.setOnShowListener(d -> applyFont(dialog.getWindow().getDecorView()));
    }

    public static void applyFontToSnackbar(Snackbar snackbar) {
        applyFont(snackbar.getView());
    }

    /**
     * Any TextView subclass, such as a Button or EditText, gets the typeface; a ViewGroup passes
     * it to each child, depth first; other views are left as they are.
     */
    private static void applyFont(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(TYPEFACE);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i));
            }
        }
    }

    public static class Api {
        public boolean isRtl() {
            return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        }
    }
}
