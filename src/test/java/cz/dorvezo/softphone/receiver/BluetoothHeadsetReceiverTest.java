/*
 * Robolectric tests of a receiver that treats Bluetooth SCO audio state broadcasts as a headset
 * button. A press is modelled by press as CONNECTED→DISCONNECTED followed by
 * DISCONNECTED→CONNECTING. A press answers the selected ringing call, and a later press hangs up
 * its whole conference. Other state orders, an active cellular call, a terminal call or having no
 * call selected leave the call alone. The receiver unregisters itself once no call remains.
 */
package cz.dorvezo.softphone.receiver;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Instance.Calls;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import static android.media.AudioManager.*;
import static cz.dorvezo.libsoftphone.data.Call.State.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetReceiverTest {
    @After
    public void tearDown() {
        // sSelectedEvent is static, so clearing it keeps the selected call from carrying over to
        // the next test.
        CallUtil.sSelectedEvent = null;
    }

    @Test
    public void answersThenHangsUpTheConference() {
        CallEvent alice = ring("alice");
        CallUtil.sSelectedEvent = alice;
        press();
        assertEquals(Established, Calls.getState(alice));
        // The call is answered without video.
        assertFalse(alice.transients.get("codecs").toString().contains("video"));
        CallEvent bob = ring("bob");
        Calls.setState(bob, Established);
        // bob is moved into alice's conference, so the second press must end both calls.
        Calls.Conferences.move(bob, Calls.Conferences.getConference(alice));
        press();
        assertEquals(0, Calls.getNonTerminalCount());
        // The receiver unregistered itself after the last call ended.
        assertEquals(0, receivers());
    }

    @Test
    public void othersDoNothing() {
        // carol stays ringing. dave is hung up, so it becomes the terminal call.
        CallEvent carol = ring("carol"), dave = ring("dave");
        Calls.hangup(dave);
        CallUtil.sSelectedEvent = carol;
        // Other orders, a cellular call, a terminal call, none selected (one retry).
        sco(SCO_AUDIO_STATE_DISCONNECTED, SCO_AUDIO_STATE_CONNECTING);
        sco(SCO_AUDIO_STATE_CONNECTING, SCO_AUDIO_STATE_DISCONNECTED);
        sco(SCO_AUDIO_STATE_DISCONNECTED, SCO_AUDIO_STATE_CONNECTED);
        TelephonyManager telephony = Application.instance().getSystemService(TelephonyManager.class);
        // While the phone is off-hook on a cellular call, the press is ignored.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        press();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        CallUtil.sSelectedEvent = dave;
        press();
        CallUtil.sSelectedEvent = null;
        // With no call selected, the press is retried once. The retry runs within these 100 ms and
        // finds nothing, so selecting carol afterwards does not answer her even after 1000 ms.
        press();
        idle(100);
        CallUtil.sSelectedEvent = carol;
        idle(1000);
        assertEquals(IncomingRinging, Calls.getState(carol));
        CallUtil.sSelectedEvent = null;
        // This time carol is selected before the retry runs, so she is answered.
        press();
        CallUtil.sSelectedEvent = carol;
        idle(100);
        assertEquals(Established, Calls.getState(carol));
        // No call left: the receiver leaves.
        Instance.stop();
        press();
        assertEquals(0, receivers());
    }

    private static CallEvent ring(String remoteUser) {
        return Calls.ring("account", remoteUser, new HashMap<>());
    }

    private static int receivers() {
        return shadowOf(Application.instance()).getRegisteredReceivers().size();
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static void press() {
        sco(SCO_AUDIO_STATE_DISCONNECTED, SCO_AUDIO_STATE_CONNECTED);
        sco(SCO_AUDIO_STATE_CONNECTING, SCO_AUDIO_STATE_DISCONNECTED);
    }

    /**
     * Idling after each broadcast makes the receiver act before the next step.
     */
    private static void sco(int state, int previous) {
        Application.instance().sendBroadcast(new Intent(ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(EXTRA_SCO_AUDIO_STATE, state).putExtra(EXTRA_SCO_AUDIO_PREVIOUS_STATE, previous));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
