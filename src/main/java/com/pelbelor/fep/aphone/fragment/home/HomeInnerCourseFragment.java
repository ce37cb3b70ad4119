/*
 * Builds the course home page. Six pie-slice buttons and a row of image and text buttons open
 * study screens, several of them only after a CoursePurview check, and a robot image plays its
 * frame animation for 2400 ms before resetting. Two requests fill in the rest: COURSE_AD_REQUEST
 * supplies the notices shown in a scrolling marquee, and HOME_PAGE_BUTTON_CONFIG_REQUEST decides
 * whether a draggable button configured by the server appears. messageHandler serves both the
 * robot reset and the notice rotation, so restartRobotAnimation, refreshNotice and onDestroy all
 * act on one message queue.
 */
package com.pelbelor.fep.aphone.fragment.home;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.Space;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.course.PracticeListActivity;
import com.pelbelor.fep.aphone.activity.course.UnitPartListActivity;
import com.pelbelor.fep.aphone.activity.feedback.CollectionWrongQuestionActivity;
import com.pelbelor.fep.aphone.activity.study.DictionaryActivity;
import com.pelbelor.fep.aphone.activity.study.PaperTestActicity;
import com.pelbelor.fep.aphone.activity.study.ReadBookActivity;
import com.pelbelor.fep.aphone.activity.study.ReadBookCampaignActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenMainActivity;
import com.pelbelor.fep.aphone.activity.study.StudyToolsActivity;
import com.pelbelor.fep.aphone.activity.study.WordPreviewActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.entity.HomePageButtonConfigEntity;
import com.pelbelor.fep.aphone.entity.JumpOpEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.course.CourseAdEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.ui.sectorbutton.PieButton;
import com.pelbelor.fep.aphone.ui.sectorbutton.PieLayout;
import com.pelbelor.fep.aphone.util.RJReaderHelper;
import com.pelbelor.fep.aphone.util.JumpOpHandler;
import com.pelbelor.fep.aphone.util.DragTouchHelper;
import com.pelbelor.gjyy.aphone.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.base.BaseFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

public class HomeInnerCourseFragment extends BaseFragment implements View.OnClickListener, RequestCallback {
    @ViewInject(R.id.pie_button_view)
    PieLayout pieLayout; //绑定PieLayout
    /**
     * Frame animation taken from robotBagView's drawable in initComponentEvent; the cast requires
     * the layout to give that image an AnimationDrawable.
     */
    AnimationDrawable robotAnimation;
    @ViewInject(R.id.tv_recite_words)
    private TextView reciteWordsView;
    @ViewInject(R.id.tv_course_exam)
    private TextView courseExamView;
    @ViewInject(R.id.tv_course_wrong)
    private TextView courseWrongView;
    @ViewInject(R.id.tv_dictionary)
    private TextView dictionaryView;
    @ViewInject(R.id.tv_study_tool)
    private TextView studyToolView;
    @ViewInject(R.id.tv_notice)
    private TextView noticeView;
    @ViewInject(R.id.ll_notice)
    private LinearLayout noticeLayout;
    @ViewInject(R.id.iv_read_book)
    private ImageView readBookView;
    @ViewInject(R.id.iv_word_dictate)
    private ImageView wordDictateView;
    @ViewInject(R.id.iv_lesson)
    private ImageView lessonView;
    @ViewInject(R.id.iv_robot_bag)
    private ImageView robotBagView;
    @ViewInject(R.id.iv_speaking)
    private ImageView speakingView;
    @ViewInject(R.id.Iv_home_page_button)
    private SimpleDraweeView homePageButtonView;
    @ViewInject(R.id.sp_placeholder)
    private Space placeholderSpace;
    /**
     * Copy of the user's exercise_type, refreshed by restartRobotAnimation and read by
     * updateBackground.
     */
    private int exerciseType;
    private RJReaderHelper readerHelper;
    /**
     * Index of the notice on screen. It only grows and is always used modulo adList.size(), so it
     * wraps around the list.
     */
    private int adIndex;
    private JumpOpEntity jumpEntity;
    /**
     * Colour resources for the six pie buttons, taken in order by initPieButtons.
     */
    private int[] pieColors = new int[]{
            R.color.pie_button_programe_practice,
            R.color.pie_button_read_practice,
            R.color.pie_button_read,
            R.color.pie_button_pre,
            R.color.pie_button_reFund,
            R.color.pie_button_listen
    };

    /**
     * Starts empty, so refreshNotice hides the notice bar until the ad request returns a list.
     */
    private List<CourseAdEntity> adList = new ArrayList<>();

