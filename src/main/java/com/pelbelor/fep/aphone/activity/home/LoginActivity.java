/*
 * Signs a user in with a phone number and password, or through a QQ or WeChat account, and then
 * walks a fixed chain of requests before finishing. A password login gets an OAuth token on a
 * worker thread. A third-party login checks whether the openId is bound, and goes through
 * PhoneBindActivity if it is not, before saving a token. Both paths then request the type-4 ads,
 * verify the device, load the student info, then the member info, then the purviews. Each step is
 * issued from onSuccess when the previous one answers. The chain ends in onLoginSucceeded, which
 * registers the user and posts a LoginEvent. A failure at most steps shows a toast and stops.
 */
package com.pelbelor.fep.aphone.activity.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.dao.CourseAdDao;
import com.pelbelor.fep.aphone.entity.ThreeIsBindEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.UserMemberEntity;
import com.pelbelor.fep.aphone.entity.VerificationEntity;
import com.pelbelor.fep.aphone.entity.course.CourseAdEntity;
import com.pelbelor.fep.aphone.event.BooleanEvent;
import com.pelbelor.fep.aphone.event.LoginEvent;
import com.pelbelor.fep.aphone.service.ApkUpdateService;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.ServiceLauncher;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.oauth.OauthApplicationLike;
import zhl.common.oauth.TokenDao;
import zhl.common.oauth.TokenEntity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.share.ThirdPartyInfo;
import zhl.common.share.ThirdPartyLoginHelper;
import com.pelbelor.fep.aphone.config.AppConfig;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.PreferenceUtils;

public class LoginActivity extends ForegroundStatActivity implements RequestCallback, ThirdPartyLoginHelper.LoginListener {
    @ViewInject(R.id.tv_qq)
    TextView qqButton;
    @ViewInject(R.id.tv_wx)
    TextView wxButton;
    @ViewInject(R.id.tv_register)
    TextView registerButton;

    @ViewInject(R.id.tv_back)
    private TextView backButton;
    @ViewInject(R.id.et_phone)
    private EditText phoneInput;
    @ViewInject(R.id.et_pwd)
    private EditText pwdInput;
    @ViewInject(R.id.btn_login)
    private Button loginButton;
    @ViewInject(R.id.tv_forget_pwd)
    private TextView forgetPwdButton;

    private String password = ""; // 登录密码
    private String phoneNumber; // 手机号
    /**
     * Read from the launching intent. When true, onResume fills in the supplied user's credentials
     * and presses login itself.
     */
    private boolean autoLogin = false; // 是否自动登录

    /**
     * Built up across the request chain. The student info request sets it, the member info is
     * attached to it, and the purviews request reads its grade and volume.
     */
    private UserEntity loginUser;// 存储登录用户

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * Kept from the third-party callback so that an unbound account can be passed on to
     * PhoneBindActivity.
     */
    private ThirdPartyInfo shareUser; // 第三方登录的用户信息
    private ThirdPartyLoginHelper shareHelper;

    /**
     * Opens the login screen already filled with the given user's phone and password, and submits
     * the login automatically.
     */
    public static void startWithUser(Context context, UserEntity user) {
        Intent intent = new Intent();
        intent.putExtra("autoLogin", true);
        intent.putExtra("user", user);
        intent.setClass(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_login_activity);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        loginButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forgetPwdButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        wxButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        phoneInput.setText(OwnApplicationLike.getLoginAccount());
        autoLogin = getIntent().getBooleanExtra("autoLogin", false);
        ServiceLauncher.scheduleService(LoginActivity.this, ApkUpdateService.checkIntervalSeconds, ApkUpdateService.class);
        // The helper calls back into this activity's onSuccess, onError and onCancel through the
        // LoginListener interface.
        shareHelper = new ThirdPartyLoginHelper(this, this, "49", "48");
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume while the flag is set. The password is cleared before it is
        // appended so that only the intent's value remains.
        if (autoLogin) {
            UserEntity user = (UserEntity) getIntent().getSerializableExtra("user");
            phoneInput.setText(user.phone);
            pwdInput.setText("");
            pwdInput.append(user.password);
            loginButton.performClick();
        }

        // With a phone number already filled in, focus moves straight to the password field.
        if (!"".equals(phoneInput.getText().toString())) {
            phoneInput.clearFocus();
            pwdInput.requestFocus();
        }
    }


