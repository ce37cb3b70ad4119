/*
 * Shows one student's profile page for the uid passed in the launch intent. onCreate injects the
 * views, wires click listeners, reads the extras and sends USER_LEARN_INFO_REQUEST. When the
 * request succeeds, onSuccess stores the StudentInfoEntity, builds three pager tabs and fills in
 * the header fields. When the uid is the logged-in user's, onResume also refreshes name, school,
 * gold and avatar from the current user info. Tapping the praise count toggles it locally, posts a
 * TimeEvent and sends USER_PRAISE_REQUEST. EventBus registration in onCreate is paired with
 * unregistration in onDestroy, and a logout event closes the page.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.me.MeUserInfoActivity;
import com.pelbelor.fep.aphone.adapter.BookPagerAdapter;
import com.pelbelor.fep.aphone.event.LoginEvent;
import com.pelbelor.fep.aphone.event.TimeEvent;
import com.pelbelor.fep.aphone.entity.mclass.StudentInfoEntity;
import com.pelbelor.fep.aphone.fragment.me.GiftFragment;
import com.pelbelor.fep.aphone.fragment.me.StudentPkRecordFragment;
import com.pelbelor.fep.aphone.fragment.me.UserDubListFragment;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.base.BaseFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

/**
 * 学生空间页
 */
public class StudentInfoFragmentActivity extends BaseActivity implements RequestCallback {
    /**
     * Intent extra keys, shared by start() and initComponentValue() so the writer and reader
     * agree.
     */
    private static final String UID_KEY = "uid";
    private static final String ENCRYPT_KEY = "NEED_ENCRYPT";
    @ViewInject(R.id.ib_back)
    TextView backButton;
    @ViewInject(R.id.tv_title)
    TextView titleText;

    @ViewInject(R.id.tv_tip)
    TextView tipText;
    @ViewInject(R.id.tv_retry)
    TextView retryText;
    @ViewInject(R.id.ll_empty)
    LinearLayout emptyLayout;

    @ViewInject(R.id.sdv_request_loading)
    SimpleDraweeView loadingImage;
    @ViewInject(R.id.tv_loading)
    TextView loadingText;
    @ViewInject(R.id.ll_loading)
    LinearLayout loadingLayout;
    @ViewInject(R.id.rl_loading)
    RequestLoadingView loadingView;
    @ViewInject(R.id.tabLayout)
    TabLayout tabLayout;
    @ViewInject(R.id.viewPager)
    ViewPager viewPager;
    @ViewInject(R.id.tv_user_prise)
    TextView praiseText;
    @ViewInject(R.id.iv_head)
    SimpleDraweeView headImage;
    @ViewInject(R.id.tv_name)
    TextView nameText;
    @ViewInject(R.id.tv_gold)
    TextView goldText;
    @ViewInject(R.id.tv_school)
    TextView schoolText;
    @ViewInject(R.id.ib_edit)
    ImageButton editButton;

    /*'我'标签操作显示*/
    private String selfLabel = "我";
    private long userId;
    private boolean resumeFlag;
    /*是否隐藏部分姓名*/
    private boolean encryptFlag;
    private StudentInfoEntity studentInfo;

