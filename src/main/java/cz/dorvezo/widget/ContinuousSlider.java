/*
 * Adds no behaviour to the base slider; its constructor is the one XML inflation calls.
 */
package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A slider without tick marks.
 */
public class ContinuousSlider extends BaseSlider {
    public ContinuousSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
