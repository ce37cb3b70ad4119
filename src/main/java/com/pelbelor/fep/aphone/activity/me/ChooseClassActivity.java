/*
 * Runs the student's class-membership screen. It reads the logged-in user's class_id and
 * message_id to pick one of four panels: no class, class list, pending application, or current
 * class. From these panels the student can search for a class, apply to one, join one, or cancel a
 * pending application. Requests go out through executeLoadingCanStop or execute with this activity
 * as callback, and onSuccess dispatches on request type, often chaining a follow-up such as join
 * or apply, then a student-info refresh, then a redraw. Region and school picks pass through
 * SelectManager listeners and build up in pendingUserEntity. EventBus events arriving in the
 * onEventMainThread overloads start searches, applications, joins and the saved-school step.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.GradeLevel;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.dialog.ChooseClassConfirmDialog;
import com.pelbelor.fep.aphone.dialog.ChooseGradeDialog;
import com.pelbelor.fep.aphone.dialog.EnterInfoDialog;
import com.pelbelor.fep.aphone.dialog.SucceedJoinClassDialog;
import com.pelbelor.fep.aphone.event.ArgsEvent;
import com.pelbelor.fep.aphone.event.BackEvent;
import com.pelbelor.fep.aphone.event.UserInfoEvent;
import com.pelbelor.fep.aphone.entity.ClassInfoEntity;
import com.pelbelor.fep.aphone.entity.DistanceEntity;
import com.pelbelor.fep.aphone.entity.SchoolInfoEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.normal.MyScrollListView;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.select.SelectConfig;
import com.pelbelor.fep.aphone.util.select.SelectEntity;
import com.pelbelor.fep.aphone.util.select.SelectListener;
import com.pelbelor.fep.aphone.util.select.SelectManager;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.base.BaseActivity;
import zhl.common.share.ShareHelper;
import zhl.common.share.SocializeShareEntity;

/**
 * 选择班级Activity
 */
public class ChooseClassActivity extends ForegroundStatActivity implements RequestCallback {
    /** 注册后 */
    public static final String EXTRA_AFTER_REGISTERED = "isAfterRegistered";
    /** 分隔SharePreference中保存的学校id与学校名称 */
    private static final String SPLIT_SEPARATOR = "_012345SplitStr012345_";
    /** title bar back */
    @ViewInject(R.id.tv_back)
    private TextView backText;

    /** title bar title */
    @ViewInject(R.id.tv_title)
    private TextView titleText;

    /** 暂无班级/我的班级 */
    @ViewInject(R.id.ll_one_step)
    private View oneStepLayout;

    /** 暂无班级 */
    @ViewInject(R.id.ll_no_class)
    private LinearLayout noClassLayout;

    /** 加入班级 */
    @ViewInject(R.id.btn_join_class)
    private Button joinClassButton;

    /** 精确搜索班级 */
    @ViewInject(R.id.btn_exact_search)
    private Button exactSearchButton;

    /** 班级列表展示 */
    @ViewInject(R.id.ll_two_step)
    private View twoStepLayout;

    /** 更换学校 */
    @ViewInject(R.id.btn_change_school)
    private Button changeSchoolButton;

    /** 学校提示 */
    @ViewInject(R.id.tv_school_tip)
    private TextView schoolTipText;

    /** 学校名称 */
    @ViewInject(R.id.tv_school_name)
    private TextView schoolNameText;

    /** 班级列表，选择班级 */
    @ViewInject(R.id.list_view)
    private MyScrollListView classListView;

    /** 等待审批 */
    @ViewInject(R.id.ll_three_step)
    private View threeStepLayout;

    /** 等待审批提示 */
    @ViewInject(R.id.tv_wait_tip)
    private TextView waitTipText;

    /** 学校名称 */
    @ViewInject(R.id.tv_wait_school_name)
    private TextView waitSchoolNameText;

    /** 班级名称 */
    @ViewInject(R.id.tv_wait_class_name)
    private TextView waitClassNameText;

    /** 审批老师 */
    @ViewInject(R.id.tv_wait_approver)
    private TextView waitApproverText;

    /** 取消申请 */
    @ViewInject(R.id.btn_cancel_apply)
    private Button cancelApplyButton;

    /** 我的班级 */
    @ViewInject(R.id.ll_class)
    private LinearLayout classLayout;

    /** 我的班级：学校名称 */
    @ViewInject(R.id.tv_my_school_name)
    private TextView mySchoolNameText;

    /** 我的班级：班级名称 */
    @ViewInject(R.id.tv_my_class_name)
    private TextView myClassNameText;

    /** 我的班级：英语老师名字 */
    @ViewInject(R.id.ll_my_teacher_name)
    private LinearLayout teacherLayout;

