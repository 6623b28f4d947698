/*
 * Wraps the seek bar's change listener so its three callbacks reach a listener typed to this
 * slider, with the integer progress passed on as a float value.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A slider over 0..max that tells its listener of each value and of the user's touches.
 */
public class BaseSlider extends AppCompatSeekBar {
    public BaseSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        // Installs a single SeekBar listener, so a later call, or a direct
        // setOnSeekBarChangeListener, replaces this forwarding.
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The int progress widens to float unchanged, e.g. 7 arrives as 7.0; fromUser
                // tells touches apart from setProgress calls.
                listener.onProgressChanged(BaseSlider.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTracking(BaseSlider.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTracking(BaseSlider.this);
            }
        });
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(BaseSlider slider, float value, boolean fromUser);
        void onStartTracking(BaseSlider slider);
        void onStopTracking(BaseSlider slider);
    }
}
