package cz.dorvezo.app;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.receiver.BluetoothHeadsetReceiver;
import cz.dorvezo.softphone.service.CallActivityButtonService;
import cz.dorvezo.softphone.service.ExitService;
import cz.dorvezo.softphone.service.VideoService;

/**
 * Starts the engine with the app, and shuts the app down when its last task is removed.
 */
public class Application extends android.app.Application {
    private static Application sInstance;

    /**
     * Calls going on at the last call state change.
     */
    private int mCalls;

    public static Application instance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        new SoftphoneGuiContext(this);
        Preferences preferences = new Preferences(this);
        Instance.start(this, preferences);
        registerCallingAccount(preferences.callIntegrationMode.get());
        // ExitService hears the removal of the app's tasks.
        startService(new Intent(this, ExitService.class));
        // A call going on opens the call screen when none is open.
        Instance.Calls.addListener((event, state) -> {
            CallActivity callActivity = Activity.getLast(CallActivity.class);
            if (!state.isTerminal() && (callActivity == null || callActivity.isFinishing())) {
                startActivity(new Intent(this, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // One headset receiver from the first call until none is left.
            int calls = Instance.Calls.getNonTerminalCount();
            if (calls == 0) {
                BluetoothHeadsetReceiver.unregister();
            } else if (mCalls == 0) {
                BluetoothHeadsetReceiver.register();
            }
            mCalls = calls;
        });
    }

    /**
     * Registers the app's phone account for the call integration mode: self-managed for
     * "bestEffort", call provider for "managed", none otherwise.
     */
    private void registerCallingAccount(String mode) {
        boolean selfManaged = "bestEffort".equals(mode);
        if ((selfManaged || "managed".equals(mode)) && Build.VERSION.SDK_INT >= (selfManaged ? 26 : 23)) {
            TelecomUtil.registerCallingAccount(getString(R.string.app_name), getPackageName(),
                    Icon.createWithResource(this, R.drawable.ic_phone_material_white),
                    new ComponentName(this, Application.class), selfManaged);
        }
    }

    /**
     * Called when the last task of the app is removed: the services and the headset receiver stop
     * and so does the engine.
     */
    public void onTaskRemoved() {
        stopService(new Intent(this, ExitService.class));
        stopService(new Intent(this, CallActivityButtonService.class));
        stopService(new Intent(this, VideoService.class));
        BluetoothHeadsetReceiver.unregister();
        Instance.stop();
    }
}
