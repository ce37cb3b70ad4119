/*
 * Presents a purchase offer for a yearly level reading package, laid out in portrait or landscape
 * by a flag, and opens a web payment page when the buy area is tapped. A Builder collects strings,
 * flags, product, book and callback. newInstance copies everything except the callback into the
 * fragment arguments, and onCreate reads them back. onCreateDialog then sizes the window, injects
 * the views and binds the product. The price order and the VIP tip depend on the current user's
 * member type, which is read again when the payment link is built, and any click ends by
 * dismissing the dialog.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcPayProductEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTextView;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

/**
 * ABC专用的购买升级包弹窗
 */
public class AbcBuyLevelDialog extends BaseDialogFragment {


    /**
     * Orientation value that selects the portrait layout; any other isvorh selects landscape. It
     * is also the value passed to BuyCallback.onBuy.
     */
    public static final int DEFAULT_MODE = 0;

    @ViewInject(R.id.tv_content)
    ABCTimeTextView contentText;
    @ViewInject(R.id.tv_top)
    ABCTimeTextView topText;
    @ViewInject(R.id.tv_bottom)
    ABCTimeTextView bottomText;
    @ViewInject(R.id.ll_buy)
    LinearLayout buyButton;
    @ViewInject(R.id.tv_vip_tip)
    ABCTimeTextView vipTipText;
    @ViewInject(R.id.iv_close)
    ImageView closeButton;
    @ViewInject(R.id.tv_title)
    ABCTimeTextView titleText;
    @ViewInject(R.id.tv_last)
    ABCTimeTextView lastText;

    private Dialog mDialog;
    private View contentView;
    private Window window;
    private WindowManager.LayoutParams lp;

    private AbcPayProductEntity mAbcPayProductEntity;//付款产品
    private ABCTimeBookEntity mABCTimeBookEntity;
    /**
     * The listener is held only in this field and not in the arguments, so it is not restored if
     * the system recreates the fragment.
     */
    private BuyCallback listener;//弹窗监听器

    /**
     * bindProduct overwrites this from the user's member type, so the flag passed through the
     * Builder does not survive binding.
     */
    private int isvip = 0;// 是否vip
    private int isvorh = 0;// 是否横屏
    private String title="";
    private String last="";
    private String content = "";
    private String top_str = "";
    private String bottom_str = "";


    /**
     * 创建
     */
    public static AbcBuyLevelDialog newInstance(Builder builder) {
        Bundle bundle = new Bundle();
        bundle.putString("content", builder.content);
        bundle.putString("top_str", builder.top_str);
        bundle.putString("bottom_str", builder.bottom_str);
        bundle.putInt("isvip", builder.isvip);
        bundle.putInt("isvorh", builder.isvorh);
        bundle.putString("title",builder.title);
        bundle.putString("last",builder.last);
        bundle.putSerializable("mAbcPayProductEntity", builder.product);
        bundle.putSerializable("mABCTimeBookEntity", builder.book);
        AbcBuyLevelDialog dialog = new AbcBuyLevelDialog();
        dialog.listener = builder.listener;
        dialog.setArguments(bundle);
        return dialog;
    }

    public AbcBuyLevelDialog setListener(BuyCallback listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the dialog must be created through
        // newInstance or Builder.build.
        content = getArguments().getString("content");
        top_str = getArguments().getString("top_str");
        bottom_str = getArguments().getString("bottom_str");
        title = getArguments().getString("title");
        last = getArguments().getString("last");
        isvip = getArguments().getInt("isvip");
        isvorh = getArguments().getInt("isvorh");
        mAbcPayProductEntity = (AbcPayProductEntity) getArguments().getSerializable("mAbcPayProductEntity");
        mABCTimeBookEntity = (ABCTimeBookEntity) getArguments().getSerializable("mABCTimeBookEntity");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDialog == null) {
            mDialog = new Dialog(getActivity(), R.style.dim_dialog);
            int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
            // Heights are a fixed ratio of screen width. On a 1080 pixel wide screen, portrait
            // gets 1080 by 1296 and landscape gets 1080 by 540.
            if (isvorh == DEFAULT_MODE) {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_buy_vertical_abc, null);
                mDialog.setContentView(contentView);
                window = mDialog.getWindow();
                lp = window.getAttributes();

                lp.width = mScreenWidth;
                lp.height = (int) (lp.width * 1.2);
            } else {
                contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_buy_horizontal_abc, null);
                mDialog.setContentView(contentView);
                window = mDialog.getWindow();
                lp = window.getAttributes();

