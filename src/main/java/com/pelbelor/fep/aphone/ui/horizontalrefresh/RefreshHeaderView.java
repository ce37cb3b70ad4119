/*
 * Grey, centred text view with one character on each line and 12dp of horizontal padding, used as
 * a header that HorizontalRefreshLayout slides in.
 */
package com.pelbelor.fep.aphone.ui.horizontalrefresh;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 横向拉动时露出的提示（竖排文字）
 */
public class RefreshHeaderView extends TextView {

    public RefreshHeaderView(Context context) {
        super(context);
        setText("继\n续\n滑\n动\n进\n入\n下\n一\n关");
        setGravity(Gravity.CENTER);
        setTextColor(Color.GRAY);
        // 12dp is converted to whole pixels using the screen density.
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
    }
}
