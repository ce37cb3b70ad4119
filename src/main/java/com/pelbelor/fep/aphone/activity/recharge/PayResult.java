/*
 * Parses the result string returned by Alipay's PayTask into its status, memo and result parts,
 * and maps the status to a message for the user. checkResult must run first: until it does,
 * getResultMessage returns null and the parsed parts stay empty strings.
 */
package com.pelbelor.fep.aphone.activity.recharge;

import android.text.TextUtils;

/**
 * 支付宝 PayTask 返回的结果串：resultStatus={..};memo={..};result={..}
 */
class PayResult {
    private final String rawResult;
    private String resultStatus = "";
    private String memo = "";
    private String result = "";
    /**
     * Null until checkResult sets it.
     */
    private String resultMessage;

    PayResult(String rawResult) {
        this.rawResult = rawResult;
    }

    /** 拆出各段，并得出给用户看的结果说明 */
    void checkResult() {
        if (!TextUtils.isEmpty(rawResult)) {
            for (String part : rawResult.split(";")) {
                // resultStatus is tested before result because "resultStatus" also starts with
                // "result". In the other order, the status value would be stored in result.
                if (part.startsWith("resultStatus")) {
                    resultStatus = valueOf(part, "resultStatus");
                } else if (part.startsWith("memo")) {
                    memo = valueOf(part, "memo");
                } else if (part.startsWith("result")) {
                    result = valueOf(part, "result");
                }
            }
        }
        // An empty or unknown status, including the case where rawResult was empty, falls to the
        // default "payment failed" message.
        switch (resultStatus) {
            case "9000":
                resultMessage = "支付成功";
                break;
            case "8000":
                resultMessage = "支付结果确认中";
                break;
            case "6001":
                resultMessage = "支付已取消";
                break;
            case "6002":
                resultMessage = "网络连接出错";
                break;
            default:
                resultMessage = "支付失败";
        }
    }

    /** [0] 交易状态码，[1] 结果描述 */
    String[] getStatusAndMemo() {
        return new String[]{resultStatus, memo};
    }

    String getResultMessage() {
        return resultMessage;
    }

    /** result 里的商户订单号 out_trade_no */
    String getOutTradeNo() {
        // Example: result out_trade_no="A12"&total_fee="1" gives A12, with the quotes removed.
        // Returns "" when the field is absent or result is empty.
        for (String pair : result.split("&")) {
            if (pair.startsWith("out_trade_no=")) {
                return pair.substring("out_trade_no=".length()).replace("\"", "");
            }
        }
        return "";
    }

    private static String valueOf(String part, String key) {
        // Skips the key and its "=", then removes one pair of outer braces. For example,
        // memo={abc} becomes abc; a value without braces is returned as it is.
        String value = part.substring(key.length() + 1);
        return value.startsWith("{") && value.endsWith("}") ? value.substring(1, value.length() - 1) : value;
    }
}