    /**
     * When the caller is not a BaseActivity, the intent gets FLAG_ACTIVITY_NEW_TASK, which Android
     * requires when starting an activity from a context outside an activity task.
     */
    public static void start(Context c, long uid, boolean encrypt) {
        Intent i = new Intent(c, StudentInfoFragmentActivity.class);
        i.putExtra(UID_KEY, uid);
        i.putExtra(ENCRYPT_KEY, encrypt);
        if (!(c instanceof BaseActivity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        c.startActivity(i);
    }

    public static void start(Context c, long uid) {
        // The short form never masks the name.
        start(c, uid, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_info_fragment);
        // Injection must come before initComponentEvent, because the listeners are attached to the
        // injected view fields.
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        initComponentEvent();
        // Reads the extras and starts the first load, so userId is set before the first onResume
        // compares it.
        initComponentValue();
    }

    @Override
    protected void onResume() {
        resumeFlag = false;
        // 查看自己的空间时，用当前登录用户的信息刷新
        if (userId == OwnApplicationLike.getUserId()) {
            nameText.setText(CommonUtils.getDisplayName(OwnApplicationLike.getUserInfo()));
            // School and class are joined by a space, and the class part is dropped when it is
            // empty.
            schoolText.setText(OwnApplicationLike.getUserInfo().school_name + (TextUtils.isEmpty(OwnApplicationLike.getUserInfo().class_name) ? "" : " " + OwnApplicationLike.getUserInfo().class_name));
            goldText.setText(String.valueOf(OwnApplicationLike.getUserInfo().memberInfo.gold / 100));

            if (!TextUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url)) {
                headImage.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
            } else {
                headImage.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
            }
        }
        super.onResume();
    }

    @Override
    public void initComponentEvent() {
        editButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        praiseText.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // A missing uid reads as 0, and in that case no request is sent at all.
        userId = getIntent().getLongExtra(UID_KEY, 0);
        encryptFlag = getIntent().getBooleanExtra(ENCRYPT_KEY, false);
        if (userId != OwnApplicationLike.getUserId()) {
            editButton.setVisibility(View.GONE);
            // This label is read later by setupTabs, so tab titles say "TA" instead of "我" for
            // other users.
            selfLabel = "TA";
            titleText.setText("TA的空间");
        }
        if (userId != 0) {
            loadingView.setBackgroundColor(getResources().getColor(R.color.white_xx));
            // Retry sends the same request again, and the result goes back through
            // onSuccess/onFailure.
            loadingView.init(new RequestLoadingView.OnRetryListener() {
                @Override
                public void onRetry() {
                    loadingView.showLoading("正在加载学生信息，请稍候...");
                    execute(RequestFactory.create(ApiRegistry.USER_LEARN_INFO_REQUEST, userId), StudentInfoFragmentActivity.this);
                }
            });

            loadingView.showLoading("正在加载学生信息，请稍候...");

            execute(RequestFactory.create(ApiRegistry.USER_LEARN_INFO_REQUEST, userId), StudentInfoFragmentActivity.this);
        }
    }

    /**
     * Titles and fragments are matched by position in the adapter. The third fragment receives
     * studentInfo, so this may only run once data has loaded.
     */
    private void setupTabs() {
        List<String> titles = new ArrayList<>();
        titles.add(selfLabel + "的礼物");
        titles.add("听听" + selfLabel + "美妙的配音");
        titles.add("闯关和PK");
        List<BaseFragment> fragments = new ArrayList<>();
        fragments.add(GiftFragment.newInstance(userId));
        fragments.add(UserDubListFragment.newInstance(userId));
        fragments.add(StudentPkRecordFragment.newInstance(userId, studentInfo));
        BookPagerAdapter pagerAdapter = new BookPagerAdapter(getSupportFragmentManager(), titles, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // With a limit of 2, all three pages stay alive while any one of them is shown.
        viewPager.setOffscreenPageLimit(2);
    }

    private void loadContent() {
        // Guards against a successful response that carries no data.
        if (studentInfo == null) {
            return;
        }
        setupTabs();
        bindProfile();
    }

    private void bindProfile() {
        // The name is masked only when masking was requested, the logged-in user has no
        // teacher_name, and the real name has at least two characters. The second character is
        // replaced, so "Anna" becomes "A*na".
        if (encryptFlag && TextUtils.isEmpty(OwnApplicationLike.getUserInfo().teacher_name)
                && !TextUtils.isEmpty(studentInfo.real_name) && studentInfo.real_name.length() > 1) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(studentInfo.real_name);
            stringBuffer.replace(1, 2, "*");
            nameText.setText(stringBuffer.toString());
        } else {
            if (userId == OwnApplicationLike.getUserId()) {
                nameText.setText(CommonUtils.getDisplayName(OwnApplicationLike.getUserInfo()));
            } else {
                nameText.setText(studentInfo.real_name);
            }
        }
        schoolText.setText(studentInfo.school_name + (TextUtils.isEmpty(studentInfo.class_name) ? "" : " " + studentInfo.class_name));
        // The raw gold value is shown divided by 100.
        goldText.setText(String.valueOf(studentInfo.gold / 100));
        // Counts below 10000 are shown as-is. Larger counts are divided by 1000 and shown with two
        // decimals, so 15000 becomes "15.00K".
        if (studentInfo.praise_count < 10000) {
            praiseText.setText(String.valueOf(studentInfo.praise_count));
        } else {
            praiseText.setText(String.format("%.2f", studentInfo.praise_count * 1.0f / 1000) + "K");
        }
        // The selected state marks whether the viewer has already praised.
        praiseText.setSelected(studentInfo.if_has_praise == 1);

        if (TextUtils.isEmpty(studentInfo.avatar_url)) {
            headImage.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
        } else {
            headImage.setImageURI(ImageLoader.toUri(studentInfo.avatar_url));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.ib_edit:
                // The edit button is hidden for other users, and this check guards the action as
                // well.
                if (userId == OwnApplicationLike.getUserId()) {
                    MeUserInfoActivity.start(this);
                }
                break;
            case R.id.tv_user_prise:
                // Taps before the profile has loaded are ignored.
                if (studentInfo == null) {
                    break;
                }
                // The count and flag are changed locally before the server answers. The view's
                // selected state then drives both the event and the request below.
                if (studentInfo.if_has_praise == 0) {
                    studentInfo.if_has_praise = 1;
                    v.setSelected(true);
                    studentInfo.praise_count++;
                } else {
                    studentInfo.if_has_praise = 0;
                    studentInfo.praise_count--;
                    v.setSelected(false);
                }

                // Uses the same formatting thresholds as bindProfile.
                if (studentInfo.praise_count < 10000) {
                    praiseText.setText(String.valueOf(studentInfo.praise_count));
                } else {
                    praiseText.setText(String.format("%.2f", studentInfo.praise_count * 1.0f / 1000) + "K");
                }

                // Other subscribers receive the uid and the new praised state.
                EventBus.getDefault().post(new TimeEvent(userId, v.isSelected()));

                // The second argument is 1 for praising and 2 for taking the praise back.
                execute(RequestFactory.create(ApiRegistry.USER_PRAISE_REQUEST, userId, v.isSelected() ? 1 : 2, 2, 0), this);
                break;
        }
    }

    public void onEventMainThread(LoginEvent event) {
        switch (event.type) {
            case LOGIN_OUT:// 登出时，关闭个人中心
                finish();
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // Only the learn-info response is acted on. Praise responses fall through without effect.
        switch (request.getType()) {
            case ApiRegistry.USER_LEARN_INFO_REQUEST:
                if (!response.isSuccess()) {
                    loadingView.showRequestFailed();
                    break;
                }
                // The result is stored first because loadContent returns early when studentInfo is
                // null.
                studentInfo = (StudentInfoEntity) response.getData();
                loadContent();
                loadingView.hideAll();
                break;

        }
    }

    @Override
    public void onFailure(Request request, String error) {
        // Any failed request, including a praise request, switches the page to the failed view
        // with its retry option.
        loadingView.showRequestFailed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the EventBus registration made in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
