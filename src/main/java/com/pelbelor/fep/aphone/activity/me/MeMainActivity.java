/*
 * Shows the learner's "me" screen, which holds profile, membership, balances, book, class and
 * counters, and sends each entry to its own page or request. Each counter is first drawn from
 * values stored in AppPrefKeys. The responses then write fresh values back to those preferences
 * and redraw them, so the screen shows cached data until the network answers. All requests report
 * to one onSuccess/onFailure pair, which branches on the request type. The needsRefresh flag and
 * the pendingUrlKey field carry state between a click, a later onResume and the matching response.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.discover.WebViewActivity;
import com.pelbelor.fep.aphone.activity.dubbing.MyDubbingListActivity;
import com.pelbelor.fep.aphone.activity.home.MultipleChooseBookActivity;
import com.pelbelor.fep.aphone.activity.mclass.StarHonourHelper;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoFragmentActivity;
import com.pelbelor.fep.aphone.activity.recharge.RechargeMoneyActivity;
import com.pelbelor.fep.aphone.activity.study.HomeworkHistoryActivity;
import com.pelbelor.fep.aphone.config.GradeLevel;
import com.pelbelor.fep.aphone.config.PageType;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.config.VolumeType;
import com.pelbelor.fep.aphone.event.LoginEvent;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.MiGuUrlEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubCountEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentStarCountEntity;
import com.pelbelor.fep.aphone.entity.me.MiGuMemberInfo;
import com.pelbelor.fep.aphone.entity.spoken.SpokenConfigEntity;
import com.pelbelor.fep.aphone.support.VipGiftController;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

/**
 * Acts as its own click listener and request callback, so every view click and every request
 * result passes through the single onClick and onSuccess/onFailure switches.
 */
public class MeMainActivity extends ForegroundStatActivity implements RequestCallback {
    /**
     * Config key whose value is the reward page address, asked for when the score dialog's second
     * button is pressed.
     */
    public static final String REWARD_URL_KEY = "en_app_get_reward_url";
    /**
     * Config key for the help page address. It is compared against pendingUrlKey to pick the
     * fallback page path when that lookup fails.
     */
    public static final String CUSTOMER_URL_KEY = "en_app_customer_url";
    @ViewInject(R.id.ll_book)
    private LinearLayout                             bookLayout;
    @ViewInject(R.id.tv_book)
    private TextView                                 bookText;
    @ViewInject(R.id.ll_class)
    private LinearLayout                             classLayout;
    @ViewInject(R.id.tv_class)
    private TextView                                 classText;
    @ViewInject(R.id.ll_homework)
    private LinearLayout                             homeworkLayout;
    @ViewInject(R.id.ll_help)
    private LinearLayout                             helpLayout;
    @ViewInject(R.id.ll_score)
    private LinearLayout                             scoreLayout;
    @ViewInject(R.id.ll_setting)
    private LinearLayout                             settingLayout;
    @ViewInject(R.id.iv_new_flag)
    private ImageView                                newFlagImage;
    @ViewInject(R.id.tv_msg_count)
    private TextView                                 msgCountText;
    @ViewInject(R.id.sdv_gift_icon)
    private SimpleDraweeView                         giftIcon;
    /**
     * Built lazily on the first tap of the score entry and reused afterwards, so its texts reflect
     * the membership at that first build.
     */
    private Dialog                                   scoreDialog;
    /**
     * Created in initGiftIcon and cancelled in onDestroy, so onCreate must run initComponentValue
     * before the activity can be destroyed.
     */
    private VipGiftController                        giftIconController;
    @ViewInject(R.id.tv_coupon)
    TextView                                         couponText;
    @ViewInject(R.id.ll_coupon)
    LinearLayout                                     couponLayout;
    @ViewInject(R.id.tv_star)
    TextView                                         starText;
    @ViewInject(R.id.ll_star)
    LinearLayout                                     starLayout;
    @ViewInject(R.id.tv_dub)
    TextView                                         dubText;
    @ViewInject(R.id.ll_dub)
    LinearLayout                                     dubLayout;
    @ViewInject(R.id.tv_intervention_class)
    TextView                                         interventionClassText;
    @ViewInject(R.id.ll_intervention_class)
    LinearLayout                                     interventionClassLayout;
    @ViewInject(R.id.tv_back)
    private TextView                                 backText;
    @ViewInject(R.id.ib_message)
    private ImageButton                              messageButton;
    @ViewInject(R.id.iv_head)
    private SimpleDraweeView                         headImage;
    @ViewInject(R.id.tv_realname)
    private TextView                                 realNameText;
    @ViewInject(R.id.iv_sign_in)
    private ImageView                                signInImage;
    @ViewInject(R.id.ll_member)
    private LinearLayout                             memberLayout;
    @ViewInject(R.id.tv_member_tip)
    private TextView                                 memberTipText;
    @ViewInject(R.id.tv_member)
    private TextView                                 memberText;
    @ViewInject(R.id.ll_money)
    private View                                     moneyLayout;
    @ViewInject(R.id.tv_money)
    private TextView                                 moneyText;
    @ViewInject(R.id.ll_gold)
    private LinearLayout                             goldLayout;
    @ViewInject(R.id.tv_gold)
    private TextView                                 goldText;
    @ViewInject(R.id.ll_gold_store)
    private LinearLayout                             goldStoreLayout;
    @ViewInject(R.id.ll_hongbao)
    private LinearLayout                             hongbaoLayout;
    @ViewInject(R.id.ll_read_mi_gu)
    private LinearLayout                             miGuLayout;
    /**
     * True at start so the first onResume fetches coupon, star and dub counts and fresh user info.
     * Clicks that open pages able to change balances set it again, so coming back reloads them
     * once.
     */
    private boolean                                  needsRefresh         = true;
    /**
     * Last avatar address given to headImage, used to tell a changed avatar from the first one.
     */
    private String                                   avatarUrl;
    /**
     * Remembers which config key a help or reward lookup asked for. The response or failure uses
     * it to choose between the index and reward fallback pages, and then clears it.
     */
    private String                                   pendingUrlKey;

