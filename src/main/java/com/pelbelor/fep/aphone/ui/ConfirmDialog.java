/*
 * Dialog built from the confirm_dialog layout, with no system title and a transparent window
 * background so only the layout's own shapes show. The constructor looks up the four views once.
 * The setters fill them and make a title or button visible, so anything never set keeps the
 * visibility the layout gives it. Click listeners go straight to the buttons, and nothing here
 * dismisses the dialog on a click.
 */
package com.pelbelor.fep.aphone.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelbelor.gjyy.aphone.R;

/**
 * 提示/确认框：标题（可无）、内容，以及取消（左）和确定（右）按钮，只显示设置过的按钮
 */
public class ConfirmDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final Button negativeButton;
    private final Button positiveButton;

    public ConfirmDialog(Context context) {
        super(context);
        // This must run before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        titleView = (TextView) findViewById(R.id.tv_confirm_title);
        messageView = (TextView) findViewById(R.id.tv_confirm_message);
        negativeButton = (Button) findViewById(R.id.btn_confirm_negative);
        positiveButton = (Button) findViewById(R.id.btn_confirm_positive);
    }

    /**
     * Routes Dialog's own setTitle to the layout's title view, since the window title bar is
     * turned off.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
    }

    /**
     * Used by both button setters. The button is shown even when the listener is null.
     */
    private static void setButton(Button button, String text, View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }
}
