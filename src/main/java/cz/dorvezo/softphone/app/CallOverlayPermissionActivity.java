/*
 * Asks the user to allow drawing over other apps so video can appear outside the app, unless a
 * saved flag says not to ask. onCreate finishes at once when that flag is set. Otherwise it shows
 * a dialog with a grant button that opens the system overlay settings and a checkbox that toggles
 * mDontAskAgain. Closing the dialog by any route saves a true flag and stops the call button and
 * video services. shouldShowOverlayDialog reads the saved flag and returns false below M.
 */
package cz.dorvezo.softphone.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.softphone.service.CallActivityButtonService;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.util.ViewUtil;

@TargetApi(Build.VERSION_CODES.M)
public class CallOverlayPermissionActivity extends Activity {
    /**
     * Together with KEY_NAME, this gives where the flag lives among the private values in
     * Instance.Settings.
     */
    private static final String HIVE_NAME = "overlay_dialog";
    private static final String KEY_NAME = "dialog_shown";
    /**
     * Matched in onActivityResult to recognise the return from the overlay settings screen.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1001;
    /**
     * Only a true value is ever saved.
     */
    private boolean mDontAskAgain;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts from the stored flag, so a previously saved true skips the dialog entirely.
        mDontAskAgain = !shouldShowOverlayDialog();
        if (mDontAskAgain) {
            finish();
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_needed);

        builder.setPositiveButton(R.string.grant, (dialogInterface, i) -> {
            // The overlay is told not to show before the settings screen opens. onActivityResult
            // later posts the overlay message.
            InCallOverlayManager.getInstance().setDoNotShowOverlay(true);
            // The package: URI opens the overlay setting for this app directly.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())),
                    OVERLAY_PERMISSION_REQUEST_CODE);
        });

        View dialogView = LayoutInflater.from(this).inflate(R.layout.overlay_permission_dialog, null);

        AppCompatCheckBox dontAskCheckBox = dialogView.findViewById(R.id.check_dont_ask);
        dontAskCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            mDontAskAgain = isChecked;
        });

        String message = AndroidUtil.getString(R.string.show_video_outside_message, AndroidUtil.getString(R.string.app_name));
        ((TextView)dialogView.findViewById(R.id.overlay_dialog_message)).setText(message);

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            finish();
        });

        // Dialog buttons dismiss the dialog, so this also runs after grant and cancel, not only
        // after back or an outside tap.
        builder.setOnDismissListener(dialogInterface -> {
            // A stored true is never cleared here. Unticking the box only stops a new true from
            // being written.
            if (mDontAskAgain)
                Instance.Settings.setPrivateValue(HIVE_NAME, KEY_NAME, String.valueOf(mDontAskAgain));

            AndroidUtil.handler.post(() -> {
                stopService(new Intent(this, CallActivityButtonService.class));
            });

            AndroidUtil.handler.post(() -> {
                stopService(new Intent(this, VideoService.class));
            });
        });

        AlertDialog dialog = builder.create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so the overlay message is posted whether or not permission
        // was granted.
        if (requestCode == OVERLAY_PERMISSION_REQUEST_CODE) {
            InCallOverlayManager.getInstance().postShowOverlayMessage();
            finish();
        }
    }

    public static boolean shouldShowOverlayDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String value = Instance.Settings.getPrivateValue(HIVE_NAME, KEY_NAME);
            // A missing value, or any value that does not parse as true (case-insensitive), means
            // the dialog should be shown.
            return value == null || !Boolean.parseBoolean(value);
        }
        // The overlay settings action only exists from M on, so older versions never ask.
        return false;
    }

}
