/*
 * Membership purchase page. It receives a ProductMemberEntity through an Intent extra and shows
 * its name and price. When one of the payment-method views inherited from RechargePayActivity is
 * tapped, it submits a recharge order of type 5 through RechargePayHandler.
 */
package com.pelbelor.fep.aphone.activity.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.ProductMemberEntity;
import com.pelbelor.gjyy.aphone.R;

/**
 * 会员充值：选择支付方式
 */
public class RechargeChannelActivity extends RechargePayActivity {

    private static final String KEY_PRODUCT = "KEY_PRODUCT";
    /** 充值类型：开通会员 */
    private static final int RECHARGE_TYPE_MEMBER = 5;

    @ViewInject(R.id.tv_product_name)
    private TextView productNameText;
    @ViewInject(R.id.tv_price)
    private TextView priceText;

    private ProductMemberEntity product;

    public static void start(Context context, ProductMemberEntity product) {
        Intent intent = new Intent(context, RechargeChannelActivity.class);
        intent.putExtra(KEY_PRODUCT, product);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_recharge_channel_activity);
        ViewUtils.inject(this);
        // Values are set before events are wired, so payHandler exists before any payment tap can
        // reach pay.
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentValue() {
        // Requires a launch through start; without KEY_PRODUCT, product is null and the next line
        // throws.
        product = (ProductMemberEntity) getIntent().getSerializableExtra(KEY_PRODUCT);
        productNameText.setText(product.name);
        // Integer division by 100, so a price of 1990 is shown as 19元.
        priceText.setText(product.price / 100 + "元");
        payHandler = new RechargePayHandler(this);
    }

    @Override
    void pay(int payMode) {
        // Passes the product's price, id and member_type; the remaining arguments are fixed at 0
        // and an empty string.
        payHandler.submitOrder(RECHARGE_TYPE_MEMBER, payMode, product.price, product.id, product.member_type, 0, 0, 0, "");
    }
}
