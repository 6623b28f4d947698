/*
 * A LinearLayout row that builds its three children in code: a label taken from the layout's
 * android:text, then a value text and a value image that the setters fill. Either value view stays
 * empty until it is set.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of the call info dialog: its label (android:text in the layout), then the value as a text
 * or a drawable.
 */
public class CallInfoItem extends LinearLayout {
    private final TextView mText;
    private final ImageView mImage;

    public CallInfoItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only android:text is requested, so index 0 is that attribute; getText gives null when
        // the layout sets none, and the label stays blank.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        TextView label = new TextView(context);
        label.setText(a.getText(0));
        a.recycle();
        // A width of 0 with weight 1 lets the label take all the width the two value views leave
        // over.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mText = new TextView(context);
        addView(mText);
        mImage = new ImageView(context);
        addView(mImage);
    }

    public void setInfoText(String text) {
        mText.setText(text);
    }

    public void setInfoContentDescription(String description) {
        mText.setContentDescription(description);
    }

    public void setInfoDrawable(int resId, String description) {
        mImage.setImageResource(resId);
        mImage.setContentDescription(description);
    }
}
