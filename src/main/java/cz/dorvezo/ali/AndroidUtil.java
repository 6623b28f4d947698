package cz.dorvezo.ali;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import java.util.concurrent.CountDownLatch;

/**
 * Application-wide access to the context, resources and system services.
 */
public class AndroidUtil {
    /**
     * Handler of the main looper.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static Context getContext() {
        return getApplicationContext();
    }

    public static Context getApplicationContext() {
        return Application.instance();
    }

    public static String getString(int resId, Object... args) {
        return getContext().getString(resId, args);
    }

    public static String[] getStringArray(int resId) {
        return getContext().getResources().getStringArray(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(getContext(), resId);
    }

    public static void toast(boolean longDuration, int resId) {
        Toast.makeText(getContext(), resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static TelecomManager getTelecomManager() {
        return (TelecomManager) getContext().getSystemService(Context.TELECOM_SERVICE);
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * @return true when this app has a self-managed phone account (calls join the system's telecom).
     */
    public static boolean isSystemCallIntegrationEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && TelecomUtil.findSelfManagedPhoneAccountHandle() != null;
    }

    /**
     * @return true when this app's call provider account is enabled (the system dialer can use it).
     */
    public static boolean isSystemDialerIntegrationEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && TelecomUtil.findSystemManagedPhoneAccountHandle() != null;
    }

    /**
     * @return true while the phone's own cellular call is not idle.
     */
    public static boolean hasActiveCall() {
        TelephonyManager manager = getTelephonyManager();
        return manager != null && manager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Runs the runnable on the handler's thread and waits until it has run.
     */
    public static void rendezvous(Handler handler, Runnable runnable) {
        if (handler.getLooper() == Looper.myLooper()) {
            runnable.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        handler.post(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
