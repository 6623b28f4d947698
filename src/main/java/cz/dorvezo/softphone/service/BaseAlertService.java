package cz.dorvezo.softphone.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.app.CallOverlayPermissionActivity;

/**
 * Base of the services that show a window over other apps.
 */
public abstract class BaseAlertService extends Service {

    /**
     * From Marshmallow (API 23) the user grants drawing over other apps in the system settings;
     * earlier releases grant it with the app.
     */
    public static final Api19 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() : new Api19();

    protected WindowManager mWindowManager;

    /**
     * Layout of the window over other apps; it never takes the keyboard focus.
     */
    protected WindowManager.LayoutParams mWindowParams;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate() {
        super.onCreate();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_PHONE is refused over other apps from Oreo (API 26), which has the overlay type.
        mWindowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }

    /**
     * Opens the prompt for the overlay permission unless the user asked not to be asked again.
     */
    protected static void showOverlayPermissionDialog(Context context) {
        if (CallOverlayPermissionActivity.shouldShowOverlayDialog()) {
            // NEW_TASK is required to start an activity from a service.
            context.startActivity(new Intent(context, CallOverlayPermissionActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Nullable
    @Override
    public IBinder onBind(@NonNull Intent intent) {
        // Binding is not supported.
        return null;
    }

    public static class Api19 {
        public boolean hasOverlayPermission() {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static class Api23 extends Api19 {
        @Override
        public boolean hasOverlayPermission() {
            return Settings.canDrawOverlays(AndroidUtil.getContext());
        }
    }

}
