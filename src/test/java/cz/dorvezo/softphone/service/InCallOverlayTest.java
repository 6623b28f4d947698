/*
 * Robolectric tests of the overlays shown while the user is away from the call screen: the bubble
 * service and the video service, which share the InCallOverlayService base. leaveCallScreen sets
 * the overlay permission, answers a call, sets up CallActivity, clears the recorded starts and
 * then pauses and stops the screen. started then checks which service was started and creates it.
 * overlay finds the window of type TYPE_APPLICATION_OVERLAY. tearDown destroys mCallScreen, so
 * each test must call leaveCallScreen.
 */
package cz.dorvezo.softphone.service;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.app.CallOverlayPermissionActivity;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.util.Units;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InCallOverlayTest {
    private final Application mApp = Application.instance();
    /**
     * Set by leaveCallScreen. The permission test restarts and stops it again.
     */
    private ActivityController<CallActivity> mCallScreen;

    @After
    public void tearDown() {
        mCallScreen.destroy();
        Instance.stop();
        CallUtil.sSelectedEvent = null;
    }

    @Test
    public void bubbleDragsAndReturnsToTheCall() {
        ServiceController<?> bubble = leaveCallScreen(true, false, CallActivityButtonService.class);
        View view = overlay();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        int dp15 = Units.dp(15);
        // The bubble starts in the bottom-start corner, 15 dp in from each edge.
        assertEquals(Gravity.BOTTOM | Gravity.START, params.gravity);
        assertEquals(dp15, params.x);
        assertEquals(dp15, params.y);
        // touch uses one value for both x and y. Moving from 100 to 130 adds 30 to x, while y
        // falls by 30 because bottom gravity measures y from the bottom edge.
        touch(view, MotionEvent.ACTION_DOWN, 0, 100);
        touch(view, MotionEvent.ACTION_MOVE, 20, 130);
        assertEquals(dp15 + 30, params.x);
        assertEquals(dp15 - 30, params.y);
        touch(view, MotionEvent.ACTION_UP, 40, 130);

        // After a 50 ms tap and a second press 100 ms later, the call screen is started and the
        // bubble service stops itself.
        touch(view, MotionEvent.ACTION_DOWN, 1000, 50);
        touch(view, MotionEvent.ACTION_UP, 1050, 50);
        touch(view, MotionEvent.ACTION_DOWN, 1150, 50);
        assertEquals(CallActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(bubble.get()).isStoppedBySelf());
        bubble.destroy();
        assertNull(overlay());
        Instance.stop();
        // With no call left, a newly created bubble service stops itself.
        assertTrue(shadowOf(Robolectric.buildService(CallActivityButtonService.class).create().get()).isStoppedBySelf());
    }

    @Test
    public void promptGrantsThePermissionOrIsNotShownAgain() {
        // Without the permission, no overlay appears and the permission prompt is started instead.
        leaveCallScreen(false, false, CallActivityButtonService.class);
        assertNull(overlay());
        ActivityController<?> prompt = Robolectric.buildActivity(CallOverlayPermissionActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(prompt.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // While the user is in the settings, the overlay waits.
        mCallScreen.start().resume().pause().stop();
        assertNull(shadowOf(mApp).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is granted, the settings result makes the bubble start.
        shadowOf(prompt.get()).receiveResult(settings, 0, null);
        idle();
        started(CallActivityButtonService.class);
        assertNotNull(overlay());

        // With the permission missing, "don't ask" is ticked and the prompt is declined. A later
        // service creation does not open the prompt again.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(CallOverlayPermissionActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.check_dont_ask).performClick();
        click(AlertDialog.BUTTON_NEGATIVE);
        Robolectric.buildService(CallActivityButtonService.class).create();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void videoRendersQueuedFramesWhileItShows() throws InterruptedException {
        ServiceController<?> video = leaveCallScreen(true, true, VideoService.class);
        // Rendering happens off the main thread, so the test waits in real time until the renderer
        // is initialized and then until the queue is empty.
        await(true);
        int renders = Instance.Video.getRenderCount();
        Instance.Video.queueFrames(3);
        await(false);
        // Each of the three queued frames was rendered exactly once.
        assertEquals(renders + 3, Instance.Video.getRenderCount());
        video.destroy();
        assertFalse(Instance.Video.isRendererInitialized());
        assertNull(overlay());
    }

    private ServiceController<?> leaveCallScreen(boolean permission, boolean video, Class<?> service) {
        ShadowSettings.setCanDrawOverlays(permission);
        Instance.Calls.answerIncoming(Instance.Calls.ring("a", "alice", new HashMap<>()), new Call.DesiredMedia(true, video));
        mCallScreen = Robolectric.buildActivity(CallActivity.class).setup();
        // Earlier starts are cleared so that started and getNextStartedActivity see only what
        // leaving the call screen caused.
        shadowOf(mApp).clearStartedServices();
        shadowOf(mApp).clearNextStartedActivities();
        mCallScreen.pause().stop();
        return started(service);
    }

    /** The system creates the overlay service the app started. */
    private ServiceController<?> started(Class<?> service) {
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // asSubclass fails at once if the class is not an InCallOverlayService.
        ServiceController<?> controller = Robolectric.buildService(service.asSubclass(InCallOverlayService.class), intent).create();
        idle();
        return controller;
    }

    private View overlay() {
        return ((ShadowWindowManagerImpl) Shadow.extract(mApp.getSystemService(WindowManager.class))).getViews().stream()
                .filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).findFirst().orElse(null);
    }

    private static void await(boolean initialized) throws InterruptedException {
        // Polls at most 1000 times 5 ms, about 5 s. It does not fail when time runs out; the
        // assertions that follow catch it.
        for (int i = 0; i < 1000 && (initialized ? !Instance.Video.isRendererInitialized() : Instance.Video.getQueuedFrames() > 0); i++) {
            Thread.sleep(5);
        }
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, long time, float position) {
        // Every event uses a down time of 0, with the given time as its event time.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, position, position, 0));
    }
}
