package com.pelbelor.fep.aphone.activity.recharge;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.me.MeMainActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.gjyy.aphone.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.backend.BackendServer;

/**
 * Purchase: the pay centre's page calls recharge() (the page's script is another program: the test calls the bridge
 * as it does), RechargePayHandler orders from the backend and hands the order to Alipay, WeChat or UnionPay, and
 * RechargeCallbackActivity polls the order until the server says it is paid. The billing stand-ins answer unpaid; a
 * paid answer comes only from the test's own call (PayTask.setNextResult, WeChat's reply, the UnionPay plugin's
 * result). Membership and balance change only when the backend stand-in's replies say so: once the server holds the
 * payment, the test points the app at the stand-in on the data that says so ("purchased", "recharged").
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest {

    private BackendServer backend;
    private BackendServer afterPayment;

    @Before
    public void setUp() throws Exception {
        backend = backend("start", "purchase");
    }

    @After
    public void tearDown() {
        // afterPayment exists only in tests that reach a paid server.
        if (afterPayment != null) stop(afterPayment);
        stop(backend);
    }

    @Test
    public void alipayOpensTheMembershipOnceTheServerSaysPaid() throws Exception {
        Activity pay = payCentre();
        WebView page = pay.findViewById(R.id.web_view);
        assertEquals(1, OwnApplicationLike.getUserInfo().memberInfo.member_type);
        // The membership starts at type 1 without ZHL_ORALTEST, so both changes below come from
        // the purchase.
        assertFalse(CoursePurview.hasPurview("ZHL_ORALTEST"));

        // the user confirms in Alipay (this test's own call sets that answer)
        PayTask.setNextResult("resultStatus={9000};memo={};result={partner=\"2088000000000001\"&out_trade_no=\"A1001\"&success=\"true\"}");
        // the page orders a gold membership (type 5) paid by Alipay (5): 198 yuan, product 3, member type 3. It passes,
        // in order, what RechargePayHandler.submitOrder reads (order type, pay channel, amount in fen, product, member
        // type, beneficiary, voucher, balance, remark); only the order of the bridge's parameters reaches the handler.
        script(page, "zhlWebView", "recharge", 5, 5, 19800, 3, 3, 0, 0, 0, "");
        // The order is sent off the main thread, so the test waits. The trailing comma stops
        // channel 5 from matching 50 or 55.
        assertTrue(waitFor(() -> sent("pay/purchase/getalipaysign").contains("\"channel_id\":5,")));
        assertTrue(sent("pay/purchase/getalipaysign").contains("\"other_monery\":19800"));
        // The page passed beneficiary 0, yet the order carries benefit_uid 1001.
        assertTrue(sent("pay/purchase/getalipaysign").contains("\"benefit_uid\":1001"));
        Activity result = result(pay);
        assertEquals("支付宝支付", text(result, R.id.tv_title));
        // The amount in fen appears in yuan with two decimals: 19800 gives 198.00.
        assertEquals("正在支付198.00元", text(result, R.id.txt_rs));

        // the first poll: the server has not seen the payment yet
        assertTrue(waitFor(() -> sent("pay/order/getorderstatus").contains("\"internal_order_no\":\"A1001\"")));
        // After the first, unpaid poll the membership is still type 1.
        assertEquals(1, OwnApplicationLike.getUserInfo().memberInfo.member_type);
        afterPayment = backend("purchased", "start", "purchase");
        // The result page polls on a 1 s, then 3 s countdown, so a single wait may not be enough.
        assertTrue(waitLong(() -> "开通会员成功".equals(text(result, R.id.txt_recharge))));
        assertTrue(waitFor(() -> CoursePurview.hasPurview("ZHL_ORALTEST")));
        assertEquals(3, OwnApplicationLike.getUserInfo().memberInfo.member_type);
        // the pay page is told
        assertEquals("javascript:rechargeMoneySuccess()", Shadows.shadowOf(page).getLastLoadedUrl());
    }

    /**
     * The page's script opens the membership channel screen by its start(Context, product) (openAnyActivity, as the
     * page passes it: the screen, then the product); the screen shows the product and its Alipay row
     * orders it (the paid path on from there is alipayOpensTheMembershipOnceTheServerSaysPaid's).
     */
    @Test
    public void pageOpensTheChannelScreenWhichOrdersItsProduct() throws Exception {
        Activity pay = payCentre();
        // The cast keeps the array as one argument. Without it, Java would spread the String[] as
        // the varargs array itself.
        script(pay.findViewById(R.id.web_view), "zhlWebView", "openAnyActivity", (Object) new String[]{
                "{\"class_name\":\"" + RechargeChannelActivity.class.getName() + "\",\"type\":\"Context\"}",
                "{\"class_name\":\"com.pelbelor.fep.aphone.entity.ProductMemberEntity\",\"type\":\"jsonObject\","
                        + "\"value\":{\"id\":3,\"name\":\"黄金会员12个月\",\"price\":19800,\"member_type\":3}}"});
        Activity channel = next(pay);
        assertTrue(String.valueOf(channel), channel instanceof RechargeChannelActivity);
        assertEquals("黄金会员12个月", text(channel, R.id.tv_product_name));
        // The channel screen shows the price in whole yuan, with no decimals: 19800 gives 198元.
        assertEquals("198元", text(channel, R.id.tv_price));

        tap(channel.findViewById(R.id.ll_alipay));
        // The trailing comma keeps product 3 from matching 30 or 31.
        assertTrue(waitFor(() -> sent("pay/purchase/getalipaysign").contains("\"product_id\":3,")));
        String order = sent("pay/purchase/getalipaysign");
        assertTrue(order, order.contains("\"channel_id\":5,") && order.contains("\"type\":5,")
                && order.contains("\"other_monery\":19800") && order.contains("\"or_member_type\":3,"));
        // the order went on to Alipay, whose stand-in answers unpaid
        assertTrue(waitFor(() -> "支付已取消".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** The balance screen (Me's 余额 row) pays by WeChat, whose answer comes back through WXPayEntryActivity. */
    @Test
    public void wechatRechargesTheBalanceThroughWXPayEntryActivity() throws Exception {
        Activity frame = frame();
        // Clears earlier starts so that next(frame) returns the Me screen.
        forgetStarted();
        frame.findViewById(R.id.iv_menu_me).performClick();
        MeMainActivity me = (MeMainActivity) next(frame);
        me.findViewById(R.id.ll_money).performClick();
        Activity money = next(me);
        assertTrue(String.valueOf(money), money instanceof RechargeMoneyActivity);
        assertEquals("0元", text(money, R.id.tv_money));
        ListView products = money.findViewById(R.id.lv_products);
        // The product list comes from the backend, so the test waits for both rows.
        assertTrue(waitFor(() -> products.getCount() == 2));
        assertEquals("充值50元  50元", products.getAdapter().getItem(0));
        products.performItemClick(products.getChildAt(0), 0, 0);

        // WeChat must be on the device before the tap; otherwise only a toast appears and no order
        // is sent (see 559).
        installWeChat();
        money.findViewById(R.id.ll_wxpay).performClick();
        // 5000 fen is the 50 yuan of the chosen product.
        assertTrue(waitFor(() -> sent("pay/purchase/getwxpayorder").contains("\"other_monery\":5000")));
        assertTrue(sent("pay/purchase/getwxpayorder").contains("\"type\":1,"));
        // the order's reply is handled: WeChat (another program) answers the payment: paid
        assertTrue(waitFor(() -> WXPayEntryActivity.resultIntent != null));
        // Clears earlier starts so that the next start seen is the result page the entry opens.
        forgetStarted();
        afterPayment = backend("recharged", "start", "purchase");
        Activity entry = open(weChatAnswers(BaseResp.ErrCode.ERR_OK));
        Activity result = next(entry);
        assertTrue(String.valueOf(result), result instanceof RechargeCallbackActivity);
        assertEquals("微信支付", text(result, R.id.tv_title));
        assertTrue(waitLong(() -> "支付成功".equals(text(result, R.id.txt_recharge))));
        assertTrue(sent(afterPayment, "pay/order/getorderstatus").contains("\"internal_order_no\":\"W1001\""));
        // The balance, shown as 0元 before, becomes 5000 fen, which is 50 yuan.
        assertTrue(waitFor(() -> OwnApplicationLike.getUserInfo().memberInfo.remain_money == 5000));
    }

    /** UnionPay from the pay centre's page: the plugin on the device takes the order; its answer is delivered here. */
    @Test
    public void unionPayPluginsPaidAnswerReachesThePaymentResult() throws Exception {
        Activity pay = payCentre();
        // The plugin is installed without a signature.
        installPackage("com.unionpay.uppay", null);
        // what was started before (the pay centre itself) is not the plugin
        while (Shadows.shadowOf(pay).getNextStartedActivityForResult() != null) {
        }
        script(pay.findViewById(R.id.web_view), "zhlWebView", "recharge", 5, 3, 19800, 3, 3, 0, 0, 0, "");
        assertTrue(waitFor(() -> sent("pay/purchase/getupmporder").contains("\"channel_id\":3,")));
        // The plugin starts only after the order reply is handled, so the test waits for it.
        assertTrue(waitFor(() -> Shadows.shadowOf(pay).peekNextStartedActivityForResult() != null));
        Intent plugin = Shadows.shadowOf(pay).getNextStartedActivityForResult().intent;
        // tn is the order number passed to the plugin, and the answer at 537 repeats it.
        assertEquals("201911140000001", plugin.getStringExtra("tn"));

        afterPayment = backend("purchased", "start", "purchase");
        Intent answer = new Intent().putExtra("pay_result", "success")
                .putExtra("result_data", "{\"sign\":\"c2lnbg==\",\"data\":\"pay_result=success&tn=201911140000001\"}");
        // The plugin's answer comes back as the pay centre's activity result.
        Shadows.shadowOf(pay).receiveResult(plugin, Activity.RESULT_OK, answer);
        Activity result = next(pay);
        assertEquals("银联支付", text(result, R.id.tv_title));
        assertTrue(waitLong(() -> "开通会员成功".equals(text(result, R.id.txt_recharge))));
        assertTrue(sent(afterPayment, "pay/order/getorderstatus").contains("\"internal_order_no\":\"U1001\""));
    }

    /**
     * The billing stand-ins answer unpaid: Alipay left unpaid, no WeChat on the device, no UnionPay plugin. No result
     * page opens, no order is polled, the membership stays as it was.
     */
    @Test
    public void unpaidAnswersLeaveTheMembershipAsItWas() throws Exception {
        Activity pay = payCentre();
        WebView page = pay.findViewById(R.id.web_view);

        script(page, "zhlWebView", "recharge", 5, 5, 19800, 3, 3, 0, 0, 0, "");
        assertTrue(waitFor(() -> "支付已取消".equals(ShadowToast.getTextOfLatestToast())));

        script(page, "zhlWebView", "recharge", 5, 10, 19800, 3, 3, 0, 0, 0, "");
        // Without WeChat installed, the refusal is immediate and no WeChat order is requested.
        assertEquals("您还没有安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        assertEquals("", sent("pay/purchase/getwxpayorder"));

        script(page, "zhlWebView", "recharge", 5, 3, 19800, 3, 3, 0, 0, 0, "");
        assertTrue(waitFor(() -> sent("pay/purchase/getupmporder").length() > 0));
        // the order's reply is handled on the main thread after the stand-in has it
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && withText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "完成购买需要安装银联支付控件，是否安装？") != null));

        // No result page was started by any of the three attempts.
        assertNull(Shadows.shadowOf(pay).getNextStartedActivity());
        // sent() returns "" when nothing went to a path, so no order was polled.
        assertEquals("", sent("pay/order/getorderstatus"));
        assertEquals(1, OwnApplicationLike.getUserInfo().memberInfo.member_type);
    }

    /** From the start to the pay centre by the frame's crown. */
    private Activity payCentre() throws Exception {
        Activity frame = frame();
        forgetStarted();
        frame.findViewById(R.id.iv_main_crown).performClick();
        Activity pay = next(frame);
        assertTrue(String.valueOf(pay), pay instanceof CommonWebViewActivity);
        assertEquals("https://guardian.portal.example/paycenter/index.html", pay.getIntent().getStringExtra("URL"));
        return pay;
    }

    /** The payment result page the pay handler started once the pay app answered. */
    private static Activity result(Activity from) throws Exception {
        // The result page may be started through the application, so the test watches the
        // application's started activities.
        assertTrue(waitFor(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Activity result = next(from);
        assertTrue(String.valueOf(result), result instanceof RechargeCallbackActivity);
        return result;
    }

    /** A device with WeChat: the package, signed as the WeChat SDK checks. */
    private static void installWeChat() throws Exception {
        // trim drops the file's trailing line break, which would otherwise become part of the
        // signature string.
        String signature = new String(Files.readAllBytes(Paths.get("src/test/resources/purchase/wechat-signature.txt"))).trim();
        installPackage("com.tencent.mm", new Signature(signature));
    }

    private static void installPackage(String name, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // A null signature leaves the package with no signatures at all.
        info.signatures = signature == null ? null : new Signature[]{signature};
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** What WeChat does when the payment ends: it sends its answer to the app's WXPayEntryActivity. */
    private static Intent weChatAnswers(int errCode) {
        // The message must look as if it came from com.tencent.mm, so getPackageName is
        // overridden.
        Context weChat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.prepayId = "wx1410000000001";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        // The answer targets the app's WXPayEntryActivity under the app's own package.
        args.targetClassName = args.targetPkgName + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        MMessageActV2.send(weChat, args);
        // the channel delivers it by a pending intent as well as directly: one delivery is opened
        Intent answer = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(answer);
        // Clears the second delivery so that later next() calls do not open it.
        forgetStarted();
        return answer;
    }

    /** The result page polls after its own countdowns (1 s, then 3 s, ...), on the clock. */
    private static boolean waitLong(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Returns true as soon as either wait sees the condition, and false only when both time
        // out.
        return waitFor(condition) || waitFor(condition);
    }

    private String sent(String path) {
        return sent(backend, path);
    }

    private static String sent(BackendServer server, String path) {
        // Joins every body on the path, one per line. It gives "" when none was sent, so
        // contains() and equality checks need no null handling.
        StringBuilder bodies = new StringBuilder();
        for (BackendServer.Received r : server.received()) {
            if (r.path.equals(path)) bodies.append(r.body).append('\n');
        }
        return bodies.toString();
    }
}
