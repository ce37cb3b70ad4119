/*
 * Receives WeChat pay results. The SDK handler created in onCreate parses the launching intent and
 * calls back onReq or onResp, and onResp acts on the result code. On success it opens the recharge
 * result page with values taken from the static resultIntent; otherwise it shows a toast. The
 * activity finishes after every response.
 */
package com.pelbelor.gjyy.aphone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelbelor.fep.aphone.activity.recharge.RechargeCallbackActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import zhl.common.utils.DisplayUtils;

/**
 * 微信支付结果回调页：微信客户端支付完成后由微信 SDK 打开，
 * 支付成功时转到支付结果页（RechargeCallbackActivity 再向服务端查询订单状态）
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /** 下单时由 RechargePayHandler 放入结果页需要的参数：TITLE、outTradeNo、totalFee、rechargeType */
    public static Intent resultIntent;

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id is read from meta-data under the key WXAPP_ID.
        wxApi = WXAPIFactory.createWXAPI(this, DisplayUtils.getMetaData("WXAPP_ID", this));
        // An intent the SDK can't handle closes the page immediately.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent matches the one just handled.
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are acted on; any other response just finishes the page.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // A success with resultIntent null goes to the failure toast.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && resultIntent != null) {
                Bundle extras = resultIntent.getExtras();
                RechargeCallbackActivity.start(this, extras.getString("TITLE"), extras.getInt("rechargeType"),
                        extras.getString("outTradeNo"), extras.getString("totalFee"));
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                DisplayUtils.showToast(this, "用户取消了支付");
            } else {
                DisplayUtils.showToast(this, "支付失败！");
            }
            // Cleared after every pay response so its values can't be reused for a later payment.
            resultIntent = null;
        }
        finish();
    }
}
