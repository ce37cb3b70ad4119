// Stand-in for UnionPay's UPPayAssistEx: nothing is paid here. Without the UnionPay payment plugin on the device
// (package com.unionpay.uppay, the plain case) startPay answers -1 (not installed) and installing does nothing. Where
// the device has the plugin, startPay opens the plugin's pay screen for a result (request code 10) and answers 0; the
// result (pay_result success/fail/cancel) is the plugin's, so a paid one can only come from a test delivering it.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class UPPayAssistEx {
    static final String PLUGIN_PACKAGE = "com.unionpay.uppay";

    public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        try {
            activity.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        Intent pay = new Intent().setClassName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".PayActivity")
                .putExtra("tn", orderInfo).putExtra("mode", mode);
        activity.startActivityForResult(pay, 10);
        return 0;
    }

    public static void installUPPayPlugin(Context context) {
    }
}
