package cz.dorvezo.libsoftphone.telecom;

import android.annotation.TargetApi;
import android.os.Build;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;

/**
 * An engine conference, named by its id, as the telecom service sees it.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Conference extends android.telecom.Conference {
    private final String mId;

    public Conference(PhoneAccountHandle handle, String id) {
        super(handle);
        mId = id;
    }

    /**
     * The system ends the conference: every call of it is hung up in the engine.
     */
    @Override
    public void onDisconnect() {
        for (CallEvent call : Instance.Calls.Conferences.getCalls(mId))
            Instance.Calls.hangup(call);
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }
}
