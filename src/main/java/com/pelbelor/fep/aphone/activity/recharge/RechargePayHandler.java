/*
 * Runs an in-app recharge. submitOrder fills one reused RechargeOrder, startPayment sends the
 * order request that matches the pay mode, and onSuccess hands the server reply to the Alipay,
 * UnionPay or WeChat SDK. Alipay runs on a worker thread and returns its result through the
 * handler field, which opens RechargeCallbackActivity on status 9000. UnionPay results arrive only
 * when the caller passes its activity result to onPayActivityResult, which relies on
 * internalOrderNo having been saved by onSuccess first. For WeChat, onSuccess leaves a result
 * Intent in WXPayEntryActivity.resultIntent after sending the pay request.
 */
package com.pelbelor.fep.aphone.activity.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.AlipayEntity;
import com.pelbelor.fep.aphone.entity.UnionPayEntity;
import com.pelbelor.fep.aphone.entity.WXPayEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.gjyy.aphone.wxapi.WXPayEntryActivity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

public class RechargePayHandler implements RequestCallback {

    /**
     * Tags the Message that carries the raw Alipay result string from the pay thread to handler.
     */
    private static final int MSG_PAY_RESULT = 1;
    private BaseActivity activity;
    /**
     * Created in initPayApi and used both for the install check in startPayment and to send the
     * PayReq in onSuccess.
     */
    private IWXAPI wxApi;

    /**
     * One instance serves every submission, and submitOrder overwrites each field. The amount and
     * recharge type are read again later, when the result pages are opened.
     */
    private RechargeOrder order;
    /**
     * Passed unchanged as the mode argument of UPPayAssistEx.startPay.
     */
    private final String unionPayMode = "00";
    /**
     * Set from the UnionPay order reply before the payment control starts, then read by
     * showUnionPayResult when the control's result comes back. It stays empty until such a reply
     * arrives.
     */
    private String internalOrderNo = "";

    private RechargePayHandler() {

    }

    public RechargePayHandler(BaseActivity activity) {
        this();
        this.activity = activity;
        initPayApi();
    }

    /**
     * Creates and registers the WeChat API with the WXAPP_ID read from the app metadata, then
     * allocates the order. The public constructor calls it, so the handler is ready as soon as it
     * is built.
     */
    public void initPayApi() {
        // 微信支付
        wxApi = WXAPIFactory.createWXAPI(activity, DisplayUtils.getMetaData("WXAPP_ID",
                activity));
        wxApi.registerApp(DisplayUtils.getMetaData("WXAPP_ID", activity));

        order = new RechargeOrder();
    }

    /**
     * Copies the arguments into the shared order and starts payment at once. A userId of 0 stands
     * for the logged-in user, so OwnApplicationLike.getUserInfo().user_id is stored instead.
     */
    public void submitOrder(int rechargeType, int payType, int amount, int goodId, int goodType, int userId, int quantity, int couponId, String remark) {
        order.rechargeType = rechargeType;
        order.payMode = payType;
        order.amount = amount;
        order.productId = goodId;
        order.productType = goodType;
        order.userId = userId == 0 ? OwnApplicationLike.getUserInfo().user_id : userId;
        order.quantity = quantity;
        order.couponId = couponId;
        order.remark = remark;

        // 提交充值请求
        startPayment();
    }

    /**
     * 开始支付
     */
    private void startPayment() {
        // Each pay mode maps to its own order request: 5 to request 65 (Alipay), 3 to 67
        // (UnionPay) and 10 to 66 (WeChat). Any other mode sends nothing and shows nothing. This
        // object is the callback, so replies come back to onSuccess or onFailure.
        if (order.payMode == 5) { // 支付宝支付
            activity.executeLoadingCanStop(RequestFactory.create(65, order), this);
        } else if (order.payMode == 3) { // 银联支付
            activity.executeLoadingCanStop(RequestFactory.create(67, order), this);
        } else if (order.payMode == 10) { // 微信支付
            // The check runs before any request is sent, so no server order is created when WeChat
            // is absent.
            if (!wxApi.isWXAppInstalled()) {
                activity.toast("您还没有安装微信，请先安装微信");
                return;
            }
            activity.executeLoadingCanStop(RequestFactory.create(66, order), this);
        }
    }

