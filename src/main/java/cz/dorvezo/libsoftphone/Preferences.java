package cz.dorvezo.libsoftphone;

import android.content.Context;

import cz.dorvezo.content.Value;

/**
 * Preferences the engine is started with.
 */
public class Preferences {
    /**
     * How calls join the system's telecom service: "bestEffort" (self-managed account),
     * "managed" (call provider account) or "none".
     */
    public final Value<String> callIntegrationMode;

    public Preferences(Context context) {
        callIntegrationMode = new Value<>(context.getSharedPreferences("preferences", Context.MODE_PRIVATE),
                "callIntegrationMode", "none");
    }
}