    /**
     * Filled only when the user's teacher_name is non-blank; otherwise its row teacherLayout is
     * hidden instead.
     */
    @ViewInject(R.id.tv_my_teacher_name)
    private TextView teacherNameText;

    /** 我的班级：创建者姓名 */
    @ViewInject(R.id.ll_my_class_creator)
    private LinearLayout creatorLayout;

    /**
     * Filled only when admin_name is non-blank; otherwise creatorLayout is hidden.
     */
    @ViewInject(R.id.tv_my_class_creator)
    private TextView creatorText;

    /** 我的班级：班级码 */
    @ViewInject(R.id.ll_my_class_code)
    private LinearLayout codeLayout;

    /**
     * Shows class_no as decimal text, for example 10245 becomes "10245"; when class_no is 0 the
     * whole codeLayout row is hidden.
     */
    @ViewInject(R.id.tv_my_class_code)
    private TextView codeText;

    /** 班级列表适配器 */
    private ClassListAdapter classAdapter;

    /**
     * Holds the province, city, area and school being chosen. It starts as a copy of the current
     * user's values and is overwritten by the selector callbacks. Picks land here rather than in
     * the logged-in user, so the session user is unchanged until a server refresh replaces it.
     */
    private UserEntity pendingUserEntity = new UserEntity();

    /**
     * True only when the starting intent carried EXTRA_AFTER_REGISTERED as true. It then makes a
     * student-info refresh or any transport failure call finish().
     */
    private boolean afterRegistered = false;

