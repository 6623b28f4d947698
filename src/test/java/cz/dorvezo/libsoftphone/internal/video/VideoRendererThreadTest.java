/*
 * Checks a renderer thread that renders queued frames in a chain started by schedule, one render
 * per frame. The chain ends when the queue is empty, and new frames alone do not restart it.
 * Quitting tears the renderer down and ends the thread.
 */
package cz.dorvezo.libsoftphone.internal.video;

import android.os.Looper;
import android.os.SystemClock;

import cz.dorvezo.libsoftphone.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoRendererThreadTest {
    @Test
    public void rendersOncePerFrameUntilTheQueueIsUsedUp() throws Exception {
        VideoRendererThread thread = new VideoRendererThread();
        // Drains the main looper first; await then polls for up to five seconds for the renderer
        // to be initialized.
        shadowOf(Looper.getMainLooper()).idle();
        await(Instance.Video::isRendererInitialized);
        int renders = Instance.Video.getRenderCount();

        Instance.Video.queueFrames(3);
        thread.schedule();
        // A second schedule while the chain runs starts no second chain.
        thread.schedule();
        await(() -> Instance.Video.getQueuedFrames() == 0);
        // The pause lets any extra render show up in the count before it is checked, so three
        // frames must give exactly three renders.
        Thread.sleep(100);
        assertEquals(renders + 3, Instance.Video.getRenderCount());

        // The chain has stopped: frames wait until the next schedule.
        Instance.Video.queueFrames(2);
        Thread.sleep(100);
        assertEquals(2, Instance.Video.getQueuedFrames());
        thread.schedule();
        await(() -> Instance.Video.getQueuedFrames() == 0);

        thread.quit();
        assertFalse(Instance.Video.isRendererInitialized());
        assertFalse(thread.isAlive());
    }

    /**
     * Polls every 5 ms until the condition holds or 5000 ms of uptime pass, then asserts it, so a
     * timeout fails the test instead of hanging.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long until = SystemClock.uptimeMillis() + 5000;
        while (!condition.getAsBoolean() && SystemClock.uptimeMillis() < until) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
