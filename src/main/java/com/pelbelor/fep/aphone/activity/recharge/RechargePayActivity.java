/*
 * Base class for the recharge pages. It wires the back view and three payment-method views to
 * onClick, which calls the subclass's pay with a mode code, and forwards results from payment
 * activities to payHandler. A subclass must inject its views and create payHandler before
 * initComponentEvent runs, and before any activity result arrives.
 */
package com.pelbelor.fep.aphone.activity.recharge;

import android.content.Intent;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.gjyy.aphone.R;

/**
 * 充值页（会员充值、余额充值共用）：返回键、三种支付方式（支付宝 5、微信 10、银联 3），支付页的结果交给 payHandler
 */
abstract class RechargePayActivity extends ForegroundStatActivity {

    @ViewInject(R.id.tv_back)
    private View backButton;
    @ViewInject(R.id.ll_alipay)
    private View alipayLayout;
    @ViewInject(R.id.ll_wxpay)
    private View wxpayLayout;
    @ViewInject(R.id.ll_unionpay)
    private View unionpayLayout;

    /**
     * Assigned by each subclass in initComponentValue; it is null until then.
     */
    RechargePayHandler payHandler;

    /**
     * 用所选的支付方式下单
     */
    abstract void pay(int payMode);

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        wxpayLayout.setOnClickListener(this);
        unionpayLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Mode codes passed to pay: Alipay 5, WeChat 10, UnionPay 3. Any other view does nothing.
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_alipay:
                pay(5);
                break;
            case R.id.ll_wxpay:
                pay(10);
                break;
            case R.id.ll_unionpay:
                pay(3);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super, so every request code reaches the handler whatever its value.
        payHandler.onPayActivityResult(requestCode, resultCode, data);
    }
}
