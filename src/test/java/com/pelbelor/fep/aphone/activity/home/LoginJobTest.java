/*
 * Drives the login, registration, password-reset and QQ phone-binding flows through the real
 * screens under Robolectric, against a local backend server loaded with the "account" data set.
 * Each test types into fields, clicks buttons or hands back activity results. It then checks what
 * the app shows: toasts, dialogs, visible steps, finishing screens, and app-wide user and token
 * state. It also checks the JSON bodies the backend recorded per request path. The body helper
 * returns the last body recorded for a path, so null means the app never sent that request.
 */
package com.pelbelor.fep.aphone.activity.home;

import static com.pelbelor.fep.aphone.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.gjyy.aphone.R;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import standin.backend.BackendServer;
import zhl.common.utils.HashUtils;

/** Log in, register, forgotten password and phone binding, from the launcher against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    /**
     * Replaced in setUp before every test and handed to stop in tearDown, so each test reads the
     * requests of its own backend.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = backend("account", "start");
    }

    @After
    public void tearDown() {
        stop(backend);
    }

    @Test
    public void logInWithPhoneAndPasswordOpensTheFrame() throws Exception {
        // The token request checks below show that frame() logs in as 13800000000 with the
        // password pw1234 before the frame opens.
        Activity frame = frame();
        assertTrue(frame instanceof FrameActivity);
        assertEquals("李明", OwnApplicationLike.getUserInfo().real_name);
        assertTrue(body("oauth/token").contains("\"username\":\"13800000000\""));
        // The password is expected on the wire as the upper-cased HashUtils.md5 of the typed text,
        // not as the typed text itself.
        assertTrue(body("oauth/token").contains(HashUtils.md5("pw1234").toUpperCase()));
        assertNotNull(body("information/userinfo/loginverify"));
        // The member-rights request must have been sent after the login and must carry grade_id 3.
        assertTrue(body("pay/member/getusernewpurviewinfo").contains("\"grade_id\":3"));
    }

    @Test
    public void logInRefusesAMalformedPhoneNumber() {
        Activity login = loginScreen();
        // Seven digits instead of eleven, so the app has to reject the number on the screen.
        type(login, R.id.et_phone, "1380000");
        type(login, R.id.et_pwd, "pw1234");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        // Null shows that no token request reached the backend at all, because body returns null
        // only when no recorded request matched the path.
        assertNull(body("oauth/token"));
    }

    @Test
    public void logInRefusesAnEmptyPassword() {
        Activity login = loginScreen();
        type(login, R.id.et_phone, "13800000000");
        // Only the phone is typed, so the password field stays empty.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        assertNull(body("oauth/token"));
    }

    @Test
    public void qqSignInWithoutQqLeavesNoLoadingDialog() {
        Activity login = loginScreen();
        login.findViewById(R.id.tv_qq).performClick();
        // Runs the work posted to the main looper, so the failed sign-in and its dialog handling
        // finish before the checks. No sign-in answer is set on UMShareAPI in this test.
        ShadowLooper.idleMainLooper();
        assertEquals("登录请求错误", ShadowToast.getTextOfLatestToast());
        // Both the progress fragment found by its tag and the latest dialog must be gone, so a
        // failed sign-in leaves the screen usable.
        assertNull(loading(login));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLoginScreenRebuiltWhileItWaitsIsNotLeftUnderTheLoadingDialog() throws Exception {
        Activity login = loginScreen();
        type(login, R.id.et_phone, "13800000000");
        type(login, R.id.et_pwd, "pw1234");
        // a server that has not answered yet
        try (ServerSocket silent = new ServerSocket(0)) {
            // The app is pointed at the silent server through the backend.url property. The
            // finally block restores the running backend's base URL, so later requests in the same
            // process reach it again.
            System.setProperty("backend.url", "http://127.0.0.1:" + silent.getLocalPort());
            login.findViewById(R.id.btn_login).performClick();
            ShadowLooper.idleMainLooper();
            // While the request hangs, the progress fragment is shown under its tag.
            assertNotNull(loading(login));
            // the screen is rebuilt; its request ended with the old one
            Activity rebuilt = recreate(login);
            ShadowLooper.idleMainLooper();
            // A progress fragment carried over into the rebuilt screen would have no request left
            // to dismiss it, so none may be found under the tag.
            assertNull(loading(rebuilt));
        } finally {
            System.setProperty("backend.url", backend.getBaseUrl());
        }
    }

    @Test
    public void registerBySmsCodeThenNameAndPasswordLogsIn() throws Exception {
        // The welcome screen is reached from the launcher through the guide; its register button
        // must open RegistActivity.
        Activity welcome = enterFromGuide(launch());
        welcome.findViewById(R.id.btn_regist).performClick();
        Activity regist = next(welcome);
        assertTrue(regist instanceof RegistActivity);
        type(regist, R.id.et_phone, "13900000001");
        regist.findViewById(R.id.btn_resend).performClick();
        // The SMS request type marks the purpose on the shared applyregist path. It is 1 here, 2
        // in the password reset test and 6 in phone binding.
        assertTrue(waitFor(() -> "验证码请求成功，请注意查收短信".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(body("message/security/applyregist").contains("\"phone\":\"13900000001\""));
        assertTrue(body("message/security/applyregist").contains("\"type\":1"));

        type(regist, R.id.et_vcode, "5821");
        regist.findViewById(R.id.btn_next).performClick();
        // The second step becomes visible only after checkmsgcode has been sent with the typed
        // code.
        assertTrue(waitFor(() -> regist.findViewById(R.id.ll_second_step).isShown()));
        assertTrue(body("message/security/checkmsgcode").contains("\"code\":\"5821\""));

        type(regist, R.id.et_real_name, "王芳");
        type(regist, R.id.et_pwd, "abc123");
        regist.findViewById(R.id.btn_finish).performClick();
        assertTrue(waitFor(() -> body("information/userinfo/submitstudentinfo") != null));
        String submitted = body("information/userinfo/submitstudentinfo");
        assertTrue(submitted.contains("\"real_name\":\"王芳\""));
        // The code "c-5821" and user_id 1001 were never typed on the screen. The app must have
        // taken them from the backend's replies to the earlier steps and put them into the final
        // request.
        assertTrue(submitted.contains("\"code\":\"c-5821\""));
        assertTrue(submitted.contains("\"user_id\":1001"));
        assertTrue(submitted.contains(HashUtils.md5("abc123").toUpperCase()));

        // dialogButton stays null until a showing dialog holds a view with that text, so it works
        // as a waitFor condition.
        assertTrue(waitFor(() -> dialogButton("确定") != null));
        assertEquals("注册成功，点击确定立即登录", dialogText(R.id.tv_confirm_message));
        dialogButton("确定").performClick();
        // Confirming opens LoginActivity from the registration screen. That screen logs in with
        // the new phone and finishes on its own; the frame is then opened from the welcome screen.
        LoginActivity login = opened(regist, LoginActivity.class);
        assertTrue(waitFor(login::isFinishing));
        assertTrue(body("oauth/token").contains("\"username\":\"13900000001\""));
        opened(welcome, FrameActivity.class);
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        Activity login = loginScreen();
        login.findViewById(R.id.tv_forget_pwd).performClick();
        Activity forget = next(login);
        assertTrue(forget instanceof ForgetPwdActivity);
        type(forget, R.id.et_phone, "13800000000");
        forget.findViewById(R.id.btn_resend).performClick();
        assertTrue(waitFor(() -> body("message/security/applyregist") != null));
        // Type 2 marks this request as a password reset on the shared applyregist path.
        assertTrue(body("message/security/applyregist").contains("\"type\":2"));

        type(forget, R.id.et_vcode, "5821");
        forget.findViewById(R.id.btn_next).performClick();
        assertTrue(waitFor(() -> forget.findViewById(R.id.ll_second_step).isShown()));

        type(forget, R.id.et_pwd, "new_pw9");
        forget.findViewById(R.id.btn_finish).performClick();
        // A finishing reset screen signals the update request was sent. That request again carries
        // the backend's code and user id rather than typed values.
        assertTrue(waitFor(forget::isFinishing));
        assertEquals("密码重置成功，请重新登录", ShadowToast.getTextOfLatestToast());
        String reset = body("message/security/updateforgetpassword");
        assertTrue(reset.contains(HashUtils.md5("new_pw9").toUpperCase()));
        assertTrue(reset.contains("\"code\":\"c-5821\""));
        assertTrue(reset.contains("\"user_id\":1001"));
    }

    @Test
    public void qqSignInOfANewUserBindsAPhoneThenLogsIn() throws Exception {
        Activity welcome = enterFromGuide(launch());
        welcome.findViewById(R.id.btn_login).performClick();
        Activity login = next(welcome);
        // the QQ app answers the sign-in with this user (what the Umeng SDK would get from it)
        UMShareAPI.setNextSignIn("qq-7788", "小芳", backend.getBaseUrl() + "/icon.png");
        login.findViewById(R.id.tv_qq).performClick();
        // The open id from the sign-in answer is checked with the backend. For this user the reply
        // leads to PhoneBindActivity, opened from the login screen.
        assertTrue(waitFor(() -> body("information/weixinapi/ifhasbindweixinopenid") != null));
        assertTrue(body("information/weixinapi/ifhasbindweixinopenid").contains("\"open_id\":\"qq-7788\""));
        PhoneBindActivity bind = opened(login, PhoneBindActivity.class);

        type(bind, R.id.et_phone, "13900000002");
        bind.findViewById(R.id.btn_resend).performClick();
        assertTrue(waitFor(() -> body("message/security/applyregist") != null));
        assertTrue(body("message/security/applyregist").contains("\"type\":6"));
        type(bind, R.id.et_vcode, "4455");
        bind.findViewById(R.id.btn_next).performClick();
        // no password yet on this phone: the screen asks for one
        assertTrue(waitFor(() -> bind.findViewById(R.id.et_pwd).isShown()));
        assertEquals("设置密码", ((android.widget.TextView) bind.findViewById(R.id.tv_title)).getText().toString());
        type(bind, R.id.et_pwd, "qqpw_12");
        // The same next button now submits the password that was just typed.
        bind.findViewById(R.id.btn_next).performClick();
        assertTrue(waitFor(bind::isFinishing));
        String bound = body("information/userinfo/submitbindinginfo");
        assertTrue(bound.contains("\"phone\":\"13900000002\""));
        assertTrue(bound.contains("\"open_id\":\"qq-7788\""));
        assertTrue(bound.contains("\"name\":\"小芳\""));
        assertTrue(bound.contains(HashUtils.md5("qqpw_12").toUpperCase()));

        // the system hands the bind screen's result back to the login screen
        Shadows.shadowOf(login).receiveResult(bind.getIntent(), Shadows.shadowOf(bind).getResultCode(),
                Shadows.shadowOf(bind).getResultIntent());
        // The login screen finishes only after the bind result arrives, and it keeps the backend's
        // token tok-qq in app-wide state.
        assertTrue(waitFor(login::isFinishing));
        assertEquals("tok-qq", OwnApplicationLike.getToken().access_token);
        opened(welcome, FrameActivity.class);
    }

    /**
     * Walks the recorded requests in order and overwrites on each match, so it returns the body of
     * the last request to the path, or null if there was none. For example, with two applyregist
     * requests it returns the second body.
     */
    private String body(String path) {
        String body = null;
        for (BackendServer.Received r : backend.received()) {
            if (r.path.equals(path)) body = r.body;
        }
        return body;
    }

    /**
     * Finds the progress fragment by the tag it is added under. The cast needs a FragmentActivity,
     * and any other screen throws ClassCastException.
     */
    private static Fragment loading(Activity screen) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("zhl.common.base.progressDialog");
    }

    /**
     * Goes launcher, guide, welcome, then the login button. The type check makes a test fail here
     * if another screen opens.
     */
    private static Activity loginScreen() {
        Activity welcome = enterFromGuide(launch());
        welcome.findViewById(R.id.btn_login).performClick();
        Activity login = next(welcome);
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    /**
     * Sets the text directly, which runs the field's text watchers but sends no key events.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Only the latest dialog is searched. A missing or hidden dialog gives null rather than an
     * exception.
     */
    private static android.view.View dialogButton(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : withText(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Reads the latest dialog without a null check, so call it only once a dialog is known to be
     * showing.
     */
    private static String dialogText(int id) {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