    /**
     * A context that is not a BaseActivity gets FLAG_ACTIVITY_NEW_TASK, because Android requires a
     * new task when an activity is started from a non-activity context.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ChooseClassActivity.class);
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Same launch rule as start, plus the flag that sets afterRegistered in the new screen.
     */
    public static void startAfterRegistered(Context context, boolean isAfterRegistered) {
        Intent intent = new Intent(context, ChooseClassActivity.class);
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_AFTER_REGISTERED, isAfterRegistered);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_class_choose_activity);
        // Injection must follow setContentView so the @ViewInject fields resolve against the
        // inflated layout. Registration comes before any state is drawn, and onDestroy undoes it.
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);

        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void initComponentEvent() {
        backText.setOnClickListener(this);
        joinClassButton.setOnClickListener(this);
        changeSchoolButton.setOnClickListener(this);
        cancelApplyButton.setOnClickListener(this);
        exactSearchButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // Defaults to false when the extra is absent, which is the case for launches through
        // start().
        afterRegistered = getIntent().getBooleanExtra(EXTRA_AFTER_REGISTERED, false);
        // Seeds pendingUserEntity so the region and school selectors can preselect the user's
        // current values.
        pendingUserEntity.province_name = OwnApplicationLike.getUserInfo().province_name;
        pendingUserEntity.province_code = OwnApplicationLike.getUserInfo().province_code;
        pendingUserEntity.city_name = OwnApplicationLike.getUserInfo().city_name;
        pendingUserEntity.city_code = OwnApplicationLike.getUserInfo().city_code;
        pendingUserEntity.area_name = OwnApplicationLike.getUserInfo().area_name;
        pendingUserEntity.area_code = OwnApplicationLike.getUserInfo().area_code;
        pendingUserEntity.school_id = OwnApplicationLike.getUserInfo().school_id;
        pendingUserEntity.school_name = OwnApplicationLike.getUserInfo().school_name;
        // No branch of showStep matches 0, so this hides every panel; showClassState then reveals
        // the right one.
        showStep(0);

        showClassState();
    }

    /**
     * Decision table. class_id 0 with message_id 0 gives the join state. Any non-zero message_id
     * gives the pending state, whatever class_id is. A non-zero class_id with message_id 0 gives
     * the my-class state. For example, class_id 12 with message_id 5 shows the pending panel.
     */
    public void showClassState() {
        final UserEntity user = OwnApplicationLike.getUserInfo();
        if (user.class_id == 0) {
            if (user.message_id == 0) {
                showJoinClassState();
            } else {
                showPendingState();
            }
        } else {
            if (user.message_id != 0) {
                showPendingState();
            } else {
                showMyClassState();
            }
        }
    }

    /**
     * Steps 1 and 4 share oneStepLayout. Step 1 adds noClassLayout and step 4 adds classLayout.
     * Step 2 is the class list and step 3 is the waiting panel. Any other value, such as 0, hides
     * them all. The join button reads "join class" only on step 1 and "change class" on every
     * other step.
     */
    private void showStep(int step) {
        oneStepLayout.setVisibility(step == 1 || step == 4 ? View.VISIBLE : View.GONE);
        noClassLayout.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        classLayout.setVisibility(step == 4 ? View.VISIBLE : View.GONE);
        joinClassButton.setText(step == 1 ? "加入班级" : "更换班级");
        twoStepLayout.setVisibility(step == 2 ? View.VISIBLE : View.GONE);
        threeStepLayout.setVisibility(step == 3 ? View.VISIBLE : View.GONE);
    }

    private void showJoinClassState() {
        titleText.setText("加入班级");
        // A blank saved school means no school has been picked yet, so the join panel is shown.
        // Otherwise the class list for the saved school opens directly.
        String value = AppPrefKeys.getString(context, "KEY_ME_FIRST_CHOOSE_SCHOOL");
        if (CommonUtils.isBlank(value)) {
            showStep(1);
        } else {
            showClassList(false);
        }
    }

    /**
     * Picks the school to list. When changeClass is true or the user has no class, the school
     * comes from the saved preference. Otherwise it is the user's current school. The saved value
     * has the form id + SPLIT_SEPARATOR + name, so "305" + SPLIT_SEPARATOR + "North School" splits
     * into schoolId 305 and schoolName "North School".
     */
    private void showClassList(boolean changeClass) {
        titleText.setText("选择班级");

        int step = 2;
        showStep(step);

        // The grade label is derived from the user's grade_id and is shown after the school name,
        // separated by a full-width comma.
        String gradeName = GradeLevel.fromCode(OwnApplicationLike.getUserInfo().grade_id).getLabel();

        // A fresh adapter is built on every call. The setClasses(null) call below empties it, so
        // no old rows remain while CLASS_LIST_REQUEST loads; its success handler refills the list.
        classAdapter = new ClassListAdapter();
        classListView.setAdapter(classAdapter);
        String schoolName = "";
        int schoolId = 0;
        if (changeClass || OwnApplicationLike.getUserInfo().class_id == 0) {
            String value = AppPrefKeys.getString(context, "KEY_ME_FIRST_CHOOSE_SCHOOL");
            if (CommonUtils.isBlank(value)) {
                showJoinClassState();
            } else {
                String[] arrays = value.split(SPLIT_SEPARATOR);
                schoolId = Integer.parseInt(arrays[0]);
                schoolName = arrays[1];
            }
        } else {
            schoolId = OwnApplicationLike.getUserInfo().school_id;
            schoolName = OwnApplicationLike.getUserInfo().school_name;
        }
        schoolNameText.setText(schoolName + "，" + gradeName);
        classAdapter.setClasses(null);

        // The result arrives in onSuccess under CLASS_LIST_REQUEST. A transport failure instead
        // opens the retry dialog in onFailure.
        Request request = RequestFactory.create(ApiRegistry.CLASS_LIST_REQUEST, schoolId, schoolName);

        executeLoadingCanStop(request, this);
    }

    /**
     * 已申请
     */
    private void showPendingState() {
        UserEntity ue = OwnApplicationLike.getUserInfo();
        titleText.setText("我的班级");

        int step = 3;
        showStep(step);

        // The apply_* fields describe the pending application, not the current class. This panel
        // can show while class_id is still non-zero.
        waitSchoolNameText.setText(ue.apply_school_name);
        waitClassNameText.setText(ue.apply_class_name);
        waitApproverText.setText(ue.apply_teacher_name);
    }

    /**
     * 已进班
     */
    private void showMyClassState() {
        UserEntity ue = OwnApplicationLike.getUserInfo();
        titleText.setText("我的班级");

        int step = 4;
        showStep(step);

        mySchoolNameText.setText(ue.school_name);
        myClassNameText.setText(ue.class_name);
        // Each optional row is hidden rather than shown empty when its value is blank.
        if (CommonUtils.isBlank(ue.teacher_name)) {
            teacherLayout.setVisibility(View.GONE);
        } else {
            teacherLayout.setVisibility(View.VISIBLE);
            teacherNameText.setText(ue.teacher_name);
        }
        if (CommonUtils.isBlank(ue.admin_name)) {
            creatorLayout.setVisibility(View.GONE);
        } else {
            creatorLayout.setVisibility(View.VISIBLE);
            creatorText.setText(ue.admin_name);
        }
        if (ue.class_no == 0) {
            codeLayout.setVisibility(View.GONE);
        } else {
            codeLayout.setVisibility(View.VISIBLE);
            codeText.setText(String.valueOf(OwnApplicationLike.getUserInfo().class_no));
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Type 0 carries an exact-search code. It must be exactly one argument and a String, otherwise
     * a data-error toast is shown. Type 2 redraws the state and shows the success dialog after a
     * delay. Every other type is ignored.
     */
    public void onEventMainThread(ArgsEvent event) {
        switch (event.getType()) {
            case 0:
                if (event.getArgs() != null && event.getArgs().length == 1) {
                    Request requestSearch = RequestFactory.create(ApiRegistry.GET_CLASS_EXACT_REQUEST, (String) event.getArgs()[0]);
                    executeLoadingCanStop(requestSearch, this);
                } else {
                    toast("数据错误");
                }
                break;
            case 2:
                showClassState();
                showJoinSuccess();
                break;
            default:
                break;
        }
    }

    /**
     * Any non-null BackEvent fetches share configuration with argument 3. onSuccess hands the
     * result to ShareHelper.
     */
    public void onEventMainThread(BackEvent backEvent) {
        if (backEvent != null){
            Request request = RequestFactory.create(ApiRegistry.SHARE_CONFIG_REQUEST, 3);
            executeLoadingCanStop(request, this);
        }
    }

    /**
     * UPDATE_GRADE saves the pending school and opens its class list. UPDATE_CLASS sends an
     * application with the class id and applay_msg. JOIN_CLASS joins directly. Both requests chain
     * to a student-info refresh on success.
     */
    public void onEventMainThread(UserInfoEvent event) {
        switch (event.type) {
            case UPDATE_GRADE:
                // 保存学校，然后跳到选择班级页面
                String value = pendingUserEntity.school_id + SPLIT_SEPARATOR + pendingUserEntity.school_name;
                AppPrefKeys.putString(context, "KEY_ME_FIRST_CHOOSE_SCHOOL", value);
                // Passing true forces the preference branch, so the just-saved school is listed
                // even when the user already has a class.
                showClassList(true);
                // The hint toast is posted 1000 ms later through handler rather than shown at
                // once.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        toast("请在班级列表中选择你的班级");
                    }
                }, 1000l);
                break;
            case UPDATE_CLASS:
                final ClassInfoEntity entityClass = (ClassInfoEntity) event.data;
                if (entityClass != null) {
                    Request reqApply = RequestFactory.create(ApiRegistry.APPLY_JOIN_CLASS_REQUEST, entityClass.class_id,
                            entityClass.applay_msg);
                    executeLoadingCanStop(reqApply, this);
                }
                break;
            case JOIN_CLASS:
                final ClassInfoEntity classEntity = (ClassInfoEntity) event.data;
                if (classEntity != null) {
                    // Set before the join request goes out; the student-info success branch resets
                    // it to false.
                    joinPending = true;
                    Request req = RequestFactory.create(ApiRegistry.JOIN_CLASS_REQUEST, classEntity.class_id);
                    executeLoadingCanStop(req, this);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Builds level-0 entries. Each code must parse as a long, otherwise Long.parseLong throws. An
     * entry is preselected when its id, as decimal text, equals province_code; for example code
     * "44" gives id 44, which matches a province_code of "44".
     */
    private void showProvinceSelector(final List<DistanceEntity> data) {
        List<SelectEntity> entities = new ArrayList<SelectEntity>();
        for (int i = 0; i < data.size(); i++) {
            SelectEntity e = new SelectEntity(Long.parseLong(data.get(i).code), data.get(i).name, 0);
            entities.add(e);
            //设置已选项
            if (!CommonUtils.isBlank(pendingUserEntity.province_code)
                    && (e.getId() + "").equals(pendingUserEntity.province_code)) {
                e.setSelected(true);
            }
        }
        //省市区选择回调
        SelectManager.getInstance().setListener(provinceCallback);
        //数据组装
        SelectConfig config = new SelectConfig(entities, "请选择所在省份");
        //打开选择对话框
        SelectManager.getInstance().startSelect(this, config);
    }


    /**
     * Level-1 entries are not last-level, so picking a city keeps the selection going.
     * provinceCallback answers that pick with an area request.
     */
    private void showCitySelector(final List<DistanceEntity> data) {
        List<SelectEntity> entities = new ArrayList<SelectEntity>();
        for (int i = 0; i < data.size(); i++) {
            SelectEntity e = new SelectEntity(Long.parseLong(data.get(i).code), data.get(i).name, 1);
            //设置是否是最后一级，地址到了市级别
            e.setLastLevel(false);
            entities.add(e);
            //设置已选项
            if (!CommonUtils.isBlank(pendingUserEntity.city_code) && (e.getId() + "").equals(pendingUserEntity.city_code)) {
                e.setSelected(true);
            }
        }
        //省市区选择回调
        SelectManager.getInstance().setListener(provinceCallback);
        //数据组装
        SelectConfig config = new SelectConfig(entities, "请选择所在市区");
        //打开选择对话框
        SelectManager.getInstance().startSelect(this, config);
    }


    /**
     * Level-2 entries are marked last-level, so picking an area ends the chain and triggers
     * onSelectionFinished with all three picks.
     */
    private void showAreaSelector(final List<DistanceEntity> data) {
        List<SelectEntity> entities = new ArrayList<SelectEntity>();
        for (int i = 0; i < data.size(); i++) {
            SelectEntity e = new SelectEntity(Long.parseLong(data.get(i).code), data.get(i).name, 2);
            //设置是否是最后一级，地区到了县级别
            e.setLastLevel(true);
            entities.add(e);
            //设置已选项
            if (!CommonUtils.isBlank(pendingUserEntity.area_code) && (e.getId() + "").equals(pendingUserEntity.area_code)) {
                e.setSelected(true);
            }
        }
        //省市区选择回调
        SelectManager.getInstance().setListener(provinceCallback);
        //数据组装
        SelectConfig config = new SelectConfig(entities, "请选择所在县、区");
        //打开选择对话框
        SelectManager.getInstance().startSelect(this, config);
    }


    /**
     * 加载学校信息
     */
    private void loadSchools() {
        // Here the loading dialog is shown by hand because plain execute is used. The
        // SCHOOL_INFO_REQUEST branch of onSuccess, or onFailure, hides it again. The request uses
        // the city and area codes that onSelectionFinished has just stored.
        showLoadingDialog();
        Request request = RequestFactory.create(ApiRegistry.SCHOOL_INFO_REQUEST, pendingUserEntity.city_code,
                pendingUserEntity.area_code, 1);
        execute(request, this);
    }

    //选择省市区回调
    SelectListener provinceCallback = new SelectListener() {
        @Override
        public SelectConfig onEntitySelected(SelectEntity selectEntry) {

            //选择了市，加载区县
            if (selectEntry.getLevel() == 1) {
                Request areaCountyRequest = RequestFactory.create(ApiRegistry.GET_AREA_INFO_REQUEST, "" + selectEntry.getId());
                executeLoadingCanStop(areaCountyRequest, ChooseClassActivity.this);
            }
            //选择了省份，加载市区
            else if (selectEntry.getLevel() == 0) {
                Request cityRequest = RequestFactory.create(ApiRegistry.CITY_INFO_REQUEST, "" + selectEntry.getId());
                executeLoadingCanStop(cityRequest, ChooseClassActivity.this);
            }
            return null;
        }

        @Override
        public void onSelectionFinished(List<SelectEntity> totalSelect) {
            // The code expects totalSelect to hold province, city and area at indexes 0, 1 and 2.
            // Ids are turned into strings so they compare with the *_code fields.
            pendingUserEntity.province_name = totalSelect.get(0).getText() + "";
            pendingUserEntity.province_code = totalSelect.get(0).getId() + "";
            pendingUserEntity.city_name = totalSelect.get(1).getText();
            pendingUserEntity.city_code = totalSelect.get(1).getId() + "";
            pendingUserEntity.area_name = totalSelect.get(2).getText();
            pendingUserEntity.area_code = totalSelect.get(2).getId() + "";
            loadSchools();
        }
    };

    //选择学校回调
    SelectListener schoolCallback = new SelectListener() {
        @Override
        public SelectConfig onEntitySelected(SelectEntity selectEntry) {
            return null;
        }

        @Override
        public void onSelectionFinished(List<SelectEntity> totalSelect) {
            //保存学校，然后跳到选择年级页面
            pendingUserEntity.school_id = (int) totalSelect.get(0).getId();
            pendingUserEntity.school_name = totalSelect.get(0).getText();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChooseGradeDialog.newInstance().showDialog(ChooseClassActivity.this);
                }
            }, 500);
        }
    };

    @Override
    public void onClick(View v) {
        // The join button's tag records how the class list was opened. Tag 1 means the list was
        // opened from the my-class panel, so back returns to the state view. Otherwise back closes
        // the activity.
        switch (v.getId()) {
            case R.id.tv_back:
                if (twoStepLayout.getVisibility() == View.VISIBLE && joinClassButton.getTag() != null) {
                    showClassState();
                } else {
                    finish();
                }
                break;

            case R.id.btn_join_class:
                // Step 1 has no saved school, so the tag is cleared and the province, city, area,
                // school chain starts. On the my-class panel the tag becomes 1, and
                // showClassList(false) lists the user's current school because class_id is
                // non-zero.
                if (noClassLayout.getVisibility() == View.VISIBLE) {
                    joinClassButton.setTag(null);
                    final Request req = RequestFactory.create(ApiRegistry.PROVINCE_INFO_REQUEST);
                    executeLoadingCanStop(req, this);
                } else {
                    joinClassButton.setTag(1);
                    showClassList(false);
                }
                break;

            case R.id.btn_exact_search:
                EnterInfoDialog.newInstance(null, 1).showDialog(this);
                break;

            case R.id.btn_change_school:
                // Changing the school restarts the same province chain. The school later chosen
                // replaces the saved preference in the UPDATE_GRADE handler.
                Request reqAreaCity = RequestFactory.create(ApiRegistry.PROVINCE_INFO_REQUEST);
                executeLoadingCanStop(reqAreaCity, this);
                break;

            case R.id.btn_cancel_apply:
                final ConfirmDialog dialog = new ConfirmDialog(context);
                dialog.setCancelable(true);
                dialog.setMessage("确定要取消本次申请吗？");
                dialog.setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Sends the pending message_id with action 4. A server rejection is
                        // reported in onSuccess's failure branch, which refreshes the user and
                        // closes the screen.
                        final Request reqCancel = RequestFactory.create(ApiRegistry.DO_WITH_MESSAGE_REQUEST,
                                OwnApplicationLike.getUserInfo().message_id, 4);
                        executeLoadingCanStop(reqCancel, ChooseClassActivity.this);
                    }

                });
                dialog.setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;

            default:
                break;
        }
    }

    /**
     * Set true when a direct join request is sent and reset after the student-info refresh is
     * handled.
     */
    private boolean joinPending = false;

    /**
     * The success dialog opens 2000 ms after the call. It runs after every student-info refresh,
     * whether the user was added directly or the application now awaits review.
     */
    private void showJoinSuccess() {
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                SucceedJoinClassDialog.newInstance().showDialog(ChooseClassActivity.this);
            }
        }, 2000l);
    }

    /**
     * Requests run as chains. A join or apply success sends STUDENT_INFO_REQUEST with plain
     * execute, so the loading dialog stays up until that refresh is handled. Province, city and
     * area results each open the next selector. When isSuccess() is false, the loading dialog is
     * hidden and a message depending on the request type is shown.
     */
    @Override
    public void onSuccess(final Request request, Response response) {
        if (response.isSuccess()) {
            switch (request.getType()) {
                //刷新用户信息
                case ApiRegistry.STUDENT_INFO_REQUEST:
                    hideLoadingDialog();
                    UserEntity refreshedUser = (UserEntity) response.getData();
                    // After the award call, the refreshed entity replaces the session user, so
                    // showClassState below reads the new class_id and message_id. finish() only
                    // schedules closing, so the toasts and redraw still run.
                    AwardUtil.grantAward(AwardUtil.AwardType.USER_INFO_CHANGE, 0, 0);
                    OwnApplicationLike.loginUser(refreshedUser);
                    if (afterRegistered) {
                        finish();
                    }
                    // A message_id of 0 means the user was added at once; otherwise an application
                    // is waiting for review.
                    if (refreshedUser.message_id == 0) {
                        toast("加入成功");
                    } else {
                        toast("申请发送成功，请等待审核通过");
                    }
                    showClassState();
                    showJoinSuccess();
                    joinPending = false;
                    break;
                case ApiRegistry.JOIN_CLASS_REQUEST:
                    final Request reqRefresh = RequestFactory.create(ApiRegistry.STUDENT_INFO_REQUEST);
                    execute(reqRefresh, this);
                    break;
                //省
                case ApiRegistry.PROVINCE_INFO_REQUEST:
                    hideLoadingDialog();
                    List<DistanceEntity> getCityCodeList = (List<DistanceEntity>) response.getData();
                    if (getCityCodeList != null && getCityCodeList.size() != 0) {
                        showProvinceSelector(getCityCodeList);
                    } else {
                        toast("暂未获取到省份信息");
                    }
                    break;
                //区县
                case ApiRegistry.GET_AREA_INFO_REQUEST:
                    hideLoadingDialog();
                    List<DistanceEntity> getCountyList = (List<DistanceEntity>) response.getData();
                    if (getCountyList != null && getCountyList.size() != 0) {
                        showAreaSelector(getCountyList);
                    } else {
                        toast("暂未获取到县区信息");
                    }
                    break;
                //市
                case ApiRegistry.CITY_INFO_REQUEST:
                    hideLoadingDialog();
                    List<DistanceEntity> getAreaCircleList = (List<DistanceEntity>) response.getData();
                    if (getAreaCircleList != null && getAreaCircleList.size() != 0) {
                        showCitySelector(getAreaCircleList);
                    } else {
                        toast("暂未获取到市区信息");
                    }
                    break;
                case ApiRegistry.SCHOOL_INFO_REQUEST:
                    hideLoadingDialog();
                    List<SchoolInfoEntity> data = (List<SchoolInfoEntity>) response.getData();
                    toast("请选择你的学校");
                    List<SelectEntity> entities = new ArrayList<SelectEntity>();
                    // Each school becomes a last-level entry, so one pick finishes the selection.
                    // The entry matching pendingUserEntity.school_id is preselected. With no
                    // schools, a toast is shown instead of a selector.
                    if (data != null && data.size() > 0) {
                        for (int i = 0; i < data.size(); i++) {
                            SelectEntity e = new SelectEntity(data.get(i).id, data.get(i).name, 0);
                            e.setLastLevel(true);
                            entities.add(e);
                            if (pendingUserEntity.school_id == e.getId()) {
                                e.setSelected(true);
                            }
                        }
                        //数据组装
                        SelectConfig config = new SelectConfig(entities, "请选择所在学校");
                        config.selectingSchool = true;
                        //打开选择对话框
                        SelectManager.getInstance().setListener(schoolCallback);
                        SelectManager.getInstance().startSelect(this, config);
                    } else {
                        toast("该地区无学校信息");
                    }
                    break;
                case ApiRegistry.CLASS_LIST_REQUEST:
                    hideLoadingDialog();
                    List<ClassInfoEntity> classData = (List<ClassInfoEntity>) response.getData();
                    // A null list is turned into an empty one by setClasses.
                    classAdapter.setClasses(classData);
                    break;

                case ApiRegistry.APPLY_JOIN_CLASS_REQUEST:
                    final Request reqRefreshInfo = RequestFactory.create(ApiRegistry.STUDENT_INFO_REQUEST);
                    execute(reqRefreshInfo, ChooseClassActivity.this);
                    break;

                case ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST:
                    hideLoadingDialog();
                    UserSessionManager.refreshUserInfo();
                    break;
                case ApiRegistry.DO_WITH_MESSAGE_REQUEST:
                    hideLoadingDialog();
                    // Clearing message_id locally, before the server refresh, makes showClassState
                    // leave the pending panel at once.
                    UserEntity entity = OwnApplicationLike.getUserInfo();
                    entity.message_id = 0;
                    OwnApplicationLike.loginUser(entity);
                    toast("取消申请成功");
                    UserSessionManager.refreshUserInfo();
                    showClassState();
                    break;

                case ApiRegistry.GET_CLASS_EXACT_REQUEST:
                    hideLoadingDialog();
                    ArrayList<ClassInfoEntity> classList = (ArrayList<ClassInfoEntity>) response.getData();
                    if (classList != null && classList.size() > 0) {
                        // Opens ExactSearchClassActivity with the whole result list.
                        ExactSearchClassActivity.start(this, classList);
                    } else {
                        toast("没有结果");
                    }

                    break;

                case ApiRegistry.SHARE_CONFIG_REQUEST:
                    hideLoadingDialog();
                    List<SocializeShareEntity> shareEntities = (List<SocializeShareEntity>) response.getData();
                    if (shareEntities != null && shareEntities.size() > 0){
                        // One entity is shared directly; two or more open the list-style share.
                        if (shareEntities.size() == 1){
                            ShareHelper.shareEntityWithListener(shareEntities.get(0), this, null);
                        } else {
                            ShareHelper.shareListWithListener(shareEntities, this, null);
                        }
                    } else {
                        toast("分享内容获取失败，请重试！");
                    }
                    break;
                default:
                    break;
            }
        } else {
            hideLoadingDialog();
            if (request.getType() == ApiRegistry.APPLY_JOIN_CLASS_REQUEST) {
                // Server codes for an application: 1 means the class does not exist, 2 means the
                // user is already in a class. Other codes show the server's message.
                if (response.getCode() == 1) {
                    toast("你申请加入的班级不存在，请重新选择");
                } else if (response.getCode() == 2) {
                    toast("您已经在班级中，不需要多次加入");
                } else {
                    toast(response.getMessage());
                }
            } else if (request.getType() == ApiRegistry.JOIN_CLASS_REQUEST) {
                toast(response.getMessage());
            } else if (request.getType() == ApiRegistry.DO_WITH_MESSAGE_REQUEST) {
                // The cancel was rejected because the application had already been handled. The
                // user info is refreshed and the screen closes.
                toast("撤销失败，该申请已经被处理了");
                UserSessionManager.refreshUserInfo();
                finish();
            } else {
                toast(response.getMessage());
            }
        }
    }

    /**
     * Handles transport failures, not server rejections. A failed class list load offers to re-run
     * the same request object, and declining closes the activity. Every other failure is shown as
     * a toast.
     */
    @Override
    public void onFailure(final Request request, final String message) {
        hideLoadingDialog();
        if (afterRegistered) {
            finish();
        }
        if (request.getType() == ApiRegistry.CLASS_LIST_REQUEST) {
            final ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setMessage(message + "，无法获取学校列表，是否重试？");
            dialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeLoadingCanStop(request, ChooseClassActivity.this);
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            toast(message);
        }
    }
    
    /**
     * classes is never null, because setClasses replaces null with an empty list. It stores the
     * caller's list itself. Each row's join button shares this adapter as click listener and finds
     * its row through the button's tag.
     */
    public class ClassListAdapter extends BaseAdapter implements View.OnClickListener {

        private List<ClassInfoEntity> classes = new ArrayList<ClassInfoEntity>();

        @Override
        public Object getItem(int position) {
            return getClassInfo(position);
        }

        @Override
        public int getCount() {
            return classes.size();
        }

        public ClassInfoEntity getClassInfo(int position) {
            return classes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setClasses(List<ClassInfoEntity> lstArray) {
            if (lstArray == null) {
                classes = new ArrayList<ClassInfoEntity>();
            } else {
                classes = lstArray;
            }

            super.notifyDataSetChanged();
        }

        /**
         * Uses the holder pattern. A new row view is inflated and injected only when convertView
         * is null; otherwise its ClassItemHolder comes from the view's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ClassItemHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.me_class_choose_activity_item, parent,
                        false);
                holder = new ClassItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ClassItemHolder) convertView.getTag();
            }

            final ClassInfoEntity entity = getClassInfo(position);
            String text = "";
            // A teacher counts as present unless the name is blank or the literal placeholder "无".
            // The creator's name is appended when non-blank. If both are missing and the class has
            // no students, the "nobody has joined yet" text is used.
            if (!CommonUtils.isBlank(entity.teacher_name) && !"无".equals(entity.teacher_name)) {
                text = "英语老师:有 ";
            }
            if (!CommonUtils.isBlank(entity.admin_user_name)) {
                text += " 群主:" + entity.admin_user_name;
            }
            if (CommonUtils.isBlank(text) && entity.student_count == 0) {
                text += "还没有人加入";
            }
            holder.teacherText.setText(text);

            // A positive count is appended in full-width brackets, for example 3 students shows
            // the class name followed by "（3人）".
            if (entity.student_count > 0) {
                holder.classNameText.setText(entity.class_name + "（" + entity.student_count + "人）");
                holder.noStudentText.setVisibility(View.INVISIBLE);
            } else if (text.length() == 0) {
                holder.classNameText.setText(entity.class_name);
                holder.noStudentText.setVisibility(View.VISIBLE);
            } else {
                holder.classNameText.setText(entity.class_name);
                holder.noStudentText.setVisibility(View.INVISIBLE);
            }

            // The position is stored on the button so onClick can find the row's entity. The
            // button is hidden for the class the user is already in.
            holder.joinButton.setTag(Integer.valueOf(position));
            holder.joinButton.setOnClickListener(this);
            if (entity.class_id == OwnApplicationLike.getUserInfo().class_id) {
                holder.joinButton.setVisibility(View.INVISIBLE);
            } else {
                holder.joinButton.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_join:
                    // A blank real_name blocks the application: the dialog offers the profile
                    // editor, and break skips the confirmation dialog.
                    if (CommonUtils.isBlank(OwnApplicationLike.getUserInfo().real_name)) {
                        final ConfirmDialog dialog = new ConfirmDialog(context);
                        dialog.setCancelable(true);
                        dialog.setMessage("您还没有填写真实姓名，没有真实姓名是不能申请加入班级的哦。是否立即填写？");
                        dialog.setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MeEditeUserinfoActivity.start(ChooseClassActivity.this, 2);
                                dialog.dismiss();
                            }

                        });
                        dialog.setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        break;
                    }
                    // Reads back the position stored in getView and opens the confirmation dialog
                    // for that class.
                    int position = (Integer) v.getTag();
                    final ClassInfoEntity entity = getClassInfo(position);
                    ChooseClassConfirmDialog.newInstance(entity).showDialog(ChooseClassActivity.this);
                    break;
                default:
                    break;
            }
        }

        /**
         * Filled by ViewUtils.inject(holder, convertView) in getView and kept as the row view's
         * tag for reuse.
         */
        public class ClassItemHolder {
            @ViewInject(R.id.tv_class_name)
            private TextView classNameText;

            @ViewInject(R.id.tv_teacher_name)
            private TextView teacherText;

            /** 还没有学生加入 */
            @ViewInject(R.id.tv_no_student_tip)
            private TextView noStudentText;

            @ViewInject(R.id.btn_join)
            private Button joinButton;
        }
    }

}
