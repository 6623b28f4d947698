package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bottom sheet that stays hidden until it is expanded, and can be hidden again.
 */
public class SimpleBottomSheetBehavior extends BottomSheetBehavior<View> {
    public SimpleBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHideable(true);
        setState(STATE_HIDDEN);
    }

    /**
     * @return the behaviour of the view, which its layout gives as this class.
     */
    public static SimpleBottomSheetBehavior from(View view) {
        return (SimpleBottomSheetBehavior) ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
    }
}
