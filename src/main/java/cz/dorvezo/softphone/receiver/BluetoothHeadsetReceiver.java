/*
 * Treats a Bluetooth headset's SCO audio going from disconnected to connecting as a headset button
 * press during calls. One receiver at a time is registered on the application context, and it
 * unregisters itself once there are no non-terminal calls. SCO state broadcasts drive a small
 * state machine kept in mScoAudioState, which is reset 500 ms after the latest broadcast. When
 * that state reaches connecting and no call is active, the selected call is answered or its
 * conference hung up. If no call is selected yet, the check is retried once after 100 ms.
 */
package cz.dorvezo.softphone.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallUtil;

import lombok.NonNull;

public class BluetoothHeadsetReceiver extends BroadcastReceiver {
    private static final Log LOG = new Log(BluetoothHeadsetReceiver.class);

    private static BluetoothHeadsetReceiver sRegisteredReceiver;

    /**
     * -1 means no tracked state; otherwise it holds an AudioManager SCO state, stored only along
     * disconnected, then connecting, then connected.
     */
    private int mScoAudioState = -1;

    /**
     * Reposted after every broadcast, so each step of a sequence must arrive within 500 ms of the
     * previous broadcast to count.
     */
    private Runnable mScoAudioStateReset = () -> mScoAudioState = -1;

    /**
     * Single delayed retry: it passes repost as false, so it never schedules itself again.
     */
    private Runnable mScoAudioStateUpdate = () -> onScoAudioStateChange(false);

    private BluetoothHeadsetReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // We can only do anything if there is an instance running and there are active (non-terminal)
        // calls.
        if (Instance.preferences == null || Instance.Calls.getNonTerminalCount() == 0) {
            // Removes this receiver from the application context; a later register() call creates
            // a new one.
            unregister(this);

            return;
        }

        // Any broadcast, including the Bluetooth connection actions, cancels the pending reset and
        // retry, so the reset below restarts the 500 ms window.
        AndroidUtil.handler.removeCallbacks(mScoAudioStateReset);
        AndroidUtil.handler.removeCallbacks(mScoAudioStateUpdate);

        // Reset the state. It's only valid for a short time.
        AndroidUtil.handler.postDelayed(mScoAudioStateReset, 500);

        if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
            return;
        }

        int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        int scoPreviousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
        // Example: a DISCONNECTED broadcast whose previous state is CONNECTED stores DISCONNECTED,
        // and a CONNECTING broadcast that follows then stores CONNECTING and triggers the hook. A
        // CONNECTING broadcast with nothing stored, e.g. just after a reset to -1, is ignored.
        switch (scoState) {
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                if (scoPreviousState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    mScoAudioState = scoState;
                }
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                if (mScoAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                    mScoAudioState = scoState;
                }
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                if (mScoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    mScoAudioState = scoState;
                }
                break;
        }

        onScoAudioStateChange(true);
    }

    private void onScoAudioStateChange(boolean repost) {
        // Acts only while the tracked state is connecting; once it advances to connected, or a
        // call is active per AndroidUtil, nothing is done.
        if (mScoAudioState != AudioManager.SCO_AUDIO_STATE_CONNECTING || AndroidUtil.hasActiveCall()) {
            return;
        }

        // A call is selected, so the headset hook can be handled.
        if (CallUtil.sSelectedEvent != null) {
            // Cleared before handling, so the retry or a later broadcast does not handle the same
            // press a second time.
            mScoAudioState = -1;

            handleHeadsetHook();

            return;
        }

        // There are no active (non-terminal) calls, which means this section should not execute.
        if (Instance.Calls.getNonTerminalCount() == 0) {
            return;
        }

        // Retry after a delay to give sSelectedEvent a chance to be set.
        if (repost) {
            AndroidUtil.handler.postDelayed(mScoAudioStateUpdate, 100);
        }
    }

    private void handleHeadsetHook() {
        // Something went wrong.
        if (CallUtil.sSelectedEvent == null) {
            LOG.debug("No CallEvent selected, can't handle headset hook.");
            return;
        }

        // Do nothing on terminal calls.
        Call.State state = Instance.Calls.getState(CallUtil.sSelectedEvent);
        // A terminal state means the selected call has already ended.
        if (state.isTerminal()) {
            return;
        }

        // Answer if the call is incoming (trying/ringing/ignored).
        // Hangup all calls of the conference if the call is established, trying or ringing.
        switch (state) {
            case IncomingTrying:
            case IncomingRinging:
            case IncomingIgnored:
                Instance.Calls.answerIncoming(CallUtil.sSelectedEvent, new Call.DesiredMedia(true, false));
                return;
            case Established:
            case Trying:
            case Ringing:
                // Hangs up every call in the selected call's conference, not only the selected
                // one.
                for (CallEvent call : Instance.Calls.Conferences.getCalls(CallUtil.sSelectedEvent)) {
                    Instance.Calls.hangup(call);
                }
                return;
            // Other non-terminal states are left as they are.
            default:
        }
    }

    public static void register() {
        // A repeated call while a receiver is registered changes nothing.
        if (sRegisteredReceiver != null) {
            LOG.debug("Already registered.");
            return;
        }

        BluetoothHeadsetReceiver receiver = new BluetoothHeadsetReceiver();

        IntentFilter actions = new IntentFilter();
        actions.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        actions.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        actions.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The ACL and adapter actions reach onReceive only to restart the reset timer.
        actions.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        AndroidUtil.getApplicationContext().registerReceiver(receiver, actions);

        sRegisteredReceiver = receiver;
    }

    public static void unregister() {
        if (sRegisteredReceiver != null) {
            unregister(sRegisteredReceiver);
        }
    }

    private static void unregister(@NonNull BluetoothHeadsetReceiver receiver) {
        if (receiver == null) {
            throw new NullPointerException("receiver");
        }

        LOG.debug("Unregistering.");

        // onReceive may pass a receiver that is no longer the stored one; the static field is
        // cleared only when it matches.
        if (receiver == sRegisteredReceiver) {
            sRegisteredReceiver = null;
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, e.g. one already removed, and that case is ignored.
        try {
            AndroidUtil.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Ignore.
        }
    }
}
