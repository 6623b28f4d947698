/*
 * A button that shows a title with an icon above it on a solid background colour, and can pulse
 * that background between a given colour and its own. setButtonBackground both paints and records
 * the colour, so later pulses and stopBackgroundAnimation return to it. playBackgroundAnimation
 * and stopBackgroundAnimation share the one animator field, which is non-null exactly while a
 * pulse runs.
 */
package cz.dorvezo.softphone.call;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import cz.dorvezo.gui.softphone.R;

/**
 * An in-call control: a title under an icon on a coloured background, which can pulse.
 */
public class CallControlButton extends AppCompatButton {
    private final int mColor;
    private final int mPressedColor;
    /**
     * The colour last given to setButtonBackground. Pulses fade towards it and
     * stopBackgroundAnimation paints it again.
     */
    private int mBackgroundColor;
    private ValueAnimator mAnimator;

    public CallControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = ContextCompat.getColor(context, R.color.call_button_color);
        mPressedColor = ContextCompat.getColor(context, R.color.call_button_pressed_color);
        setButtonBackground(mColor);
    }

    public int getColor() {
        return mColor;
    }

    public int getPressedColor() {
        return mPressedColor;
    }

    public void setButtonBackground(int color) {
        mBackgroundColor = color;
        setBackgroundColor(color);
    }

    public void setActionTitle(String title) {
        setText(title);
    }

    public void setActionDrawable(Drawable drawable) {
        // The drawable takes the top slot, above the text, and is sized to its intrinsic bounds.
        setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    /**
     * Turns the background to the given colour at once, then pulses it back to its own colour and
     * again until stopped.
     */
    public void playBackgroundAnimation(int color) {
        // A call while a pulse runs is ignored, so the first colour keeps pulsing until
        // stopBackgroundAnimation is called.
        if (mAnimator != null) {
            return;
        }
        // Each 800 ms pass fades each ARGB channel from the given colour to the recorded one;
        // REVERSE fades back on the next pass, and INFINITE repeats until cancel. At 400 ms every
        // channel is halfway.
        mAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, mBackgroundColor);
        mAnimator.setDuration(800);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.addUpdateListener(animation -> setBackgroundColor((Integer) animation.getAnimatedValue()));
        mAnimator.start();
    }

    public void stopBackgroundAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Cancelling leaves the last animated colour showing, so the recorded colour is set again;
        // this also runs when no pulse was on.
        setBackgroundColor(mBackgroundColor);
    }
}
