/*
 * Shows a bottom sheet for buying a membership. The user toggles between two member types, picks a
 * month count from a row of buttons, sees the price with any discount, and moves on to the payment
 * channel screen. newInstance sorts the product list by ascending month and stores it in the
 * arguments, and onCreate reads it back. The handlers share memberType (3 for the gold button, 2
 * for the normal one), selectedMonth and monthlyPrice. Every type switch rebuilds the month
 * buttons before calling refreshPrice, because refreshPrice reads the monthlyPrice that
 * populateMonthButtons leaves behind. Recharge looks up the product matching the current type and
 * month and passes it to RechargeChannelActivity.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.recharge.RechargeChannelActivity;
import com.pelbelor.fep.aphone.entity.ProductMemberEntity;
import com.pelbelor.fep.aphone.ui.FlowLayout;
import com.pelbelor.gjyy.aphone.R;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zhl.common.base.BaseDialogFragment;
import zhl.common.utils.DisplayUtils;

/**
 * 会员充值
 *
 */
public class RechargeDialogFragment extends BaseDialogFragment {

    private Dialog dialog;

    @ViewInject(R.id.iv_close)
    private ImageView closeButton;
    @ViewInject(R.id.bt_gold_member)
    private Button goldMemberButton;
    @ViewInject(R.id.bt_nomal_member)
    private Button normalMemberButton;
    @ViewInject(R.id.fl_months)
    private FlowLayout monthsLayout;
    @ViewInject(R.id.tv_price)
    private TextView priceView;
    @ViewInject(R.id.tv_price_tip)
    private TextView priceTipView;
    @ViewInject(R.id.tv_member_agreement)
    private TextView agreementView;
    @ViewInject(R.id.bt_recharge)
    private Button rechargeButton;

    private List<ProductMemberEntity> products;

    private int memberType;
    private int monthlyPrice;
    /**
     * Month count preselected on first show and kept when the member type changes. If the new type
     * has no product with this month, no button is highlighted, and both refreshPrice and recharge
     * find nothing.
     */
    private int selectedMonth = 6;

    public static RechargeDialogFragment newInstance(List<ProductMemberEntity> products) {
        RechargeDialogFragment rechargeDialogFragment = new RechargeDialogFragment();
        // 月份按从小到大排序
        Collections.sort(products, new Comparator() {
            public int compareByMonth(ProductMemberEntity arg0, ProductMemberEntity arg1) {
                return arg0.month - arg1.month;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByMonth((ProductMemberEntity) lhs, (ProductMemberEntity) rhs);
            }
        });
        Bundle bundle = new Bundle();
        bundle.putSerializable("argument_0", (Serializable) products);
        rechargeDialogFragment.setArguments(bundle);
        return rechargeDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        products = (List<ProductMemberEntity>) getArguments().getSerializable("argument_0");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.TalkPauseDialog);
            dialog.setContentView(R.layout.recharge_dialog);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            // Taps outside do not close the sheet; only the close icon dismisses it.
            dialog.setCanceledOnTouchOutside(false);
            // Full screen width, anchored to the bottom by the gravity set above.
            dialog.getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels;
            dialog.getWindow().setWindowAnimations(R.style.anim_slide_bottomin_bottomout);
            ViewUtils.inject(this, dialog.getWindow().getDecorView());

            initComponentEvent();
            initComponentValue();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent() {
        goldMemberButton.setOnClickListener(this);
        normalMemberButton.setOnClickListener(this);
        rechargeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        agreementView.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        goldMemberButton.setSelected(true);
        memberType = 3;
        populateMonthButtons();
        refreshPrice();
    }

