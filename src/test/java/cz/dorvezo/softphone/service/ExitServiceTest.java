/*
 * Robolectric test of the service that the app starts at launch and that shuts the app down when
 * its last task is removed. Removing a task while another task remains keeps everything running.
 * Once no task remains, the app stops even though a call is ringing: preferences are cleared, no
 * receivers stay registered and the service stops itself.
 */
package cz.dorvezo.softphone.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppTask;

import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExitServiceTest {
    @Test
    public void removingTheLastTaskShutsTheAppDown() {
        Application app = Application.instance();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // This takes the start intent that the app issued by itself, so the service is built from
        // that intent as the system would build it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExitService.class.getName(), started.getComponent().getClassName());
        ExitService service = Robolectric.buildService(ExitService.class, started).create().get();

        shadowOf(am).setAppTasks(Collections.singletonList(ShadowAppTask.newInstance()));
        service.onTaskRemoved(new Intent());
        assertNotNull(Instance.preferences);
        // With one task left, nothing is stopped.
        assertNull(shadowOf(app).getNextStoppedService());

        // A ringing call does not keep the app alive once the last task is gone.
        Instance.Calls.ring("account", "alice", new HashMap<>());
        shadowOf(am).setAppTasks(Collections.emptyList());
        service.onTaskRemoved(new Intent());
        assertNull(Instance.preferences);
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(ExitService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
