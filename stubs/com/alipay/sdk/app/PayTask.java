// Stand-in for Alipay's PayTask: there is no Alipay host here, so pay() answers unpaid (resultStatus 6001, the
// user left the payment) unless a test has set the next answer itself with setNextResult.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String nextResult;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer of the next pay() call, e.g. "resultStatus={9000};memo={};result={...}". */
    public static synchronized void setNextResult(String result) {
        nextResult = result;
    }

    public synchronized String pay(String orderInfo, boolean showLoading) {
        // orderInfo and showLoading are ignored here; Alipay's PayTask opens the payment for
        // orderInfo.
        String result = nextResult != null ? nextResult : "resultStatus={6001};memo={用户中途取消};result={}";
        nextResult = null;
        return result;
    }
}