    /**
     * Plain launcher with no extras; everything shown is read from the cached user and
     * preferences.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, MeMainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_main_ft);
        ViewUtils.inject(this);
        // Registration enables the onEventMainThread handlers below and is undone in onDestroy.
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
    }

    /**
     * 事件初始化
     */
    @Override
    public void initComponentEvent() {
        settingLayout.setOnClickListener(this);
        bookLayout.setOnClickListener(this);
        classLayout.setOnClickListener(this);
        homeworkLayout.setOnClickListener(this);
        scoreLayout.setOnClickListener(this);
        goldLayout.setOnClickListener(this);
        goldStoreLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        memberLayout.setOnClickListener(this);
        moneyLayout.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        headImage.setOnClickListener(this);
        backText.setOnClickListener(this);
        signInImage.setOnClickListener(this);
        hongbaoLayout.setOnClickListener(this);
        couponLayout.setOnClickListener(this);
        starLayout.setOnClickListener(this);
        dubLayout.setOnClickListener(this);
        miGuLayout.setOnClickListener(this);
        interventionClassLayout.setOnClickListener(this);
        // Passing true adds the unread-count listener. onDestroy makes the same call with false,
        // so the two must stay paired.
        Unicorn.addUnreadCountChangeListener(unreadCountListener, true);
        initMiguEntry();
    }

    // 咪咕阅读入口：先按缓存显示，再请求服务端开关
    private void initMiguEntry() {
        // The entry is only handled in the main package. In any other package miGuLayout keeps its
        // layout visibility and no switch request is sent.
        if (isMainPackage()) {
            // Cached switch: 1 shows the entry, any other value including the default 0 hides it
            // until the server answers in onSuccess.
            int showMiGu = AppPrefKeys.getInt(this, "KEY_MI_GU_SHOW", 0);
            miGuLayout.setVisibility(showMiGu == 1 ? View.VISIBLE : View.GONE);
            execute(RequestFactory.create(ApiRegistry.CONFIG_REQUEST, "migu_item_show"), this);
        }
    }

    /**
     * 初始化数据
     */
    @Override
    public void initComponentValue() {
        // These read only cached preference values, so they paint instantly. The matching network
        // refreshes run from onResume while needsRefresh is true.
        showCouponCount();
        showStarCount();
        showDubCount();
        initGiftIcon();
        initTutoringClassEntry();
    }

