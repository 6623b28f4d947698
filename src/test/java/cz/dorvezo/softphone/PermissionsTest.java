package cz.dorvezo.softphone;

import android.Manifest;
import android.content.pm.PackageManager;

import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.permission.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private final List<Permission.Status> mResults = new ArrayList<>();

    @Test
    public void heldPermissionsAnswerGrantedAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Permissions.LOCATION.request((permission, status) -> mResults.add(status));

        assertEquals(1, mResults.size());
        assertEquals(Permission.Status.Granted, mResults.get(0));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void theUsersAnswerReachesTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        Permissions.LOCATION.request((permission, status) -> mResults.add(status));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(location, asked.requestedPermissions);
        assertEquals(0, mResults.size());
        activity.onRequestPermissionsResult(asked.requestCode, location,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Permissions.LOCATION.request((permission, status) -> mResults.add(status));
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, location,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(2, mResults.size());
        assertEquals(Permission.Status.Granted, mResults.get(0));
        assertEquals(Permission.Status.Denied, mResults.get(1));
    }
}
