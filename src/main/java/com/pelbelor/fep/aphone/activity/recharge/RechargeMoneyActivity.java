/*
 * Balance top-up page. It loads the top-up products with request 63 into a single-choice list, and
 * shows the balance from the cached user info each time the page resumes. When a payment method is
 * tapped, it submits an order of type 1 for the checked product.
 */
package com.pelbelor.fep.aphone.activity.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.ProductMoneyEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 我的余额：查看余额，选择充值金额和支付方式
 */
public class RechargeMoneyActivity extends RechargePayActivity implements RequestCallback {

    /** 充值类型：余额充值 */
    private static final int RECHARGE_TYPE_MONEY = 1;

    @ViewInject(R.id.tv_money)
    private TextView moneyText;
    @ViewInject(R.id.lv_products)
    private ListView productList;

    private List<ProductMoneyEntity> products;

    public static void start(Context context) {
        Intent intent = new Intent(context, RechargeMoneyActivity.class);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK; a BaseActivity caller starts it in its own task.
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_recharge_money_activity);
        ViewUtils.inject(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentValue() {
        // The handler is created before onCreate wires the payment views, so pay never sees it
        // null.
        payHandler = new RechargePayHandler(this);
        // Single choice makes getCheckedItemPosition return the one row the user picked.
        productList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The reply comes back to onSuccess or onFailure, and both hide the loading dialog.
        executeLoadingCanStop(RequestFactory.create(63), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserEntity user = OwnApplicationLike.getUserInfo();
        // Read in onResume, so the balance shown refreshes when the user comes back from payment,
        // as long as the cached user info was updated. With no memberInfo it shows 0; otherwise
        // the amount is divided by 100 using integer division.
        moneyText.setText((user.memberInfo != null ? user.memberInfo.remain_money / 100 : 0) + "元");
    }

    @Override
    void pay(int payMode) {
        int position = productList.getCheckedItemPosition();
        // Stops when the list has not loaded yet or no row is checked.
        if (products == null || position == ListView.INVALID_POSITION) {
            toast("请选择充值金额");
            return;
        }
        // Adapter rows are added in the same order as products, so the checked position indexes
        // products directly.
        ProductMoneyEntity product = products.get(position);
        payHandler.submitOrder(RECHARGE_TYPE_MONEY, payMode, product.price, product.id, 0, 0, 0, 0, "");
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            // The reply data for request 63 is cast to the product list without a check.
            products = (List<ProductMoneyEntity>) response.getData();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
            for (ProductMoneyEntity product : products) {
                // Row text example: name "Top-up" and price 5000 give "Top-up  50元".
                adapter.add(product.name + "  " + product.price / 100 + "元");
            }
            productList.setAdapter(adapter);
        } else {
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        hideLoadingDialog();
        toast(errorMsg);
    }
}