                lp.width = mScreenWidth;
                lp.height = (int) (lp.width * 0.5);
            }
            window.setAttributes(lp);
            ViewUtils.inject(this, window.getDecorView());

            // bindProduct, called from initComponentEvent, writes into the injected views, so it
            // must run after inject, and the product must not be null.
            initComponentEvent();
            initComponentValue();
        }
        return mDialog;
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        buyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        bindProduct(mAbcPayProductEntity);
    }

    private void bindProduct(AbcPayProductEntity productEntity) {
        // These locals shadow the fields named title and last, and only the locals are shown.
        String title = "Level " + productEntity.cat_name + "包年阅读";
        String des = productEntity.des;
        final SpannableString ss = new SpannableString(des);
        // The first span starts just after the first "享" and ends before the first "个". The second
        // starts two characters past the first "题" and ends before the first "本". The description
        // must contain these markers in that order for both ranges to be valid.
        int st1 = des.indexOf("享") + 1;
        int ed1 = des.indexOf("个");

        int st2 = des.indexOf("题") + 2;
        int ed2 = des.indexOf("本");
        ss.setSpan(new AbsoluteSizeSpan(20, true), st1, ed1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(20, true), st2, ed2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String last = "购买一年内Level " + productEntity.cat_name + "如新增绘本无需另外付费";
        //VIP会员购买
        String member_price = "会员专享价:" + productEntity.member_price / 100.0 + "元(原价:" + productEntity.show_price / 100.0 + "元)";
        final SpannableString member_price_ss = new SpannableString(member_price);
        // Shrinks the original-price part to 10dp. The span runs from the opening parenthesis up
        // to, but not including, the closing parenthesis, which is the last character.
        member_price_ss.setSpan(new AbsoluteSizeSpan(10, true), member_price.indexOf("("), member_price.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //非VIP会员购买
        String no_member_price = "非会员超值价:" + productEntity.price / 100.0 + "元(原价:" + productEntity.show_price / 100.0 + "元)";
        final SpannableString no_member_price_ss = new SpannableString(no_member_price);
        no_member_price_ss.setSpan(new AbsoluteSizeSpan(10, true), no_member_price.indexOf("("), no_member_price.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //上下价格处理
        if (OwnApplicationLike.getUserInfo().memberInfo.member_type > 1) {
            isvip = 1;
            topText.setText(no_member_price_ss);
            bottomText.setText(member_price_ss);
        } else {
            isvip = 0;
            topText.setText(member_price_ss);
            bottomText.setText(no_member_price_ss);
        }
        titleText.setText(title);
        lastText.setText(last);
        contentText.setText(ss);
        //是否显示VIP标签
        if (isvip == 1) {
            // INVISIBLE rather than GONE keeps the tip's space, so the layout does not shift for
            // VIP users.
            vipTipText.setVisibility(View.INVISIBLE);
        } else {
            vipTipText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.ll_buy) {
            if (listener != null) {
                listener.onBuy(DEFAULT_MODE);
            }
            // Records a buy-click event with the book's id, name and scene and the product's
            // category id and name. Both entities must have been supplied through the Builder.
            OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_TO_BUY,"1",mABCTimeBookEntity.id+"",mABCTimeBookEntity.book_name,null,null,mAbcPayProductEntity.cat_id+"",mAbcPayProductEntity.cat_name,mABCTimeBookEntity.scene));
            openPayPage();
        } else if (v.getId() == R.id.iv_back) {
        }
        // This runs for every click, so the buy path closes the dialog after opening the payment
        // page, and any other view simply dismisses it.
        dismiss();
    }

    /**
     * 打开购买界面
     */
    private void openPayPage() {
        // The member type is read fresh here rather than taken from isvip. The same above-1 rule
        // picks the member price.
        int isVip = OwnApplicationLike.getUserInfo().memberInfo.member_type;
        double money = 0.00;
        if (isVip > 1) {
            money = mAbcPayProductEntity.member_price;
        } else {
            money = mAbcPayProductEntity.price;
        }
        // The price parameter carries the raw stored value, not divided by 100 as in the labels,
        // so 9900 is sent as "9900.0". The title parameter joins the level name and the
        // description with a line break.
        String link = "?uid=" + OwnApplicationLike.getUserId()
                + "&pid=" + mAbcPayProductEntity.id
                + "&month=" + mAbcPayProductEntity.month_count
                + "&membertype=" + OwnApplicationLike.getUserInfo().memberInfo.member_type
                + "&price=" + money
                + "&modulename=abclevel"
                + "&dmoney=0"
                + "&type=12"
                + "&title=Level" + mAbcPayProductEntity.cat_name + "\n "
                + mAbcPayProductEntity.des + "&businessid=12";
        CommonWebViewActivity.start(getActivity(), "https://pay.example/paycenter/payment.html" + link, true);
    }

    /**
     * 购买的callback
     */
    public interface BuyCallback {

        void onBuy(int result);
    }

    /**
     * newInstance copies these fields into the dialog. Product and book have no defaults and are
     * needed by bindProduct and the buy-click event.
     */
    public static class Builder {
        private String content;
        private String top_str;
        private String bottom_str;
        private int isvip;
        private int isvorh;
        private String title;
        private String last;

        private BuyCallback listener;

        private AbcPayProductEntity product;
        private ABCTimeBookEntity book;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
        public Builder setLast(String last) {
            this.last = last;
            return this;
        }
        public Builder setContent(String content) {
            this.content = content;
            return this;
        }
        public Builder setTopStr(String top_str) {
            this.top_str = top_str;
            return this;
        }
        public Builder setBottomStr(String bottom_str) {
            this.bottom_str = bottom_str;
            return this;
        }
        public Builder setOrientation(int isvorh) {
            this.isvorh = isvorh;
            return this;
        }
        public Builder setVipFlag(int isvip) {
            this.isvip = isvip;
            return this;
        }
        public Builder setProduct(AbcPayProductEntity mAbcPayProductEntity) {
            this.product = mAbcPayProductEntity;
            return this;
        }
        public Builder setBook(ABCTimeBookEntity mABCTimeBookEntity) {
            this.book = mABCTimeBookEntity;
            return this;
        }

        public Builder setListener(BuyCallback listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Goes through newInstance, so the listener set here is attached directly to the new
         * instance.
         */
        public AbcBuyLevelDialog build() {
            return AbcBuyLevelDialog.newInstance(this);
        }
    }
}
