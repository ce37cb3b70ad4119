/*
 * An EditText that swaps the requested typeface for bundled asset fonts: the bold font for
 * Typeface.BOLD and the medium font for any other style. The layout editor keeps the requested
 * one.
 */
package com.pelbelor.fep.aphone.ui.abctime;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class ABCTimeEditText extends EditText {
    /**
     * Loaded lazily and shared by every instance. These caches are separate from the ones in
     * ABCTimeTextView.
     */
    public static Typeface boldTypeface;
    public static Typeface mediumTypeface;

    public ABCTimeEditText(Context context) {
        super(context);
    }

    public ABCTimeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABCTimeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // Applies the requested typeface first. Outside edit mode the branches below replace it.
        super.setTypeface(tf, style);
        if (isInEditMode()) {
            super.setTypeface(tf, style);
        } else if (style == Typeface.BOLD) {
            if (boldTypeface == null) {
                boldTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/FZRuiSYJW_BOLD.TTF");
            }
            // Uses the one-argument overload, which this class does not override, so this method
            // is not entered again.
            super.setTypeface(boldTypeface);
        } else {
            if (mediumTypeface == null) {
                mediumTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/FZRuiSYJW_MEDIUM.TTF");
            }
            super.setTypeface(mediumTypeface);
        }
    }
}
