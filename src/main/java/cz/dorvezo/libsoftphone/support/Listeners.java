/*
 * Declares the callback that reports a call's new state together with the event of the call it
 * belongs to.
 */
package cz.dorvezo.libsoftphone.support;

import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * Listeners that Instance.Calls tells of engine events.
 */
public class Listeners {
    public interface OnCallStateChanged {
        void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State newState);
    }
}
