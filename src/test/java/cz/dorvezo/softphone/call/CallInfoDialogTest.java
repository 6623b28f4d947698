/*
 * Robolectric tests of the call info dialog that is opened from the call screen. Each test first
 * calls open, which rings and answers a simulated call and stores it in mCall. stats then pushes
 * network statistics for that call, and row and text read the values that the dialog rows display.
 * The tests check the text rows, the signal bar count and the drawn avatar. Because stats reads
 * mCall, open must run before it.
 */
package cz.dorvezo.softphone.call;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallInfoDialogTest {
    /**
     * Written by open and read by stats, so stats would pass null to setStatistics before the
     * first open.
     */
    private CallEvent mCall;

    @After
    public void tearDown() {
        // sSelectedEvent is static, so clearing it stops one test's call from staying selected in
        // the next test.
        CallUtil.sSelectedEvent = null;
    }

    @Test
    public void showsTheCallRefreshesAndClosesWhenItEnds() {
        // A jitter of 25400 µs is expected as "25 ms", a loss of 10 as "10 %" and a round trip of
        // -1 as "n/a". The called label shows the Diversion header that open puts on the ring.
        open(25400, 0, 10, -1);
        assertEquals("Established account sip:desk@example.org Opus/VP8 wlan0 25 ms 10 % n/a",
                text(R.id.call_state, R.id.account, R.id.called_label, R.id.codecs, R.id.network, R.id.jitter, R.id.packet_loss, R.id.round_trip_time));
        Instance.Calls.setRemoteHold(mCall, true);
        // Only the round trip is set here, and it reads back as "42 ms", so the row follows each
        // new statistics push.
        stats(0, 0, 0, 42);
        assertEquals("Placed on hold 42 ms", text(R.id.call_state, R.id.round_trip_time));
        Instance.Calls.hold(mCall, true);
        // The call is now on hold at both ends, and the state row shows "On hold" rather than
        // "Placed on hold".
        stats(0, 0, 0, 0);
        assertEquals("On hold", text(R.id.call_state));
        Instance.Calls.hangup(mCall);
        // Closing the dialog goes through the main looper, so it has to be idled before checking
        // that the dialog is gone.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signalBarsFromLossAndJitter() {
        open(0, 0, 0, 0);
        // Each case is {maxJitter, loss %, expected bars}. Jitter 79.4 gives 5 bars but 79.6 gives
        // 4, so a threshold lies between them. Loss alone drops the count to 2 at 25 % and to 0 at
        // 100 %.
        double[][] cases = {{79.4, 0, 5}, {79.6, 0, 4}, {80, 10, 3}, {0, 25, 2}, {240, 0, 1}, {0, 100, 0}};
        for (double[] c : cases) {
            stats(0, c[0], (int) c[1], 0);
            // The message, such as "79.4 0.0", names the failing case. The bar count is read from
            // the content description of the row's third child.
            assertEquals(c[0] + " " + c[1], (int) c[2] + "", row(R.id.signal_strength).getChildAt(2).getContentDescription());
        }
    }

    @Test
    public void avatarIsRoundWithTheBand() {
        View avatar = open(0, 0, 0, 0).findViewById(R.id.avatar);
        int h = avatar.getHeight(), band = AndroidUtil.getColor(R.color.avatar_band);
        Bitmap bitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(bitmap));
        // A pixel near the bottom-left corner stays transparent (0), which shows that the avatar
        // is clipped to a circle.
        assertEquals(0, bitmap.getPixel(1, h - 2));
        assertEquals(band, bitmap.getPixel(h / 2, h - 3));
        assertNotEquals(band, bitmap.getPixel(h / 2, h / 2));
    }

    /**
     * The statistics are set before the activity starts, so the dialog already has them when it
     * first renders. The "wlan0" transient is what the network row shows.
     */
    private CallActivity open(long jitterMicros, double maxJitter, int loss, int roundTrip) {
        mCall = Instance.Calls.ring("account", "alice", Collections.singletonMap("Diversion", "sip:desk@example.org"));
        Instance.Calls.answerIncoming(mCall, new Call.DesiredMedia(true, true));
        mCall.transients.put("netInterfaceName", new Json("wlan0"));
        stats(jitterMicros, maxJitter, loss, roundTrip);
        CallActivity activity = Robolectric.setupActivity(CallActivity.class);
        activity.findViewById(R.id.call_info_btn).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A fresh Statistics object leaves every field that is not passed at its default. The looper
     * is then advanced one second so that delayed work due in that time runs before the next
     * assertion.
     */
    private void stats(long jitterMicros, double maxJitter, int loss, int roundTrip) {
        Call.Statistics statistics = new Call.Statistics();
        statistics.meteredNetworkJitter = jitterMicros;
        statistics.maxJitter = maxJitter;
        statistics.jitterBufferPacketLossPercentage = loss;
        statistics.avgRoundTripTimeInMilliseconds = roundTrip;
        Instance.Calls.setStatistics(mCall, statistics);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Each info row is a CallInfoItem. Child 1 holds its value text and child 2 holds the signal
     * bars.
     */
    private static CallInfoItem row(int id) {
        return (CallInfoItem) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Joins the value of each row with single spaces, and substring(1) drops the leading space. At
     * least one id is needed, because with none substring(1) on "" throws.
     */
    private static String text(int... ids) {
        String text = "";
        for (int id : ids) {
            text += " " + ((TextView) row(id).getChildAt(1)).getText();
        }
        return text.substring(1);
    }
}
