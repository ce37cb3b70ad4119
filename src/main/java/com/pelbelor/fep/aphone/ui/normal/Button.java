/*
 * Subclass of the platform Button that passes its three standard constructors straight to the
 * superclass and adds no behaviour.
 */
package com.pelbelor.fep.aphone.ui.normal;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 应用里统一使用的 Button
 */
public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