    // 辅导班入口名称：先按缓存显示，再请求服务端配置
    private void initTutoringClassEntry() {
        // A blank cached name leaves the layout's default text in place.
        String name = AppPrefKeys.getString(this, "key_turtoring_class_item_name");
        if (!TextUtils.isEmpty(name)) {
            interventionClassText.setText(name);
        }
        // The key is also passed as the request tag; the CONFIG_REQUEST_256 branch of onSuccess
        // tells this reply apart from the link lookup by key_name.
        execute(RequestFactory.create(ApiRegistry.CONFIG_REQUEST_256, "tutoring_class_item_name", "tutoring_class_item_name"), this);
    }

    private boolean isMainPackage() {
        // Exact package-name match, so other build variants sharing this code skip the entry.
        return this.getPackageName().equals("com.pelbelor.fep.aphone");
    }

    /**
     * The controller owns the gift icon view and its status request; the activity only starts it
     * here and cancels it in onDestroy.
     */
    private void initGiftIcon() {
        giftIconController = new VipGiftController(this);
        giftIconController.setGiftView(giftIcon);
        giftIconController.requestGiftStatus();
    }

    @Override
    protected void onResume() {
        // The callback is set before refreshUserInfo is started, so the membership texts update
        // when the fresh user data arrives. onDestroy sets it back to null.
        if (needsRefresh) {
            UserSessionManager.setCallback(new UserSessionManager.UserInfoCallback() {
                @Override
                public void onUserInfoUpdated() {
                    UserEntity user = OwnApplicationLike.getUserInfo();
                    if (user.memberInfo != null && user.memberInfo.member_type == 2) {
                        memberTipText.setText("普通会员");
                        memberText.setText(user.memberInfo.expiration_time_str + "到期");
                    } else if (user.memberInfo != null && user.memberInfo.member_type == 3) {
                        memberTipText.setText(getString(R.string.me_main_member));
                        memberText.setText(user.memberInfo.expiration_time_str + "到期");
                    } else {
                        memberTipText.setText("开通会员");
                        memberText.setText("未开通");
                    }
                }
            });
            UserSessionManager.refreshUserInfo();
            requestCouponCount();
            requestStarCount();
            requestDubCount();
            // Cleared only after all four requests are sent, so a later resume without a flagged
            // click reuses cached values.
            needsRefresh = false;
        }
        // Runs on every resume from the cached user object, so changes made elsewhere show up
        // without waiting for the network.
        refreshUserInfo();
        updateMessageIcon();
        updateNewFlag();
        // Reads the current count once here, because the listener only reports changes that happen
        // after it was added.
        updateMessageCount(Unicorn.getUnreadCount());
        super.onResume();
    }

    private void updateMessageCount(int unreadCount) {
        msgCountText.setText(String.valueOf(unreadCount));
        // The text is always set, but it stays INVISIBLE at 0 or below, so the badge keeps its
        // space in the layout.
        if (unreadCount > 0) {
            msgCountText.setVisibility(View.VISIBLE);
        } else {
            msgCountText.setVisibility(View.INVISIBLE);
        }
    }

    private void requestCouponCount() {
        execute(RequestFactory.create(ApiRegistry.DISCOUNT_VOUCHER_COUNT_REQUEST), this);
    }

    private void requestStarCount() {
        execute(RequestFactory.create(ApiRegistry.STAR_COUNT_REQUEST, OwnApplicationLike.getUserId()), this);
    }

    private void requestDubCount() {
        execute(RequestFactory.create(ApiRegistry.DUB_RECORD_COUNT_REQUEST), this);
    }

