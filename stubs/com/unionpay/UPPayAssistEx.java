// Stand-in for UnionPay's UPPayAssistEx: behaves as a device without the UnionPay payment plugin, so startPay
// answers -1 (not installed) and nothing is paid; installing the plugin does nothing. A paid result can only come
// from a test delivering the pay activity's result itself.
package com.unionpay;

import android.app.Activity;
import android.content.Context;

public class UPPayAssistEx {
    public static int startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        return -1;
    }

    public static void installUPPayPlugin(Context context) {
    }
}
