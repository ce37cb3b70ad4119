/*
 * Shows the outcome of a payment or recharge and polls the server until the order is confirmed or
 * the waits run out. start packs the title, type, trade number and amount into the intent, and
 * onCreate reads them back. Depending on the type, it then begins either the order-query loop or
 * the payment-query loop. Each round runs a worker thread that ticks a countdown onto the button
 * through uiHandler, then sends a query. The reply, in onSuccess or onFailure, either shows a
 * result screen or starts the next, longer round. A confirmed payment refreshes member data and
 * permissions through chained requests, and the back key needs a double press until payment has
 * succeeded.
 */
package com.pelbelor.fep.aphone.activity.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.event.ModeFlagEvent;
import com.pelbelor.fep.aphone.event.PaymentEvent;
import com.pelbelor.fep.aphone.entity.OrderStatusEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.UserMemberEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookLevelEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcOrderEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcOrderStatusEntity;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.Logger;
import zhl.common.utils.cache.CacheCleaner;

/**
 * 支付结果页面
 */
public class RechargeCallbackActivity extends ForegroundStatActivity implements RequestCallback {

    /**
     * 标  题
     */
    private final static String TITLE = "TITLE";
    /**
     * 类  型
     */
    private final static String RECHARGE_TYPE = "rechargeType";


    /**
     * 标题头部文本
     */
    private TextView titleText;

    // 类型
    private int rechargeType = 5;

    // 支付交易号
    private String outTradeNo = "";
    // 支付金额
    private String totalFee = "";

    // 状态图片
    private ImageView statusImage;
    // 状态文本
    private TextView rechargeText;
    // 提示文本
    private TextView tipsText;
    // 金额文本
    private TextView amountText;
    // 搜索按钮
    private Button searchButton;

    /**
     * Created on the main thread in initComponentValue, so worker threads send it messages to
     * change views. Message 1 sets the button text and disables the button; message 2 sets the
     * text, hides the tips and enables the button again. Countdown rounds read the seconds table
     * above through payCountdownIndex and queryCountdownIndex, which each only grow, so each loop
     * gets its own seven rounds.
     */
    private Handler uiHandler;

    // 倒计时
    private int[] countdownSeconds = {1,3, 5, 10, 20, 40, 60};


    // 支付倒计时坐标
    private int payCountdownIndex = 0;

    // 查询倒计时坐标
    private int queryCountdownIndex = 0;

    /**
     * Set when applyPayResult sees status 2 and cleared on status 1; once true, a single back
     * press closes the page.
     */
    private boolean paySucceeded = false;
    /**
     * True for two seconds after the first back press; a second press inside that window closes
     * the page.
     */
    private boolean exitPending = false;

    /**
     * The page relies on the extras stored here, since onCreate and initComponentValue read the
     * bundle without a null check. A missing type falls back to 5.
     */
    public static void start(Context context, String str, int rechargeType, String outTradeNo, String amount) {
        Intent intent = new Intent();
        intent.setClass(context, RechargeCallbackActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(RECHARGE_TYPE, rechargeType);
        bundle.putString(TITLE, str);
        bundle.putString("outTradeNo", outTradeNo);
        bundle.putString("totalFee", amount);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before the layout is built, so rechargeType is already known when
        // initComponentValue picks which loop to start.
        Bundle extras = getIntent().getExtras();
        outTradeNo = extras.getString("outTradeNo");
        totalFee = extras.getString("totalFee");
        rechargeType = extras.getInt(RECHARGE_TYPE, 5);
        setContentView(R.layout.me_recharge_callback_activity);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initComponentEvent() {
        // The button is disabled during countdowns and re-enabled with the return label once a
        // result is shown; clicking it only closes the page.
        searchButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        statusImage =  findViewById(R.id.iv_status);
        rechargeText = findViewById(R.id.txt_recharge);
        tipsText = findViewById(R.id.txt_tips);
        amountText = findViewById(R.id.txt_rs);
        searchButton = findViewById(R.id.btn_search);
        titleText = findViewById(R.id.tv_title);
        Bundle extras = getIntent().getExtras();
        String beenTitle = extras.getString(TITLE);
        // An absent or empty title keeps the layout's own text.
        if (null != beenTitle && !"".equals(beenTitle)) {
            titleText.setText(beenTitle);
        }

        uiHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == 1){
                    searchButton.setText(msg.obj.toString());
                    searchButton.setEnabled(false);
                }else if(msg.what == 2){
                    searchButton.setText(msg.obj.toString());
                    tipsText.setVisibility(View.INVISIBLE);
                    searchButton.setEnabled(true);
                }
            }
        };

