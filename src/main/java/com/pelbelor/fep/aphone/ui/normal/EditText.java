/*
 * Subclass of the platform EditText that only passes its two constructors to the superclass.
 */
package com.pelbelor.fep.aphone.ui.normal;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 应用里统一使用的 EditText
 */
public class EditText extends android.widget.EditText {

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