    private void refreshUserInfo() {
        // 设置界面信息
        UserEntity userInfo = OwnApplicationLike.getUserInfo();
        // member_type 2 and 3 both show the expiry date with different labels, and any other type
        // or a missing memberInfo shows the not-opened texts; the same branch exists in the
        // onResume callback.
        if (userInfo.memberInfo != null && userInfo.memberInfo.member_type == 2) {
            memberTipText.setText("普通会员");
            memberText.setText(userInfo.memberInfo.expiration_time_str + "到期");
        } else if (userInfo.memberInfo != null && userInfo.memberInfo.member_type == 3) {
            memberTipText.setText(getString(R.string.me_main_member));
            memberText.setText(userInfo.memberInfo.expiration_time_str + "到期");
        } else {
            memberTipText.setText("开通会员");
            memberText.setText("未开通");
        }
        // Gold and remaining money are stored in units of one hundredth and shown divided by 100.
        // A null memberInfo shows 0.
        goldText.setText(String.valueOf(userInfo.memberInfo != null ? userInfo.memberInfo.gold / 100 : 0));
        //我的钱包
        if (userInfo.memberInfo != null) {
            moneyText.setText(userInfo.memberInfo.remain_money / 100 + "元");
        } else {
            moneyText.setText("0元");
        }
        // 年级和册次
        if (userInfo.grade_id == 0 || userInfo.volume == 0) {
            // The book label needs both grade_id and volume. If either one is 0 it is left blank,
            // otherwise it reads as grade label followed by the volume label in brackets.
            bookText.setText("");
        } else {
            bookText.setText(GradeLevel.fromCode(userInfo.grade_id).getLabel() + "(" + VolumeType.fromCode(userInfo.volume).getLabel() + ")");
        }
        // 班级
        if (!CommonUtils.isBlank(userInfo.class_name)) {
            classText.setText(userInfo.class_name);
        } else {
            classText.setText("未加入");
        }
        // A blank avatar address leaves the current image and avatarUrl unchanged.
        if (!CommonUtils.isBlank(userInfo.avatar_url)) {
            // The placeholder is removed only when an earlier avatar was already shown and the
            // address has changed. The first load keeps its placeholder.
            if (!CommonUtils.isBlank(avatarUrl) && !CommonUtils.isBlank(userInfo.avatar_url) && !this.avatarUrl.equals(userInfo.avatar_url)) {
                GenericDraweeHierarchy hierarchy = headImage.getHierarchy();
                // 清除占位图
                hierarchy.setPlaceholderImage(null);
                headImage.setHierarchy(hierarchy);
            }
            headImage.setImageURI(ImageLoader.toUri(userInfo.avatar_url));
            // Stored after loading so the next call can detect a change.
            avatarUrl = userInfo.avatar_url;
        }
        realNameText.setText(CommonUtils.getDisplayName(userInfo));
    }

    private void updateNewFlag() {
        // Lights the new-version flag from a boolean saved elsewhere under KEY_IS_APK_UPDATE. It
        // defaults to false when nothing is saved.
        if (Boolean.valueOf(AppPrefKeys.getBoolean(this, "KEY_IS_APK_UPDATE", false))) {
            newFlagImage.setVisibility(View.VISIBLE);
        } else {
            newFlagImage.setVisibility(View.GONE);
        }
    }

    private void updateMessageIcon() {
        MessageEn.MsgReadInfo msgReadInfo = (MessageEn.MsgReadInfo) AppPrefKeys.getObject(this, "KEY_ME_MESSAGE_INFO");
        // The dotted icon appears when the sum of the three stored unread counters is above 0. A
        // missing saved object counts as no unread messages.
        if (msgReadInfo != null && msgReadInfo.unread_count_1 + msgReadInfo.unread_count_5 + msgReadInfo.unread_count_6 > 0) {
            messageButton.setImageDrawable(getResources().getDrawable(R.drawable.main_message_point));
        } else {
            messageButton.setImageDrawable(getResources().getDrawable(R.drawable.main_message));
        }
    }

    /**
     * Each of these three methods shows a count saved by the matching onSuccess branch, defaulting
     * to 0 before any response.
     */
    private void showCouponCount() {
        int count = AppPrefKeys.getInt(this, "KEY_ME_COUPON_COUNT", 0);
        couponText.setText(String.valueOf(count));
    }

    private void showStarCount() {
        int count = AppPrefKeys.getInt(this, "KEY_ME_STAR_COUNT", 0);
        starText.setText(String.valueOf(count));
    }

    private void showDubCount() {
        int count = AppPrefKeys.getInt(this, "KEY_ME_DUB_COUNT", 0);
        dubText.setText(String.valueOf(count));
    }