    public HomeInnerCourseFragment() {
        super();
    }

    public static HomeInnerCourseFragment newInstance() {
        Bundle args = new Bundle();

        HomeInnerCourseFragment fragment = new HomeInnerCourseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.home_inner_course_ft, container, false);
        ViewUtils.inject(this, rootView);
        initComponentEvent();
        initComponentValue();
        return rootView;
    }

    @Override
    public void onResume() {
        //onResume用于更新练习类型背景、角色动画和公告
        restartRobotAnimation();
        // Runs after restartRobotAnimation so that it uses the exerciseType that call has just
        // read.
        updateBackground();
        // For two or more notices this sends message 1 and restarts the rotation from the first
        // notice. restartRobotAnimation has already cleared the handler, so repeated resumes do
        // not stack a second polling chain.
        refreshNotice();
        super.onResume();
    }

    /**
     * Maps exerciseType to the lesson button's background selector. Types that share a case share
     * a selector, so 9 uses the same one as 2, and any type without a case, such as 1 or 14, keeps
     * the default.
     */
    public void updateBackground() {
        int resId = R.drawable.main_frame_listen_default_bg_selector;
        switch (exerciseType) {
            case 2:
            case 9:
                resId = (R.drawable.main_frame_listen_hdsc_bg_selector);
                break;
            case 3:
                resId = (R.drawable.main_frame_listen_lxc_bg_selector);
                break;
            case 4:
            case 5:
                resId = (R.drawable.main_frame_listen_bncz_bg_selector);
                break;
            case 6:
                resId = (R.drawable.main_frame_listen_ktjl_bg_selector);
                break;
            case 7:
                resId = (R.drawable.main_frame_listen_jbgxl_bg_selector);
                break;
            case 8:
            case 10:
                resId = (R.drawable.main_frame_listen_tblx_bg_selector);
                break;
            case 11:
            case 12:
            case 13:
                resId = (R.drawable.main_frame_listen_jcxl_bg_selector);
                break;
            case 16:
                resId = (R.drawable.main_frame_listen_zybtl_bg_selector);
                break;
        }
        lessonView.setBackgroundResource(resId);
    }

    private void initPieButtons() {
        pieLayout.addButton(pieLayout.createButton(R.drawable.frame_progame_practice, pieColors[0]));
        pieLayout.addButton(pieLayout.createButton(R.drawable.frame_read_practice, pieColors[1]));
        pieLayout.addButton(pieLayout.createButton(R.drawable.frame_pre, pieColors[2]));
        pieLayout.addButton(pieLayout.createButton(R.drawable.frame_moring_read, pieColors[3]));
        pieLayout.addButton(pieLayout.createButton(R.drawable.frame_refund, pieColors[4]));
        pieLayout.addButton(pieLayout.createButton(R.drawable.frame_listen_practice, pieColors[5]));
        // Dispatches on the button's index; cases 0 to 5 appear in the same order the buttons are
        // added above, and each opens a unit list or a practice list with a fixed number.
        pieLayout.setOnItemClickListener(new PieLayout.OnItemClickListener() {
            @Override
            public void onItemClick(final PieButton pieButton) {
                switch (pieButton.getIndex()) {
                    case 0:
                        UnitPartListActivity.start(getContext(), 5);
                        break;
                    case 1:
                        PracticeListActivity.startForType(getContext(), 4);
                        break;
                    case 2:
                        UnitPartListActivity.start(getContext(), 2);
                        break;
                    case 3:
                        UnitPartListActivity.start(getContext(), 1);
                        break;
                    case 4:
                        UnitPartListActivity.start(getContext(), 3);
                        break;
                    case 5:
                        PracticeListActivity.startForType(getContext(), 6);
                        break;
                }
            }
        });
    }

    @Override
    public void initComponentEvent() {
        readBookView.setOnClickListener(this);
        speakingView.setOnClickListener(this);
        wordDictateView.setOnClickListener(this);
        lessonView.setOnClickListener(this);

        robotAnimation = (AnimationDrawable) robotBagView.getDrawable();
        // Plays the robot animation once as the view is built; onResume plays it again.
        restartRobotAnimation();
        robotBagView.setOnClickListener(this);

        reciteWordsView.setOnClickListener(this);
        courseExamView.setOnClickListener(this);
        courseWrongView.setOnClickListener(this);
        dictionaryView.setOnClickListener(this);
        studyToolView.setOnClickListener(this);
        noticeLayout.setOnClickListener(this);
        // The home-page button config is requested once per view creation, not on resume.
        requestHomePageButton();
    }

    /**
     * Sends the current user's book_type, class_id, grade_id and exercise_type with the config
     * request; the reply is handled in onSuccess.
     */
    private void requestHomePageButton() {
        UserEntity userEntity = OwnApplicationLike.getUserInfo();
        execute(RequestFactory.create(ApiRegistry.HOME_PAGE_BUTTON_CONFIG_REQUEST, userEntity.book_type, userEntity.class_id,
                userEntity.grade_id, userEntity.exercise_type), this);
    }

    /**
     * Stops and restarts the robot animation, then posts a task to run after 2400 ms that stops it
     * if it is still running and selects frame 0, leaving the robot on its first frame.
     */
    private void restartRobotAnimation() {
        exerciseType = OwnApplicationLike.getUserInfo().exercise_type;

        robotAnimation.stop();

        // Clears every pending callback and message on the shared handler. That drops an earlier
        // reset task, but it also drops any pending notice-rotation message; onResume calls
        // refreshNotice afterwards to start the rotation again.
        messageHandler.removeCallbacksAndMessages(null);
        robotAnimation.start();
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (robotAnimation.isRunning()) {
                    robotAnimation.stop();
                }
                robotAnimation.selectDrawable(0);
            }
        }, 2400);
    }

    @Override
    public void initComponentValue() {
        // Creates the pie buttons and the reader helper that onDestroy releases, gives the notice
        // text focus, which a TextView marquee needs before it scrolls, and requests the notices,
        // which refreshNotice shows when they arrive.
        initPieButtons();
        readerHelper = new RJReaderHelper((BaseActivity) getActivity());
        noticeView.requestFocus();
        execute(RequestFactory.create(ApiRegistry.COURSE_AD_REQUEST, 13), this);
    }

    private void refreshNotice() {
        // With no notices, the bar is hidden and the placeholder space takes its place.
        if (adList.size() == 0) {
            noticeLayout.setVisibility(View.GONE);
            placeholderSpace.setVisibility(View.VISIBLE);
        } else {
            noticeLayout.setVisibility(View.VISIBLE);
            placeholderSpace.setVisibility(View.GONE);
            // A single notice scrolls forever (repeat limit -1) with no rotation. Two or more
            // start at index 0 and send message 1 to begin polling the marquee state.
            if (adList.size() == 1) {
                adIndex = 0;
                noticeView.setText(adList.get(adIndex).content);
                noticeView.setMarqueeRepeatLimit(-1);
            } else {
                adIndex = 0;
                noticeView.setText(adList.get(adIndex).content);
                messageHandler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_notice://跳转
                // The bar is visible only when adList is non-empty, so the modulo picks the notice
                // currently shown; its jump_op string is parsed from JSON into a JumpOpEntity and
                // passed to JumpOpHandler.
                String opStr = adList.get(adIndex % adList.size()).jump_op;
                JumpOpEntity op = JsonHp.getGson().fromJson(opStr, JumpOpEntity.class);
                JumpOpHandler.jump(getContext(), op, false);
                break;
            case R.id.iv_read_book://读课本
                // Does nothing until readerHelper reports that it is ready. Once it is ready, a
                // missing ZHL_DIANDU_BOOK purview shows the member-required dialog instead of
                // opening the reader.
                if (readerHelper.isReady()) {
                    if (CoursePurview.hasPurview("ZHL_DIANDU_BOOK")) {
                        ReadBookActivity.launch(getContext());
                    } else {
                        AppDialogs.showMemberRequiredDialog(getContext(), false, "ZHL_DIANDU_BOOK");
                    }
                }
                break;
            case R.id.iv_speaking://口语考试
                boolean hasPermission = CoursePurview.hasPurview("ZHL_ORALTEST");
                if (hasPermission) {
                    SpokenMainActivity.start(getContext());
                } else {
                    AppDialogs.showMemberRequiredDialog(getContext(), false, null);
                }
                break;
            case R.id.iv_lesson:
                boolean hasQuestionPermission = CoursePurview.hasPurview("ZHL_DIANDU_EXERCISE");
                if (hasQuestionPermission) {
                    ReadBookCampaignActivity.launch(getContext());
                } else {
                    AppDialogs.showMemberRequiredDialog(getContext(), false, "ZHL_DIANDU_BOOK");
                }
                break;
            case R.id.iv_word_dictate://单词听写
                WordPreviewActivity.launch((BaseActivity) getActivity());
                break;
            case R.id.iv_robot_bag://小机器人
                restartRobotAnimation();
                break;
            case R.id.tv_recite_words://记忆单词
                UnitPartListActivity.start(getContext(), 10);
                break;
            case R.id.tv_course_exam:
                boolean hasExamPermission = CoursePurview.hasPurview("ZHL_EXAMINATION");
                if (hasExamPermission) {
                    PaperTestActicity.start(getContext());
                } else {
                    AppDialogs.showMemberRequiredDialog(getContext(), false, null);
                }
                break;
            case R.id.tv_course_wrong:
                CollectionWrongQuestionActivity.start(getContext());
                break;
            case R.id.tv_dictionary:
                DictionaryActivity.start((BaseActivity) getActivity());
                break;
            case R.id.tv_study_tool:
                StudyToolsActivity.start(getContext());
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the reader helper created in initComponentValue and drops all pending handler
        // work, so no reset or notice message runs after the fragment is destroyed.
        readerHelper.release();
        messageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Message 2 advances to the next notice and polls immediately;
     * message 1 polls the marquee and then schedules itself or message 2.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Example with three notices: adIndex 2 becomes 3, and 3 % 3 = 0 shows the first
                // notice again.
                case 2:
                    adIndex++;
                    noticeView.setText(adList.get(adIndex % adList.size()).content);
                    this.sendEmptyMessage(1);
                    break;
                case 1:
                    try {
                        //Android Marquee没有滚动结束的回调，使用反射获取Marquee的状态值，
                        //状态为0(已停止)时切换到下一条公告，其他状态稍后再检测
                        Field f = noticeView.getClass().getSuperclass().getDeclaredField("mMarquee");
                        f.setAccessible(true);
                        Object marquee = f.get(noticeView);
                        // No marquee object exists yet for the current text, so after 5000 ms
                        // message 2 moves on to the next notice.
                        if (marquee == null) {
                            this.sendEmptyMessageDelayed(2, 5000);
                            break;
                        }
                        Field statusField = marquee.getClass().getDeclaredField("mStatus");
                        statusField.setAccessible(true);
                        // The status field is read as a boxed Byte; if either field is missing or
                        // has another type, the exception is caught below.
                        byte statusValue = (Byte) statusField.get(marquee);
                        if (statusValue != 0) {//仍在滚动,延迟1000ms重复检测状态
                            this.sendEmptyMessageDelayed(1, 1000);
                        } else {
                            adIndex++;
                            noticeView.setText(adList.get(adIndex % adList.size()).content);
                            this.sendEmptyMessageDelayed(1, 5000);
                        }
                    } catch (Exception e) {
                        // A reflection failure ends the rotation, because this path schedules no
                        // further message.
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    public void onSuccess(Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.COURSE_AD_REQUEST:
                    List<CourseAdEntity> resultList = (List<CourseAdEntity>) response.getData();
                    if (resultList != null) {
                        // A reply replaces adList and redraws the notice bar; a null reply keeps
                        // the previous list.
                        adList = resultList;
                        refreshNotice();
                    }
                    break;
                case ApiRegistry.HOME_PAGE_BUTTON_CONFIG_REQUEST:
                    final HomePageButtonConfigEntity configEntity = (HomePageButtonConfigEntity) response.getData();
                    // The button is shown only for a config with a non-empty icon_url and is
                    // hidden otherwise.
                    if (configEntity != null && !TextUtils.isEmpty(configEntity.icon_url)) {
                        homePageButtonView.setVisibility(View.VISIBLE);
                        homePageButtonView.setImageURI(ImageLoader.toUri(configEntity.icon_url));
                        homePageButtonView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        // A new DragTouchHelper receives the click listener. A tap with an empty
                        // jump_op does nothing; otherwise the JSON is parsed into a JumpOpEntity
                        // and followed.
                        DragTouchHelper dragHelper = new DragTouchHelper(homePageButtonView);
                        dragHelper.setDragEnabled(true);
                        dragHelper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!TextUtils.isEmpty(configEntity.jump_op)) {
                                    JumpOpEntity jumpEntity = JsonHp.getGson().fromJson(configEntity.jump_op, JumpOpEntity.class);
                                    JumpOpHandler.jump(getActivity(), jumpEntity, false);
                                }
                            }
                        });
                    } else {
                        homePageButtonView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Failures of either request are ignored, so the notices and the home-page button keep
     * whatever state they already have.
     */
    @Override
    public void onFailure(Request request, String error) {
    }

}
