package cz.dorvezo.softphone.service;

import android.content.Intent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.util.Units;

/**
 * Service showing a draggable overlay view over other apps during calls.
 */
public abstract class InCallOverlayService extends BaseAlertService {

    private static final Log LOG = new Log(InCallOverlayService.class);

    /**
     * Detects gestures on the overlay view.
     */
    private GestureDetector mGestureDetector;

    /**
     * View that will be added to the window.
     */
    private View mView;

    /**
     * Initial X position of the window.
     */
    private int mInitialX;

    /**
     * Initial Y position of the window.
     */
    private int mInitialY;

    /**
     * Initial raw X position of the touch.
     */
    private float mInitialTouchX;

    /**
     * Initial raw Y position of the touch.
     */
    private float mInitialTouchY;

    @Override
    public void onCreate() {
        super.onCreate();

        // If there are no non-terminal calls, the service should quit.
        if (Instance.Calls.getNonTerminalCount() == 0) {
            stopSelf();
            LOG.debug("Will not start, there are no calls.");
            return;
        }

        mGestureDetector = new GestureDetector(this, mGestureDoubleTap);
        mView = getView();

        // With BOTTOM|START gravity, x is measured from the start edge and y from the bottom. That
        // is why a downward drag lowers y.
        mWindowParams.gravity = Gravity.BOTTOM | Gravity.START;
        // Starts 15 dp in from the bottom-left corner.
        mWindowParams.x = Units.dp(15);
        mWindowParams.y = Units.dp(15);

        mView.setOnTouchListener((view, event) -> {
            // Every event goes to the gesture detector first, so a double tap still works on a
            // draggable view.
            mGestureDetector.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are used because the view itself moves. Each move is
                    // measured from this window position and touch point.
                    mInitialX = mWindowParams.x;
                    mInitialY = mWindowParams.y;
                    mInitialTouchX = event.getRawX();
                    mInitialTouchY = event.getRawY();
                    // True on DOWN is needed to receive the following MOVE and UP events.
                    return true;
                 case MotionEvent.ACTION_UP:
                    return true;
                 case MotionEvent.ACTION_MOVE:
                    mWindowParams.x = mInitialX + (int) (event.getRawX() - mInitialTouchX);
                    // Example: a finger moving 30 px down lowers y by 30, which moves the window
                    // 30 px toward the bottom.
                    mWindowParams.y = mInitialY - (int) (event.getRawY() - mInitialTouchY);
                    mWindowManager.updateViewLayout(mView, mWindowParams);
                    return true;
            }
            return false;
        });

        // We only add the window if we have permission to do it and if the call activity is not
        // already shown.
        if (!API.hasOverlayPermission()) {
            showOverlayPermissionDialog(this);
        } else {
            CallActivity callActivity = Activity.getLast(CallActivity.class);
            if (callActivity == null || callActivity.getState() != Instance.State.Active) {
                mWindowManager.addView(mView, mWindowParams);
            }
        }
    }

    /**
     * Will return the view that should be shown over other apps.
     *
     * @return the view that should be shown over other apps.
     */
    protected abstract View getView();

    /**
     * Will handle double tap on the overlay.
     */
    private GestureDetector.SimpleOnGestureListener mGestureDoubleTap = new GestureDetector.SimpleOnGestureListener(){

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // NEW_TASK is required to start an activity from a service. Stopping the service
            // removes the overlay in onDestroy.
            startActivity(new Intent(InCallOverlayService.this, CallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            stopSelf();
            return true;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view may never have been added, either without permission or while the call screen
        // was active.
        if (mView != null && mView.isAttachedToWindow()) {
            mWindowManager.removeView(mView);
        }
    }

}
