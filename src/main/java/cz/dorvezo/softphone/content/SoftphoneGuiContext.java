package cz.dorvezo.softphone.content;

import android.content.Context;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.content.Value;

/**
 * The softphone's own user interface settings.
 */
public class SoftphoneGuiContext extends GuiContext {
    /** Whether quick dials of the legacy storage are migrated. */
    public final Value<Boolean> migrateLegacyQuickdial;

    public SoftphoneGuiContext(Context context) {
        super(context);
        migrateLegacyQuickdial = new Value<>(mPreferences, "migrateLegacyQuickdial", true);
    }

    public static SoftphoneGuiContext instance() {
        return (SoftphoneGuiContext) sInstance;
    }
}