    @Override
    public void onSuccess(final Request request, Response response) {
        // The request type decides how the response data is cast, so it must match the type used
        // in startPayment.
        int reqCode = request.getType();

        if (response.isSuccess()) {
            switch (reqCode) {
                case 65: // 支付宝充值URL
                    final AlipayEntity alipayEntity = (AlipayEntity) response.getData();
                    if (alipayEntity != null) {
                        // PayTask.pay blocks until the Alipay flow ends, so it runs off the
                        // calling thread and posts its result to handler. An exception inside is
                        // only printed, so no result message is sent and the user sees nothing.
                        Thread payThread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // 构造PayTask 对象
                                    PayTask alipay = new PayTask(activity);
                                    // 调用支付接口，获取支付结果
                                    String result = alipay.pay(alipayEntity.getSign(), true);

                                    Message msg = new Message();
                                    msg.what = MSG_PAY_RESULT;
                                    msg.obj = result;
                                    handler.sendMessage(msg);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        payThread.start();
                    }
                    break;
                case 67: // 银联支付URL
                    UnionPayEntity unionPayEntity = (UnionPayEntity) response.getData();
                    if (unionPayEntity != null) {
                        // A reply without an out order number stops here with a retry toast. The
                        // break leaves only the switch, so the loading dialog below still closes.
                        if (unionPayEntity.getOut_order_no() == null || "".equals(unionPayEntity.getOut_order_no())) {
                            activity.toast("请求失败，请重试");
                            break;
                        }

                        // Saved before the control starts because the result page, reached later
                        // through onPayActivityResult, needs this number.
                        internalOrderNo = unionPayEntity.getInternal_order_no();
                        int ret = UPPayAssistEx.startPay(activity, null, null,
                                unionPayEntity.getOut_order_no(), unionPayMode);
                        // 未安装银联支付控件
                        if (ret == -1) {
                            // The dialog cannot be closed by back or by an outside touch, so the
                            // user must pick install or cancel. Either choice only dismisses it,
                            // and this payment is not restarted.
                            final ConfirmDialog dialog = new ConfirmDialog(activity);
                            dialog.setMessage("完成购买需要安装银联支付控件，是否安装？");
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UPPayAssistEx.installUPPayPlugin(activity);
                                    dialog.dismiss();
                                }
                            });
                            dialog.setNegativeButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }
                    break;
                case 66: // 微信支付
                    WXPayEntity wxPayEntity = (WXPayEntity) response.getData();
                    if (wxPayEntity != null) {
                        // 将应用ID注册到微信
                        wxApi.registerApp(DisplayUtils.getMetaData("WXAPP_ID", activity));
                        // Every field comes from the server reply. The timestamp is concatenated
                        // into a string because PayReq holds text.
                        PayReq req = new PayReq();
                        req.appId = wxPayEntity.getApp_id();
                        req.partnerId = wxPayEntity.getPartner_id();
                        req.prepayId = wxPayEntity.getPrepay_id();
                        req.nonceStr = wxPayEntity.getNoncestr();
                        req.timeStamp = "" + wxPayEntity.getTimestamp();
                        req.packageValue = wxPayEntity.getPackage_value();
                        req.sign = wxPayEntity.getSign();
                        // 调起微信支付
                        wxApi.sendReq(req);

                        // The data for the result page is stored in a static field before WeChat
                        // answers. totalFee is the amount divided by 100 with two decimals, so an
                        // amount of 1999 becomes "19.99".
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("TITLE", "微信支付");
                        bundle.putString("outTradeNo", wxPayEntity.getInternal_no());
                        bundle.putString("totalFee", String.format("%.2f", order.amount / 100.0f));
                        bundle.putInt("rechargeType", order.rechargeType);
                        intent.putExtras(bundle);
                        WXPayEntryActivity.resultIntent = intent;
                    }
                    break;
                default:
                    break;
            }
        } else {
            // A failed business response shows the server message. In every branch, the loading
            // dialog opened by executeLoadingCanStop is then closed.
            activity.toast(response.getMessage());
        }
        activity.hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        // Transport failures close the loading dialog and show the error text.
        activity.hideLoadingDialog();
        activity.toast(errorMsg);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so Alipay
     * results are handled there and not on the pay thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_PAY_RESULT) {
                // A null result string shows a failure toast and ends handling.
                if ((msg == null || msg.obj == null) && activity != null) {
                    DisplayUtils.showToast(activity, "支付失败！");
                    return;
                }

                PayResult payResult = new PayResult((String) msg.obj);
                // 处理支付宝返回的结果
                payResult.checkResult();

                // [0] 交易状态码, [1] 结果描述
                String[] resultData = payResult.getStatusAndMemo();
                String resultMsg = payResult.getResultMessage();

                // 商家业务处理逻辑
                if (activity != null) {
                    // 获取交易状态码
                    String resultCode = resultData[0];

                    // A non-empty result message is shown in preference to the memo at index 1.
                    if (resultMsg != null && !"".equals(resultMsg)) {
                        DisplayUtils.showToast(activity, resultMsg);
                    } else {
                        DisplayUtils.showToast(activity, resultData[1]);
                    }
                    // Only status 9000 opens RechargeCallbackActivity, passing the out trade
                    // number parsed from the result and the order amount in two-decimal form. Any
                    // other status ends after the toast.
                    if ("9000".equals(resultCode)) { // 支付成功
                        String outTradeNo = payResult.getOutTradeNo();
                        String amount = String.format("%.2f", order.amount / 100.0f);
                        RechargeCallbackActivity.start(activity, "支付宝支付", order.rechargeType, outTradeNo, amount);
                    }
                }
            }
        }
    };

    /**
     * 处理支付页面的返回结果
     */
    public void onPayActivityResult(int requestCode, int resultCode, Intent data) {
        /*************************************************
         * 处理银联手机支付控件返回的支付结果
         ************************************************/
        if (data == null) {
            // Without an Intent there is no pay_result to read, so the method ends silently.
            return;
        }
        String msg = "";
        /*
         * 支付控件返回字符串: success(成功), fail(失败), cancel(取消)
         */
        String str = data.getExtras().getString("pay_result");
        // Matching ignores case. A missing or unknown pay_result leaves msg empty, so no toast
        // appears.
        if (str != null) {
            if (str.equalsIgnoreCase("success")) {
                if (data.hasExtra("result_data")) {
                    String result = data.getExtras().getString("result_data");
                    // A success counts only if result_data parses as JSON holding both sign and
                    // data. getString throws when either key is missing, and that turns the
                    // outcome into a failure toast.
                    try {
                        // 检查应答中是否包含签名和数据
                        JSONObject resultJson = new JSONObject(result);
                        resultJson.getString("sign");
                        resultJson.getString("data");
                        msg = "";
                        showUnionPayResult();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg = "支付失败！";
                    }
                } else {
                    // 未收到签名信息
                    showUnionPayResult();
                    return;
                }
            } else if (str.equalsIgnoreCase("fail")) {
                msg = "支付失败！";
            } else if (str.equalsIgnoreCase("cancel")) {
                msg = "用户取消了支付";
            }

            if (activity != null && !DisplayUtils.isEmpty(msg)) {
                DisplayUtils.showToast(activity, msg);
            }
        }
    }

    /**
     * Opens the result page with the saved internal order number and the amount, e.g. 1999 shown
     * as "19.99". If no UnionPay reply set internalOrderNo, the empty default is passed.
     */
    private void showUnionPayResult() {
        String amount = String.format("%.2f", order.amount / 100.0f);
        RechargeCallbackActivity.start(activity, "银联支付", order.rechargeType, internalOrderNo, amount);
    }

    /**
     * submitOrder fills these fields and the whole object is passed to RequestFactory.create. The
     * amount is kept in hundredths, since every display divides it by 100.
     */
    public static class RechargeOrder implements Serializable {
        public int payMode;
        public int rechargeType;
        public int amount;
        public int productId;
        public int productType;
        public long userId;
        public int quantity;
        public int couponId;
        public String remark = "";
    }
}