    @Override
    public void onClick(View v) {
        // Handles both the activity's views and the score dialog's buttons, because
        // createScoreDialog registers this activity as their listener.
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_score:
                showScoreDialog();
                break;
            case R.id.iv_head:
                StudentInfoFragmentActivity.start(this, OwnApplicationLike.getUserId());
                break;
            // The dialog's close icon only dismisses when the dialog exists and is showing.
            case R.id.iv_close:
                if (scoreDialog != null && scoreDialog.isShowing()) {
                    scoreDialog.dismiss();
                }
                break;
            case R.id.ll_homework:
                HomeworkHistoryActivity.start(this);
                break;
            case R.id.ll_class:
                // Class selection first reloads the student info. Its success stores the user and
                // then opens ChooseClassActivity.
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.STUDENT_INFO_REQUEST), this);
                break;
            case R.id.ib_message:
                MessageMainActivity.start(this);
                break;
            case R.id.iv_sign_in:
                MeSignInActivity.start(this);
                break;
            case R.id.ll_gold:
                // Pages that can change gold, coupons, stars, membership, money or red packets set
                // needsRefresh, so the next onResume refetches counts and user info.
                needsRefresh = true;
                WebViewActivity.startWithType(this, PageType.ZHIHUIBI);
                break;
            case R.id.ll_coupon:
                needsRefresh = true;
                CommonWebViewActivity.start(this, "https://parent-portal.example/paycenter/mycoupon.html", true);
                break;
            case R.id.ll_star:
                needsRefresh = true;
                StarHonourHelper.openStarHonour(this, OwnApplicationLike.getUserId());
                break;
            case R.id.ll_dub:
                MyDubbingListActivity.start(this);
                break;
            case R.id.ll_member:
                needsRefresh = true;
                CommonWebViewActivity.start(this, "https://guardian.portal.example/paycenter/index.html", true);
                break;
            case R.id.ll_money:
                needsRefresh = true;
                RechargeMoneyActivity.start(this);
                break;
            case R.id.ll_gold_store:
                WebViewActivity.startWithType(this, PageType.MALL);
                break;
            case R.id.ll_read_mi_gu:
                // First step of a two-request chain: the member info reply starts a
                // CONFIG_REQUEST_256 lookup tagged with the member type.
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.MIGU_MEMBER_INFO), this);
                break;
            case R.id.ll_hongbao:
                needsRefresh = true;
                CommonWebViewActivity.start(this, "https://student-portal.example/hongbao/hb.html", true);
                break;
            case R.id.ll_book:
                MultipleChooseBookActivity.start(this, 2);
                break;
            case R.id.ll_intervention_class:
                // Passes the label currently shown, which may be the server-provided name or the
                // layout default.
                InterventionClassActivity.start(this, interventionClassText.getText().toString());
                break;
            case R.id.ll_help:
                // Set before the request so the response or failure knows to fall back to the
                // index page.
                pendingUrlKey = CUSTOMER_URL_KEY;
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.CONFIG_REQUEST, CUSTOMER_URL_KEY), this);
                break;
            case R.id.ll_setting:
                MeSettingActivity.start(MeMainActivity.this);
                break;
            // Reachable only from the score dialog, so scoreDialog is already built when this
            // runs.
            case R.id.btn_score:
                openAppMarket();
                scoreDialog.dismiss();
                break;
            case R.id.btn_online_service:
                needsRefresh = true;
                // Same lookup as help but with the reward key, so a failed lookup falls back to
                // the reward page.
                pendingUrlKey = REWARD_URL_KEY;
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.CONFIG_REQUEST, REWARD_URL_KEY), this);
                scoreDialog.dismiss();
                break;
        }
    }

    private void showScoreDialog() {
        // Builds the dialog only once, then shows it unless it is already on screen.
        if (scoreDialog == null) {
            createScoreDialog();
        }
        if (scoreDialog != null && !scoreDialog.isShowing()) {
            scoreDialog.show();
        }
    }

    private void createScoreDialog() {
        scoreDialog = new Dialog(this, R.style.TalkPauseDialog);
        scoreDialog.setContentView(R.layout.score_dialog);
        // Stretches the dialog window to the full screen width.
        scoreDialog.getWindow().getAttributes().width = CommonUtils.getScreenWidth(this);
        ImageView close = (ImageView) scoreDialog.findViewById(R.id.iv_close);
        SimpleDraweeView header = (SimpleDraweeView) scoreDialog.findViewById(R.id.iv_header);
        TextView title = (TextView) scoreDialog.findViewById(R.id.tv_score_title);
        TextView content = (TextView) scoreDialog.findViewById(R.id.tv_score_content);
        Button toScore = (Button) scoreDialog.findViewById(R.id.btn_score);
        Button toService = (Button) scoreDialog.findViewById(R.id.btn_online_service);
        UserEntity userInfo = OwnApplicationLike.getUserInfo();
        // Only member_type 3 gets the coin offer. Types 2, other values and a missing memberInfo
        // get the membership offer.
        if (userInfo.memberInfo != null && userInfo.memberInfo.member_type == 3) {
            // 金牌会员
            ImageLoader.display(header, ImageLoader.getResourceUri(R.drawable.score_dialog_coin_header));
            title.setText("好评送智慧币");
            content.setText(buildScoreTipText(true));
        } else {
            // 非会员或普通会员
            ImageLoader.display(header, ImageLoader.getResourceUri(R.drawable.score_dialog_vip_header));
            title.setText("好评送会员");
            content.setText(buildScoreTipText(false));
        }
        // Routing these three buttons to this activity is what makes the iv_close, btn_score and
        // btn_online_service cases in onClick fire.
        close.setOnClickListener(this);
        toScore.setOnClickListener(this);
        toService.setOnClickListener(this);
        scoreDialog.setCanceledOnTouchOutside(true);
    }

    private void openAppMarket() {
        try {
            // Opens the store page for this app's own package through a market: URI.
            String str = "market://details?id=" + getPackageName();
            Intent localIntent = new Intent("android.intent.action.VIEW");
            localIntent.setData(Uri.parse(str));
            startActivity(localIntent);
        } catch (Exception e) {
            toast("您的手机不支持打开应用商店！");
        }
    }

    private SpannableStringBuilder buildScoreTipText(Boolean isGold) {
        ColorStateList redColor = getResources().getColorStateList(R.color.text_key_content_red);
        // Size 0 keeps the text's own size, so the two spans change only colour and boldness.
        TextAppearanceSpan normalText = new TextAppearanceSpan(null, Typeface.NORMAL, 0, redColor, null);
        TextAppearanceSpan boldText = new TextAppearanceSpan(null, Typeface.BOLD, 0, redColor, null);
        SpannableStringBuilder ssb;
        if (isGold) {
            String text = "将好评截图提交至我的客服 - 【 奖励领取 】，即可领取 500 智慧币奖励。";
            ssb = new SpannableStringBuilder(text);
            // The end is exclusive, hence +1. This span covers from the first 我 up to and
            // including the last 】.
            ssb.setSpan(normalText, text.indexOf("我"), text.lastIndexOf("】") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Bolds from the last 5, which is the first digit of 500, through the last 币
            // inclusive. The non-gold text does the same from 7 through 员.
            ssb.setSpan(boldText, text.lastIndexOf("5"), text.lastIndexOf("币") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            String text = "将好评截图提交至我的客服 - 【 奖励领取 】，即可领取 7 天金牌会员奖励。";
            ssb = new SpannableStringBuilder(text);
            ssb.setSpan(normalText, text.indexOf("我"), text.lastIndexOf("】") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ssb.setSpan(boldText, text.lastIndexOf("7"), text.lastIndexOf("员") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return ssb;
    }

    /**
     * Called by the event bus on the main thread whenever a UserEntity is posted, so the screen
     * redraws from the cached user.
     */
    public void onEventMainThread(UserEntity userEntity) {
        refreshUserInfo();
    }

    /**
     * Only LOGIN_OUT is handled; logging out closes this screen and other event types are ignored.
     */
    public void onEventMainThread(LoginEvent event) {
        switch (event.type) {
            case LOGIN_OUT:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes every registration made in onCreate and onResume so that no callback reaches a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        Unicorn.addUnreadCountChangeListener(unreadCountListener, false);
        UserSessionManager.setCallback(null);
        giftIconController.cancel();
        super.onDestroy();
    }

    /**
     * 消息未读数变化回调
     */
    private UnreadCountChangeListener unreadCountListener = new UnreadCountChangeListener() {
        // Forwards count changes to the same badge logic used in onResume.
        @Override
        public void onUnreadCountChange(int unreadCount) {
            updateMessageCount(unreadCount);
        }
    };

    @Override
    public void onSuccess(Request request, Response response) {
        // Success responses branch by request type. Most cases hide the loading dialog, store the
        // result in preferences and redraw from there.
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.DISCOUNT_VOUCHER_COUNT_REQUEST:
                    hideLoadingDialog();
                    try {
                        // The data arrives as a generic map, and Gson turns untyped numbers into
                        // doubles. A count of 3 therefore comes back as 3.0 and is cast to 3
                        // before saving. A parse error skips saving but still redraws the old
                        // value.
                        LinkedTreeMap data = (LinkedTreeMap) response.getData();
                        double count = (double) data.get("count");
                        AppPrefKeys.putInt(this, "KEY_ME_COUPON_COUNT", (int) count);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showCouponCount();
                    break;
                case ApiRegistry.STAR_COUNT_REQUEST:
                    hideLoadingDialog();
                    StudentStarCountEntity entity = (StudentStarCountEntity) response.getData();
                    AppPrefKeys.putInt(this, "KEY_ME_STAR_COUNT", entity.term_star_count);
                    showStarCount();
                    break;
                case ApiRegistry.DUB_RECORD_COUNT_REQUEST:
                    hideLoadingDialog();
                    UserDubCountEntity dubCount = (UserDubCountEntity) response.getData();
                    AppPrefKeys.putInt(this, "KEY_ME_DUB_COUNT", dubCount.dub_record_count);
                    showDubCount();
                    break;
                case ApiRegistry.STUDENT_INFO_REQUEST:
                    hideLoadingDialog();
                    UserEntity entity1 = (UserEntity) response.getData();
                    // Updates the logged-in user before choosing a class, so the class screen sees
                    // current data.
                    OwnApplicationLike.loginUser(entity1);
                    ChooseClassActivity.start(MeMainActivity.this);
                    break;
                case ApiRegistry.CONFIG_REQUEST:
                    hideLoadingDialog();
                    SpokenConfigEntity spokenConfigEntity = (SpokenConfigEntity) response.getData();
                    if (!TextUtils.isEmpty(spokenConfigEntity.key_name)) {
                        // The entry-switch reply is handled and ends the case here. Any other
                        // non-empty key is treated as a help or reward address reply.
                        if (spokenConfigEntity.key_name.equals("migu_item_show")) {
                            int show = Integer.valueOf(spokenConfigEntity.value);
                            AppPrefKeys.putInt(this, "KEY_MI_GU_SHOW", show);
                            miGuLayout.setVisibility(show == 1 ? View.VISIBLE : View.GONE);
                            break;
                        }
                        // The fallback page path depends on pendingUrlKey: the help key gives
                        // index, anything else gives reward.
                        String defaultUrl = "https://callcenter.example:4001/callcenter/" + (pendingUrlKey.equals(CUSTOMER_URL_KEY) ?
                                                                "index" : "reward");
                        pendingUrlKey = "";
                        // The address gets the user's phone, business id 12 and the app version
                        // code appended as query parameters.
                        CommonWebViewActivity.start(this, (spokenConfigEntity != null ? spokenConfigEntity.value : defaultUrl)
                                + "?phone=" + OwnApplicationLike.getUserInfo().phone
                                + "&businessid=" + 12
                                + "&version=" + String.valueOf(CommonUtils.getVersionCode(this)), true);
                    }
                    break;
                case ApiRegistry.MIGU_MEMBER_INFO:
                    // Loading is not hidden here because the chained request below reuses it, and
                    // the CONFIG_REQUEST_256 branch hides it. The member type becomes the tag as a
                    // string.
                    execute(RequestFactory.create(ApiRegistry.CONFIG_REQUEST_256, "migu_item_rediect_url",
                                                         ((MiGuMemberInfo) response.getData()).member_type + ""), this);
                    break;
                case ApiRegistry.CONFIG_REQUEST_256:
                    hideLoadingDialog();
                    SpokenConfigEntity spokenConfigEntity2 = (SpokenConfigEntity) response.getData();
                    String name = spokenConfigEntity2.value;
                    // CONFIG_REQUEST_256 serves two lookups, told apart by key_name. The tutoring
                    // name is cached, or reset to the string resource and an empty cache when
                    // blank.
                    if ("tutoring_class_item_name".equals(spokenConfigEntity2.key_name)) {
                        if (!TextUtils.isEmpty(spokenConfigEntity2.value)) {
                            interventionClassText.setText(name);
                            AppPrefKeys.putString(this, "key_turtoring_class_item_name", name);
                        } else {
                            interventionClassText.setText(getResources().getString(R.string.intervention_class));
                            AppPrefKeys.putString(this, "key_turtoring_class_item_name", "");
                        }
                    } else if ("migu_item_rediect_url".equals(spokenConfigEntity2.key_name)) {
                        if (!TextUtils.isEmpty(name)) {
                            Gson gson = JsonHp.getGson();
                            // For the link lookup, the value is a JSON list of entries, each
                            // pairing a member type with a redirect address.
                            List<MiGuUrlEntity> urlList = gson.fromJson(name, new TypeToken<List<MiGuUrlEntity>>() {
                            }.getType());
                            for (MiGuUrlEntity urlEntity : urlList) {
                                // Opens the first entry whose member_type, as text, equals the tag
                                // sent with the request. For example, tag "2" opens the entry with
                                // member_type 2. With no match, nothing opens.
                                if (spokenConfigEntity2.tag.equals(urlEntity.member_type + "")) {
                                    CommonWebViewActivity.start(this, urlEntity.redirect_url, true);
                                    break;
                                }
                            }
                        }
                    }
                    break;
            }
        } else {
            // The server rejected the request; loading is hidden before branching.
            hideLoadingDialog();
            switch (request.getType()) {
                case ApiRegistry.CONFIG_REQUEST:
                    // Help or reward lookups still open the fallback page with the same query
                    // parameters. Entry-switch lookups have an empty pendingUrlKey and do nothing.
                    if (!TextUtils.isEmpty(pendingUrlKey)) {
                        String defaultUrl = "https://callcenter.example:4001/callcenter/" + (pendingUrlKey.equals(CUSTOMER_URL_KEY) ? "index" : "reward");
                        String url = defaultUrl + "?phone=" + OwnApplicationLike.getUserInfo().phone + "&businessid=" + 12
                                + "&version=" + String.valueOf(CommonUtils.getVersionCode(this));
                        pendingUrlKey = "";
                        CommonWebViewActivity.start(this, url, true);
                    }
                    break;
                // Coupon-count errors are silent; the other request types show the server message.
                case ApiRegistry.DISCOUNT_VOUCHER_COUNT_REQUEST:
                    break;
                default:
                    toast(response.getMessage());
                    break;
            }
        }
        // Cleared after every response so a later entry-switch reply is not taken for a help or
        // reward lookup.
        pendingUrlKey = "";
    }

    @Override
    public void onFailure(Request request, String msg) {
        // Mirrors the rejected-response branch: network failures on a help or reward lookup still
        // open the fallback page, coupon counts fail silently and the rest show a toast.
        hideLoadingDialog();
        switch (request.getType()) {
            case ApiRegistry.CONFIG_REQUEST:
                if (!TextUtils.isEmpty(pendingUrlKey)) {
                    String defaultUrl = "https://callcenter.example:4001/callcenter/" + (pendingUrlKey.equals(CUSTOMER_URL_KEY) ? "index" : "reward");
                    String url = defaultUrl + "?phone=" + OwnApplicationLike.getUserInfo().phone + "&businessid=" + 12
                            + "&version=" + String.valueOf(CommonUtils.getVersionCode(this));
                    pendingUrlKey = "";
                    CommonWebViewActivity.start(this, url, true);
                }
                break;
            case ApiRegistry.DISCOUNT_VOUCHER_COUNT_REQUEST:
                break;
            default:
                toast(msg);
                break;
        }
    }
}
