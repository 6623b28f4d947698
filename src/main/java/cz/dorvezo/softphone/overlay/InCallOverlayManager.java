package cz.dorvezo.softphone.overlay;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.CallUtil;
import cz.dorvezo.softphone.service.BaseAlertService;
import cz.dorvezo.softphone.service.CallActivityButtonService;
import cz.dorvezo.softphone.service.VideoService;

/**
 * Shows the in-call overlay while a call goes on and the call screen is not in front: the video
 * of a call with video, else the bubble back to the call screen.
 */
public class InCallOverlayManager {

    private static final InCallOverlayManager sInstance = new InCallOverlayManager();

    /**
     * True while the user is in the overlay permission settings: the overlay waits for
     * postShowOverlayMessage.
     */
    private boolean mDoNotShowOverlay;

    public static InCallOverlayManager getInstance() {
        return sInstance;
    }

    public void setDoNotShowOverlay(boolean doNotShowOverlay) {
        mDoNotShowOverlay = doNotShowOverlay;
    }

    /**
     * Back from the overlay settings: shows the overlay if the permission is now held.
     */
    public void postShowOverlayMessage() {
        AndroidUtil.handler.post(() -> {
            mDoNotShowOverlay = false;
            if (BaseAlertService.API.hasOverlayPermission()) {
                update();
            }
        });
    }

    /**
     * Shows the overlay while a call goes on and the call screen is not in front, else removes it.
     */
    public void update() {
        Context context = AndroidUtil.getContext();
        CallActivity callActivity = Activity.getLast(CallActivity.class);
        if (Instance.Calls.getNonTerminalCount() == 0
                || (callActivity != null && callActivity.getState() == Instance.State.Active)) {
            context.stopService(new Intent(context, CallActivityButtonService.class));
            context.stopService(new Intent(context, VideoService.class));
        } else if (!mDoNotShowOverlay) {
            // The engine lists the video codec in use among the call's codecs.
            Json codecs = CallUtil.sSelectedEvent.transients.get("codecs");
            boolean video = codecs != null && codecs.asDict().containsKey("video");
            context.startService(new Intent(context, video ? VideoService.class : CallActivityButtonService.class));
        }
    }

}
