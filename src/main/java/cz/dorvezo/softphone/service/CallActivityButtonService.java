package cz.dorvezo.softphone.service;

import android.view.LayoutInflater;
import android.view.View;

import cz.dorvezo.gui.softphone.R;

/**
 * The bubble over other apps during a call; a double tap returns to the call screen.
 */
public class CallActivityButtonService extends InCallOverlayService {

    @Override
    protected View getView() {
        return LayoutInflater.from(this).inflate(R.layout.overlay_call_button, null);
    }

}