    private void populateMonthButtons() {
        // Cleared first, because this method runs again on every member type switch.
        monthsLayout.removeAllViews();
        // Sized for four buttons per row. For example, a 1080 px wide screen at density 3 spends
        // 375 px on the 125 dp, leaving (1080 - 375) / 4 = 176 px per button.
        int itemWidth = (DisplayUtils.getScreenWidth(getActivity()) - DisplayUtils.dip2px(getActivity(), 125.0F)) / 4;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).member_type == memberType) {
                TextView itemText = (TextView) View.inflate(getActivity(), R.layout.recharge_dialog_item, null);
                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(itemWidth, DisplayUtils.dip2px(getActivity(), 32.0F));
                itemText.setGravity(Gravity.CENTER);
                margin.leftMargin = DisplayUtils.dip2px(getActivity(), 7.0F);
                itemText.setLayoutParams(margin);
                itemText.setText(String.valueOf(products.get(i).month));
                itemText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int j = 0; j < monthsLayout.getChildCount(); j++) {
                            monthsLayout.getChildAt(j).setSelected(false);
                        }
                        v.setSelected(true);
                        // The button text is the month number set below, so it parses back to the
                        // month it stands for.
                        selectedMonth = Integer.valueOf(((TextView) v).getText().toString());
                        refreshPrice();
                    }
                });
                if (products.get(i).month == selectedMonth) {
                    itemText.setSelected(true);
                }
                // Written for every matching product, so the value kept comes from the last match,
                // which after the ascending sort is the product with the most months. Integer
                // division by 100 drops any remainder, so 2999 becomes 29.
                monthlyPrice = products.get(i).every_month_price / 100;
                monthsLayout.addView(itemText);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.bt_gold_member:
                goldMemberButton.setSelected(true);
                normalMemberButton.setSelected(false);
                memberType = 3;
                populateMonthButtons();
                refreshPrice();
                break;
            case R.id.bt_nomal_member:
                goldMemberButton.setSelected(false);
                normalMemberButton.setSelected(true);
                memberType = 2;
                populateMonthButtons();
                refreshPrice();
                break;
            case R.id.tv_member_agreement:
                CommonWebViewActivity.start(getActivity(), "https://members.example/member-agreement.html", true);
                break;
            case R.id.bt_recharge:
                // The inner break leaves only the for loop. When no product matches, the click
                // does nothing.
                for (int i = 0; i < products.size(); i++) {
                    if (products.get(i).member_type == memberType && products.get(i).month == selectedMonth) {
                        RechargeChannelActivity.start(getActivity(), products.get(i));
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the product matching both memberType and selectedMonth updates the views; if none
     * matches, the previous text stays. The price is divided by 100 with integer division before
     * it is shown.
     */
    public void refreshPrice() {
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).member_type == memberType && products.get(i).month == selectedMonth) {
                int price = products.get(i).price / 100;
                priceView.setText(Html.fromHtml("金额： <big><font color=\"#FF6C00\">" + String.valueOf(price) + "</font></big> 元"));
                // The saving is the monthly rate times the months minus the actual price. For
                // example, monthlyPrice 30, 6 months and price 150 give an original of 180 and a
                // delta of 30. A delta of zero hides the tip but keeps its space.
                int delta = monthlyPrice * selectedMonth - price;
                if (delta == 0) {
                    priceTipView.setVisibility(View.INVISIBLE);
                } else {
                    priceTipView.setVisibility(View.VISIBLE);
                    String text = "原价" + String.valueOf(monthlyPrice * selectedMonth) + "元，为您优惠" + String.valueOf(delta) + "元";
                    SpannableString span = new SpannableString(text);
                    // For the text 原价180元，为您优惠30元 the strike runs from index 2 up to 2 + 3 = 5,
                    // covering exactly the digits 180.
                    span.setSpan(new StrikethroughSpan(), 2, 2 + String.valueOf(monthlyPrice * selectedMonth).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // With the same 14-character text, the colour runs from 14 - 2 - 1 = 11 up to
                    // 13, covering the digits 30 just before the final 元.
                    span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_txt_orange)), text.length() - String.valueOf(delta).length() - 1, text.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceTipView.setText(span);
                }
            }
        }
    }
}
