package cz.dorvezo.softphone.call;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.Collections;
import java.util.List;

/**
 * The call the call screen shows, and the conferences going on.
 */
public class CallUtil {
    /** The call shown on the call screen; null while there is none. */
    public static CallEvent sSelectedEvent;
    /** Whether the controls act on the whole conference of the selected call. */
    public static boolean sConferenceSelected;
    /** Names of the engine's conferences with calls going on; each call is in one. */
    public static List<String> sConferences = Collections.emptyList();

    /**
     * @return true when the call's conference holds more calls than this one.
     */
    public static boolean isConference(CallEvent event) {
        return Instance.Calls.Conferences.getCalls(event).length > 1;
    }
}
