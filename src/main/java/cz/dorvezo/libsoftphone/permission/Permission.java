package cz.dorvezo.libsoftphone.permission;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;

/**
 * A bundle of manifest permissions that are checked and requested together.
 */
public class Permission {
    public enum Status {
        Granted,
        Denied
    }

    public interface OnResult {
        /**
         * @param permission the first permission of the bundle.
         */
        void onPermission(@NonNull String permission, @NonNull Status status);
    }

    /**
     * Listeners waiting for the answer to a request, by request code.
     */
    private static final SparseArray<OnResult> sPending = new SparseArray<>();
    private static int sLastRequestCode = 0;

    private final String[] mPermissions;

    private Permission(String[] permissions) {
        mPermissions = permissions;
    }

    public static Permission fromStrings(String... permissions) {
        return new Permission(permissions);
    }

    /**
     * Answers Granted at once when every permission is held; otherwise the foreground activity
     * asks the user and the answer reaches the listener.
     */
    public void request(@NonNull OnResult listener) {
        boolean granted = true;
        for (String permission : mPermissions) {
            granted &= AndroidUtil.checkPermission(permission);
        }
        Activity activity = Activity.getLast(Activity.class);
        if (granted || activity == null) {
            listener.onPermission(mPermissions[0], granted ? Status.Granted : Status.Denied);
            return;
        }
        // Request codes of a support activity must fit in 16 bits.
        sLastRequestCode = (sLastRequestCode + 1) & 0xffff;
        sPending.put(sLastRequestCode, listener);
        ActivityCompat.requestPermissions(activity, mPermissions, sLastRequestCode);
    }

    /**
     * Hands the user's answer to the listener of the request; the bundle counts as granted only
     * when every permission is.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        OnResult listener = sPending.get(requestCode);
        if (listener == null) {
            return;
        }
        sPending.remove(requestCode);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        listener.onPermission(permissions.length > 0 ? permissions[0] : "", granted ? Status.Granted : Status.Denied);
    }
}
