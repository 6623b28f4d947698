/*
 * Holds the user-interface settings kept in the "gui" shared preferences file. Each construction
 * makes the new object the one instance() returns, so instance() gives null until one is built,
 * and a later construction replaces the earlier one.
 */
package cz.dorvezo.content;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the user interface, saved in the app's shared preferences.
 */
public class GuiContext {
    protected static GuiContext sInstance;

    /** Microphone boost, -7..+8. */
    public final Value<Integer> volumeBoostMicrophone;
    /** Playback boost, -7..+8. */
    public final Value<Integer> volumeBoostPlayback;

    protected final SharedPreferences mPreferences;

    public GuiContext(Context context) {
        mPreferences = context.getSharedPreferences("gui", Context.MODE_PRIVATE);
        volumeBoostMicrophone = new Value<>(mPreferences, "volumeBoostMicrophone", 0);
        volumeBoostPlayback = new Value<>(mPreferences, "volumeBoostPlayback", 0);
        sInstance = this;
    }

    public static GuiContext instance() {
        return sInstance;
    }
}
