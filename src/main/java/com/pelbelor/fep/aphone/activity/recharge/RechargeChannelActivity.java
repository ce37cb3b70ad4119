package com.pelbelor.fep.aphone.activity.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.ProductMemberEntity;
import com.pelbelor.gjyy.aphone.R;

/**
 * 会员充值：选择支付方式
 */
public class RechargeChannelActivity extends ForegroundStatActivity {

    private static final String KEY_PRODUCT = "KEY_PRODUCT";
    /** 充值类型：开通会员 */
    private static final int RECHARGE_TYPE_MEMBER = 5;

    @ViewInject(R.id.tv_back)
    private View backButton;
    @ViewInject(R.id.tv_product_name)
    private TextView productNameText;
    @ViewInject(R.id.tv_price)
    private TextView priceText;
    @ViewInject(R.id.ll_alipay)
    private View alipayLayout;
    @ViewInject(R.id.ll_wxpay)
    private View wxpayLayout;
    @ViewInject(R.id.ll_unionpay)
    private View unionpayLayout;

    private ProductMemberEntity product;
    private RechargePayHandler payHandler;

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
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        wxpayLayout.setOnClickListener(this);
        unionpayLayout.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        product = (ProductMemberEntity) getIntent().getSerializableExtra(KEY_PRODUCT);
        productNameText.setText(product.name);
        priceText.setText(product.price / 100 + "元");
        payHandler = new RechargePayHandler(this);
    }

    @Override
    public void onClick(View v) {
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

    private void pay(int payMode) {
        payHandler.submitOrder(RECHARGE_TYPE_MEMBER, payMode, product.price, product.id, product.member_type, 0, 0, 0, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        payHandler.onPayActivityResult(requestCode, resultCode, data);
    }
}
