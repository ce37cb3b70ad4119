// Stand-in for Tinker's UpgradePatchRetry: the retry switch for failed patch runs (no patch runs here).
package com.tencent.tinker.lib.util;

import android.content.Context;

public class UpgradePatchRetry {
    private static final UpgradePatchRetry INSTANCE = new UpgradePatchRetry();

    public static UpgradePatchRetry getInstance(Context context) {
        return INSTANCE;
    }

    public void setRetryEnable(boolean enable) {
    }
}