        // 检测订单状态, 0-支付中  1-失败, 2-成功
        if (rechargeType == 12) {
            // Type 12 starts with the order query, request 418, and reaches the payment query only
            // later; every other type polls the payment status directly.
            startQueryCountdown(0, getString(R.string.me_recharge_tips));
        } else {
            startPayCountdown(0, getString(R.string.me_recharge_tips));
        }
    }

    /**
     * Renders the result screen for status 0 (waiting), 1 (failed) or 2 (paid), and on status 2
     * also starts the follow-up requests. Any status other than 0 switches the button to the
     * return label through uiHandler.
     */
    public void applyPayResult(int status, String desc){
        if(status != 0){ // 支付结束后按钮改为返回
            Message msg = new Message();
            msg.obj = getString(R.string.me_recharge_btn_return);
            msg.what = 2;
            uiHandler.sendMessage(msg);
        }
        if(status == 0){
            statusImage.setBackgroundResource(R.drawable.recharge_wait_callback);
            rechargeText.setText(getString(R.string.me_validating));
            amountText.setText("正在支付" + totalFee + "元");
            tipsText.setText(desc);
        } else if (status == 1) {
            paySucceeded = false;
            statusImage.setBackgroundResource(R.drawable.recharge_pay_failed);
            rechargeText.setText(getString(R.string.me_recharge_fail));
            amountText.setVisibility(View.VISIBLE);
            amountText.setText(getString(R.string.me_retry_later));
            tipsText.setText(desc);

        } else if (status == 2) {
            amountText.setVisibility(View.INVISIBLE);
            tipsText.setVisibility(View.INVISIBLE);
            paySucceeded = true;

            statusImage.setBackgroundResource(R.drawable.recharge_pay_success);
            // Example: type 8 stores the RJ_IS_PAY preference as true; type 12 also sends request
            // 417, whose reply stores the level list on the user and posts a ModeFlagEvent.
            if(rechargeType == 5){
                rechargeText.setText("开通会员成功");
            }else if(rechargeType == 6){
                rechargeText.setText("升级会员成功");
            }else if (rechargeType == 8) {
                rechargeText.setText("购买成功");
                Logger.log("购买人教书本成功");
                AppPrefKeys.putBoolean(this, "RJ_IS_PAY", true);
            }else if (rechargeType == 12) {
                rechargeText.setText("购买成功");
                execute(RequestFactory.create(417), this);
            }else {
                rechargeText.setText("支付成功");
            }
            tipsText.setText(desc);

            // 刷新会员信息
            showLoadingDialog();
            // The loading dialog stays up through request 60 and its follow-up 61, and is hidden
            // when 61 succeeds or a request fails.
            execute(RequestFactory.create(60, 1), this);
            PaymentEvent paymentEvent = new PaymentEvent(PaymentEvent.PaymentResultType.CHARGE_SUCCESS);
            EventBus.getDefault().post(paymentEvent);
        }
    }

    /**
     * Shows the same screen as applyPayResult for statuses 0 and 1, but status 2 here only hides
     * the amount and tips text: it sets no success flag, sends no requests and posts no event.
     */
    public void applyPayStatusView(int status, String desc){
        if(status != 0){ // 支付结束后按钮改为返回
            Message msg = new Message();
            msg.obj = getString(R.string.me_recharge_btn_return);
            msg.what = 2;
            uiHandler.sendMessage(msg);
        }
        if(status == 0){
            statusImage.setBackgroundResource(R.drawable.recharge_wait_callback);
            rechargeText.setText(getString(R.string.me_validating));
            amountText.setText("正在支付" + totalFee + "元");
            tipsText.setText(desc);
        } else if (status == 1) {
            paySucceeded = false;
            statusImage.setBackgroundResource(R.drawable.recharge_pay_failed);
            rechargeText.setText(getString(R.string.me_recharge_fail));
            amountText.setVisibility(View.VISIBLE);
            amountText.setText(getString(R.string.me_retry_later));
            tipsText.setText(desc);

        } else if (status == 2) {
            amountText.setVisibility(View.INVISIBLE);
            tipsText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the current status and, unless status is 2, runs one polling round. A worker thread
     * ticks the button once per second, then bumps payCountdownIndex and queries the payment:
     * request 419 for type 12, 68 otherwise. The reply calls back in here for the next round.
     * Rounds last 1, 3, 5, 10, 20, 40 and 60 seconds, 139 in all. When the index reaches 7, the
     * page shows failure instead.
     */
    public void startPayCountdown(int status, String desc){

        if(status == 2){
            applyPayResult(status, desc);
            return;
        }else{
            applyPayResult(status, desc);
        }

        if(payCountdownIndex < countdownSeconds.length){
            Thread thread = new Thread(){
                @Override
                public void run() {
                    // The last tick shows a fixed label and earlier ticks show the seconds left.
                    // For the 3-second round, the button reads the formatted text with 3, then
                    // with 2, then the fixed label.
                    for(int index = 0; index < countdownSeconds[payCountdownIndex]; index++){
                        Message msg = new Message();
                        msg.what = 1;
                        if(index == (countdownSeconds[payCountdownIndex]-1)){
                            msg.obj = getString(R.string.me_recharge_btn_rn);
                        }else{
                            msg.obj = String.format(getString(R.string.me_recharge_btn_text), countdownSeconds[payCountdownIndex] - index);
                        }
                        uiHandler.sendMessage(msg);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Incremented before the query is sent, so the reply's call back into this
                    // method starts the next, longer round.
                    payCountdownIndex++;
                    if (rechargeType == 12) { // 第三方支付查询状态
                        execute(RequestFactory.create(419, outTradeNo), RechargeCallbackActivity.this);
                    } else { // 充值查询状态
                        execute(RequestFactory.create(68, outTradeNo), RechargeCallbackActivity.this);
                    }
                }
            };
            thread.start();
        }else{
            applyPayResult(1, desc);
        }
    }

    /**
     * Order-query counterpart of startPayCountdown for type 12. Each round shows a fixed querying
     * label for its seconds, then sends request 418 with the trade number. After seven rounds,
     * applyPayStatusView shows failure.
     */
    public void startQueryCountdown(int status, String hint) {

        if(status == 2){
            applyPayStatusView(status, hint);
            return;
        }else{
            applyPayStatusView(status, hint);
        }

        if(queryCountdownIndex < countdownSeconds.length){
            Thread thread = new Thread(){
                @Override
                public void run() {
                    for(int index = 0; index < countdownSeconds[queryCountdownIndex]; index++){
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = "正在查询";
                        uiHandler.sendMessage(msg);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    queryCountdownIndex++;
                    execute(RequestFactory.create(418, outTradeNo), RechargeCallbackActivity.this);
                }
            };
            thread.start();
        }else{
            applyPayStatusView(1, hint);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Refreshes the session's user info each time the page is destroyed, whatever the payment
        // outcome.
        UserSessionManager.refreshUserInfo();
    }

    // 两秒内点击两次退出.
    private void handleBackPress(Context context) {
        // A paid page closes on one press; otherwise the first press only arms exitPending and
        // shows a toast.
        if (paySucceeded || exitPending) {
            finishDelayed();
            return;
        }
        exitPending = true;
        Toast.makeText(context, "再按一次退出等待", Toast.LENGTH_SHORT).show();
        // This Handler is created on the main thread, so the reset runs there after two seconds
        // and the next press again needs a second one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
            }
        }, 2000);
    }


    @Override
    public void onBackPressed() {
        handleBackPress(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_search://关闭页面
                finishDelayed();
                break;
            default:
                break;
        }
    }

    // 延迟关闭页面
    public void finishDelayed() {
        // The return button, the back key and a paid page all close through here, so the page
        // finishes 300 ms after the call rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RechargeCallbackActivity.this.finish();
            }
        }, 300);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // A reply that arrives but reports failure goes to the else branch below, not to
        // onFailure.
        if (response.isSuccess()) {
            switch (request.getType()) {
                case 60:
                    // Request 60 returns member data. It is stored on the logged-in user and
                    // saved, and the cache keyed by the user's real name is cleared. Request 61
                    // then fetches permissions for the user's grade and volume.
                    UserMemberEntity member = (UserMemberEntity) response.getData();
                    UserEntity user = OwnApplicationLike.getUserInfo();
                    user.memberInfo = member;
                    OwnApplicationLike.loginUser(user);
                    UserSessionManager.refreshUserInfo();
                    CacheCleaner.clean(user.real_name);
                    //重新获取拥有的权限
                    execute(RequestFactory.create(61,OwnApplicationLike.getUserInfo().grade_id,OwnApplicationLike.getUserInfo().volume),this);
                    break;
                case  61:
                    // Request 61 ends the chain that a successful payment starts, so the loading
                    // dialog shown in applyPayResult is hidden here.
                    List purviews = (List) response.getData();
                    CoursePurview.savePurviews(purviews);
                    hideLoadingDialog();
                    break;
                case 68: // 支付查询
                    OrderStatusEntity orderStatus = (OrderStatusEntity) response.getData();
                    // Only status 2 counts as paid. Any other status starts the next round, which
                    // becomes a failure once seven rounds are used.
                    if (orderStatus.getStatus() == 2) {
                        applyPayResult(2, "准备就绪...");
                    } else {
                        startPayCountdown(0, getString(R.string.me_recharge_tips));
                    }
                    break;
                case 418: // 第三方支付-查询订单
                    final AbcOrderEntity orderEntity = (AbcOrderEntity) response.getData();
                    // Order status 2 moves the order on: request 421 is sent with the order's
                    // parameter map and URL, and its own callback reports the outcome through
                    // request 420. Any other status starts the next query round.
                    if (orderEntity.order_status == 2) {
                        statusImage.setBackgroundResource(R.drawable.recharge_wait_callback);
                        rechargeText.setText(getString(R.string.me_validating));
                        execute(RequestFactory.create(421, orderEntity.order_params_map, orderEntity.order_url), new RequestCallback() {
                            @Override
                            public void onSuccess(Request request, Response response) {
                                int abcStatus = -1;
                                String abcStatusDesc = "-1";
                                AbcOrderEntity orderEntity = (AbcOrderEntity) response.getData();
                                // Example: a 421 reply with code 200 sends status 200 and the
                                // server message to request 420; any other code sends -1 and "-1".
                                if (response.getCode() == 200) {
                                    abcStatus = 200;
                                    abcStatusDesc = response.getMessage();
                                }
                                execute(RequestFactory.create(420, outTradeNo, orderEntity.id, abcStatus, abcStatusDesc), RechargeCallbackActivity.this);
                            }

                            @Override
                            public void onFailure(Request request, String errorMsg) {
                                applyPayStatusView(1, errorMsg);
                            }
                        });
                    } else {
                        startQueryCountdown(0, getString(R.string.me_recharge_tips));
                    }
                    break;
                case 419: // 第三方支付-支付查询
                    AbcOrderStatusEntity orderStatusEntity = (AbcOrderStatusEntity) response.getData();
                    // Only result 1 ends polling with the success screen; any other result starts
                    // the next payment round.
                    if (orderStatusEntity.result == 1) { // 支付成功
                        applyPayResult(2, "准备就绪...");
                    } else {
                        startPayCountdown(0, getString(R.string.me_recharge_tips));
                    }
                    break;
                case 420:
                    // Whether 420 succeeds or fails, the flow goes on to payment query 419, which
                    // then polls through startPayCountdown.
                    execute(RequestFactory.create(419, outTradeNo), this);
                    break;
                case 417: // ABC 会员信息：级别解锁
                    UserEntity abcUser = OwnApplicationLike.getUserInfo();
                    abcUser.abcMemberInfo = (List<ABCTimeBookLevelEntity>) response.getData();
                    OwnApplicationLike.loginUser(abcUser);
                    EventBus.getDefault().post(new ModeFlagEvent(0));
                    break;
                default:
                    break;
            }
        } else {
            // For type 12, a failed reply stops polling here; for other types, the next payment
            // round begins with the server message.
            if (rechargeType == 12) { // 第三方支付查询状态
                return;
            }
            startPayCountdown(0, response.getMessage());
            hideLoadingDialog();
        }
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        // Transport failures keep each loop alive and use up rounds: 68 and 419 start the next
        // payment round, and 418 starts the next query round, each with the error text. 420 still
        // goes on to 419, and any other type only shows a toast and hides the dialog.
        switch (request.getType()) {
            case 68:
                startPayCountdown(0, errorMsg);
                hideLoadingDialog();
                break;
            case 418:
                startQueryCountdown(0, errorMsg);
                hideLoadingDialog();
                break;
            case 419:
                startPayCountdown(0, errorMsg);
                hideLoadingDialog();
                break;
            case 420:
                execute(RequestFactory.create(419, outTradeNo), this);
                break;
            default:
                toast(errorMsg);
                hideLoadingDialog();
                break;
        }
    }
}