    private void login(){
        phoneNumber = phoneInput.getText().toString();
        password = pwdInput.getText().toString();
        // The checks run in order and only the first failing one shows a message: an empty phone,
        // then a malformed phone, then an empty password.
        if (phoneNumber.length() <= 0) {
            toast("请输入注册时填写的手机号码");
        }
        else if (!DisplayUtils.isValidPhone(phoneNumber)) {
            DisplayUtils.showToast(LoginActivity.this, R.string.phonenum_wrongful_toast);
        }
        // 密码判断
        else if (password.length() <= 0) {
            toast("请输入密码");
        } else {
            showLoadingDialog(getString(R.string.login_loading));
            // loginOauth blocks, so it runs off the UI thread. Its response data is read as a
            // Boolean that tells whether a token was obtained.
            new Thread() { // 在后台线程中获取登录授权
                @Override
                public void run() {
                    final Response response = OwnApplicationLike.loginOauth(LoginActivity.this, phoneNumber, password, new GenericRequest<>(), false);
                    if ((Boolean) response.getData()) {
                        // A successful token starts the chain with the ad request. Every later
                        // step continues from onSuccess.
                        execute(RequestFactory.create(ApiRegistry.COURSE_AD_REQUEST, 4), LoginActivity.this);
                    } else {
                        // Toasts and the dialog must be touched on the UI thread, so the failure
                        // message is posted back to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toast(response.getMessage());
                                hideLoadingDialog();
                            }
                        });
                    }
                }
            }.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_login:
                login();



                break;

            case R.id.tv_forget_pwd:
                ForgetPwdActivity.start(LoginActivity.this, phoneInput.getText().toString());
                break;
            case R.id.tv_register:
                // Passes the inherited context field, unlike the forgot-password case, which
                // passes this activity.
                RegistActivity.start(context);
                break;
            case R.id.tv_qq:
                // The dialog stays up until onSuccess, onError or onCancel from the login helper
                // hides it.
                showLoadingDialog();
                shareHelper.login(SHARE_MEDIA.QQ);
                break;
            case R.id.tv_wx:
                showLoadingDialog();
                shareHelper.login(SHARE_MEDIA.WEIXIN);
                break;
            default:
                break;
        }
    }


    /**
     * The user is stored in the application before the LoginEvent is posted, so subscribers that
     * react to the event can read it.
     */
    private void onLoginSucceeded() {
        OwnApplicationLike.loginUser(loginUser);
        ScoreUtil.requestScoreRatios();
        finish();
        EventBus.getDefault().post(new LoginEvent(LoginEvent.LoginEventType.LOGIN_SUCC, "user"));
    }


    @Override
    public void onSuccess(Request request, Response response) {
        // A response that is not successful, at any step of the chain, ends the login with a
        // toast.
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.STUDENT_INFO_REQUEST:
                    loginUser = (UserEntity) response.getData();
                    execute(RequestFactory.create(ApiRegistry.USER_MEMBER_INFO_REQUEST, 1), this);
                    break;

                case ApiRegistry.LOGIN_VERIFY_REQUEST:
                    VerificationEntity verificationEntity = (VerificationEntity) response.getData();
                    // When all three conditions on this line hold, the login stops with a
                    // device-limit toast. Otherwise the chain moves on to the student info
                    // request.
                    if (!phoneInput.getText().toString().contains("0586") && AppConfig.deviceLimitMode == 1 && verificationEntity.result == 0) {
                        hideLoadingDialog();
                        toast("登录设备超过上限！");
                    } else {
                        execute(RequestFactory.create(ApiRegistry.STUDENT_INFO_REQUEST), this);
                    }
                    break;

                // The purviews request is the last step of the chain, issued with the user's
                // grade_id and volume. Its list is saved before the login completes.
                case 61:
                    hideLoadingDialog();
                    CoursePurview.savePurviews((List) response.getData());
                    onLoginSucceeded();
                    break;
                case ApiRegistry.USER_MEMBER_INFO_REQUEST:
                    UserMemberEntity entity = (UserMemberEntity) response.getData();
                    loginUser.memberInfo = entity;
                    execute(RequestFactory.create(61, loginUser.grade_id, loginUser.volume), this);
                    break;
                case ApiRegistry.COURSE_AD_REQUEST:
                    List<CourseAdEntity> adList = (List<CourseAdEntity>) response.getData();
                    if (adList != null && !adList.isEmpty()) {
                        CourseAdEntity adEntity = adList.get(0);
                        // This fixed last_show_time is stored on the first ad before the list is
                        // saved through the dao that GuideActivity's ad check reads.
                        adEntity.last_show_time = -100123;
                        CourseAdDao.getInstance().saveAds(adList);
                    }
                    // Device verification follows the ad step whether or not any ads came back.
                    execute(RequestFactory.create(ApiRegistry.LOGIN_VERIFY_REQUEST), this);
                    break;
                case ApiRegistry.WEIXIN_BIND_CHECK_REQUEST:
                    hideLoadingDialog();
                    ThreeIsBindEntity entity1 = (ThreeIsBindEntity) response.getData();
                    // A null result or a user_id of 0 means the openId has no linked account. The
                    // user is then sent to PhoneBindActivity, whose result comes back through
                    // onActivityResult.
                    if (entity1 == null || entity1.user_id == 0) {
                        PhoneBindActivity.start(this, shareUser);
                    } else {
                        loginWithThirdParty(entity1);
                    }
                    break;
                default:
                    break;
            }
        } else {
            toast("登录失败请重试");
            hideLoadingDialog();
        }
    }


    /**
     * Builds a token from the bind result and stamps it with the current time in seconds. It saves
     * the token and logs in through the OAuth manager, then joins the same ad and verification
     * chain as the password login. A database error is only printed, and the loading dialog stays
     * visible.
     */
    private void loginWithThirdParty(ThreeIsBindEntity entity) {
        try {
            showLoadingDialog(getString(R.string.login_loading));
            TokenEntity tokenEntity = new TokenEntity();
            tokenEntity.access_token = entity.token;
            tokenEntity.user_id = entity.user_id;
            tokenEntity.expires_in = entity.expires_in;
            tokenEntity.refresh_token = entity.refresh_token;
            tokenEntity.token_type = entity.token_type;
            tokenEntity.accessLogin = 1;
            tokenEntity.currentTimestamp = System.currentTimeMillis() / 1000;
            TokenDao.getInstance(context).save(tokenEntity);
            OauthApplicationLike.LoginManager.login(getApplicationContext(), true, tokenEntity);
            execute(RequestFactory.create(ApiRegistry.COURSE_AD_REQUEST, 4), this);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onFailure(Request request, String msg) {
        // A failed ad request does not stop the login. It skips straight to device verification,
        // while any other failure ends the login.
        if (request.getType() == ApiRegistry.COURSE_AD_REQUEST) {
            execute(RequestFactory.create(ApiRegistry.LOGIN_VERIFY_REQUEST), this);
        } else {
            hideLoadingDialog();
            toast("登录失败请重试");
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if(shareHelper != null)shareHelper.release();
    }

    /**
     * A true event closes the login screen. A false one is ignored.
     */
    public void onEventMainThread(BooleanEvent event) {
        if (event.value) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PhoneBindActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            showLoadingDialog();
            ThreeIsBindEntity entity = (ThreeIsBindEntity) data.getSerializableExtra("key_three_entity");
            if (entity != null) loginWithThirdParty(entity);
        } else {
            // Results other than a successful phone binding are handed to the share SDK, which
            // needs them to complete its QQ or WeChat authorization.
            UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSuccess(SHARE_MEDIA media, ThirdPartyInfo info) {
        // An openId is required for the bind check. The unionId is sent along as it is.
        if (TextUtils.isEmpty(info.openId)) {
            toast("缺少openId");
        } else {
            phoneInput.setText("");
            // The phone field and the stored login name are cleared, so that a third-party sign-in
            // does not leave a phone account prefilled for later.
            PreferenceUtils.put(context, "KEY_COMMON_LOGINNAME", "");
            shareUser = info;
            showLoadingDialog();
            execute(RequestFactory.create(ApiRegistry.WEIXIN_BIND_CHECK_REQUEST, info.openId, info.unionId), this);
        }
    }

    @Override
    public void onError() {
        hideLoadingDialog();
        toast("登录请求错误");
    }

    @Override
    public void onCancel() {
        hideLoadingDialog();
        toast("登录取消");
    }
}
