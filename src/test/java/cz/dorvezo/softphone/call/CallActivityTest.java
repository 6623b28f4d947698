/*
 * Drives the call screen under Robolectric against the engine's test instance. It covers the call
 * state and statistics shown, the hold, recording, join, split and transfer buttons, the DTMF and
 * number dialogs, the input boost slider kept across a recreation, and avatar drawing. Each test
 * creates its calls before starting the activity. The teardown destroys the activity, stops the
 * engine and clears the selected call so no state reaches the next test.
 */
package cz.dorvezo.softphone.call;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.widget.ShapedImageView;
import cz.dorvezo.widget.ContinuousSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private ActivityController<CallActivity> mController;
    private CallActivity mActivity;

    @After
    public void tearDown() {
        mController.destroy();
        Instance.stop();
        CallUtil.sSelectedEvent = null;
    }

    @Test
    public void controlsChangeTheCallsAndShowTheirState() {
        CallEvent alice = established("alice"), bob = established("bob");
        // Establishing a call starts the call screen by itself; the test checks that intent and
        // then builds the activity directly.
        assertEquals(CallActivity.class.getName(),
                shadowOf(Application.instance()).getNextStartedActivity().getComponent().getClassName());
        Call.Statistics stats = new Call.Statistics();
        stats.meteredNetworkJitter = 25400;
        stats.jitterBufferPacketLossPercentage = 3;
        Instance.Calls.setStatistics(bob, stats);
        start();
        assertEquals("bob", text(R.id.call_remote));
        // 25400 shows as 25 ms, the value divided by a thousand and shown whole.
        assertEquals("Jitter: 25 ms", text(R.id.jitter));
        assertEquals("Packet loss: 3 %", text(R.id.packet_loss));
        Instance.Calls.setStatistics(bob, new Call.Statistics());
        // Idling the main looper for two seconds lets the screen pick up the emptied statistics,
        // which then show as n/a.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Jitter: n/a", text(R.id.jitter));

        CallControlButton hold = click(R.id.hold_btn);
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(bob).local);
        assertEquals(hold.getPressedColor(), background(hold));
        CallControlButton record = click(R.id.recording_btn);
        assertEquals(Call.RecordingStatus.Recording, Instance.Calls.isRecording(bob));
        assertEquals(AndroidUtil.getColor(R.color.record_color), background(record));
        click(R.id.recording_btn);
        assertEquals(Call.RecordingStatus.Stopped, Instance.Calls.isRecording(bob));
        assertEquals(record.getColor(), background(record));
        // Counts the main looper's queued messages that mention CallControlsView; one means the
        // statistics refresh is queued once, not once per click.
        assertEquals(1, pendingStatsRefreshes());

        assertEquals("Join", text(R.id.join_btn));
        click(R.id.join_btn);
        // Joining puts both calls in one conference; the join button hides and transfer becomes
        // Add call.
        assertEquals(2, Instance.Calls.Conferences.getCalls(bob).length);
        assertEquals(View.GONE, view(R.id.join_btn).getVisibility());
        assertEquals("Add call", text(R.id.transfer_btn));
        click(R.id.hold_btn);
        // Hold on the conference now holds its other call, alice, too.
        assertEquals(Call.HoldState.Held, Instance.Calls.isHeld(alice).local);

        click(R.id.split_btn);
        assertEquals(2, Instance.Calls.Conferences.list().length);
        click(R.id.att_transfer_btn);
        // Attended transfer ends the screen.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void dialogsSlidersAndCallsNotYetUp() {
        CallEvent carol = Instance.Calls.ring("account", "carol", new HashMap<>());
        start();
        // A call that is still ringing shows no transfer button.
        assertEquals(View.INVISIBLE, view(R.id.transfer_btn).getVisibility());
        Instance.Calls.setState(carol, Call.State.Established);
        assertEquals(View.VISIBLE, view(R.id.att_transfer_btn).getVisibility());

        click(R.id.keypad_btn);
        type("12#");
        // The keypad dialog sends the typed digits as DTMF to the call.
        assertEquals("12#", Instance.Calls.getDtmf(carol));
        assertEquals("Add call", text(R.id.join_btn));
        // With one call, join offers Add call; its dialog places a call to 200, and the transfer
        // dialog with 300 then ends carol's call, leaving the 200 call on screen.
        click(R.id.join_btn);
        type("200");
        click(R.id.transfer_btn);
        type("300");
        assertEquals(Call.State.Terminated, Instance.Calls.getState(carol));
        assertEquals("200", text(R.id.call_remote));

        ((ContinuousSlider) view(R.id.input_boost_seek_bar)).setProgress(10);
        // Recreating the activity shows the boost value is kept beyond the view that held it.
        mController.destroy();
        start();
        assertEquals(10, ((ContinuousSlider) view(R.id.input_boost_seek_bar)).getProgress());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarBuiltInCodeShowsItsShapeUntilCleared() {
        established("dave");
        start();
        ShapedImageView avatar = new ShapedImageView(mActivity);
        avatar.setShape(ShapedImageView.Shape.Circle);
        avatar.layout(0, 0, 40, 40);
        avatar.setImageBitmap(Bitmap.createBitmap(new int[]{Color.BLUE}, 1, 1, Bitmap.Config.ARGB_8888));
        // A 1x1 blue bitmap in a circle-shaped 40x40 view gives a blue centre at (20, 20); after
        // setAvatar with a null image the centre is transparent.
        assertEquals(Color.BLUE, centre(avatar));
        avatar.setAvatar(null, Color.RED);
        assertEquals(Color.TRANSPARENT, centre(avatar));
    }

    private static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Draws the view into a bitmap of its size and reads the middle pixel, (20, 20) for a
        // 40x40 view.
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private static int pendingStatsRefreshes() {
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
        // Splitting the dump on the class name gives one more piece than there are matches, hence
        // minus one; the limit -1 keeps trailing empty pieces, so a match at the very end still
        // counts.
        return queue.toString().split(CallControlsView.class.getName(), -1).length - 1;
    }

    private static CallEvent established(String remoteUser) {
        CallEvent event = Instance.Calls.ring("account", remoteUser, new HashMap<>());
        Instance.Calls.setState(event, Call.State.Established);
        return event;
    }

    private void start() {
        mController = Robolectric.buildActivity(CallActivity.class).setup();
        mActivity = mController.get();
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private CallControlButton click(int id) {
        CallControlButton button = (CallControlButton) view(id);
        button.performClick();
        return button;
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static void type(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).append(text);
        // Confirms the latest dialog, then drains the main looper so what the click posts runs
        // before the next assertion.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
