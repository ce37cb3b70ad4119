/*
 * Shows the signed-in student's profile (avatar, name, sex, birthday, class, phone) and sends each
 * edit to a separate screen, or to the avatar picker for photos. The user cached in the
 * application is the source of truth: onResume reloads it into userEntity and the views. Edits
 * made elsewhere come back through that reload or through EventBus events. Profile-completion
 * status arrives from a VipGiftController and sets the hint badges and the red or green value
 * colours. Field updates sent to the server come back through onSuccess/onFailure. Those handlers
 * persist the returned user, grant an award and redraw the screen.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.event.LoginEvent;
import com.pelbelor.fep.aphone.event.UserInfoEvent;
import com.pelbelor.fep.aphone.entity.UploadAvatarEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.me.StudentInfoProcessEntity;
import com.pelbelor.fep.aphone.studentinfo.callback.StudentInfoCallback;
import com.pelbelor.fep.aphone.support.VipGiftController;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.UserInfoSeekBar;
import com.pelbelor.fep.aphone.util.AvatarPicker;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.AwardUtil.AwardType;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.Calendar;
import java.util.Date;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.request.RequestFactory;

public class MeUserInfoActivity extends ForegroundStatActivity implements StudentInfoCallback, RequestCallback{
    /**
     * Fixed request code kept as a constant on the activity.
     */
    private final int requestCode = 100;
    @ViewInject(R.id.tv_back)
    private View backButton;
    @ViewInject(R.id.ll_portrait)
    private LinearLayout portraitLayout;
    @ViewInject(R.id.iv_portrait)
    private SimpleDraweeView portraitImage;
    @ViewInject(R.id.ll_me_realname)
    private LinearLayout realnameLayout;
    @ViewInject(R.id.tv_realname_value)
    private TextView realnameValue;
    @ViewInject(R.id.ll_me_sex)
    private LinearLayout sexLayout;
    @ViewInject(R.id.tv_sex_value)
    private TextView sexValue;
    @ViewInject(R.id.ll_me_birthday)
    private LinearLayout birthdayLayout;
    @ViewInject(R.id.tv_birthday_value)
    private TextView birthdayValue;
    @ViewInject(R.id.ll_me_class)
    private LinearLayout classLayout;
    @ViewInject(R.id.tv_class)
    private TextView classValue;
    @ViewInject(R.id.ll_me_bind_tel)
    private LinearLayout bindTelLayout;
    @ViewInject(R.id.tv_bind_tel_value)
    private TextView bindTelValue;
    @ViewInject(R.id.ll_me_pwd)
    private LinearLayout pwdLayout;
    @ViewInject(R.id.tv_name_yet_improved)
    TextView nameHint;
    @ViewInject(R.id.tv_sex_yet_improved)
    TextView sexHint;
    @ViewInject(R.id.tv_birthday_yet_improved)
    TextView birthdayHint;
    @ViewInject(R.id.tv_hobby_yet_improved)
    TextView hobbyHint;
    @ViewInject(R.id.complete_user_info_bar)
    UserInfoSeekBar completeProgressBar;
    @ViewInject(R.id.ll_progress)
    LinearLayout progressLayout;
    @ViewInject(R.id.iv_progress_hint)
    ImageView progressHintIcon;
    @ViewInject(R.id.sd_gift)
    SimpleDraweeView giftImage;
    @ViewInject(R.id.ll_me_hobby)
    LinearLayout hobbyLayout;

    /**
     * Working copy of the logged-in user; replaced from the application cache on every resume and
     * event, and from server replies. Listener-driven code reads it, so it must be set before
     * those callbacks run.
     */
    UserEntity userEntity;
    /**
     * Created in initComponentValue during onCreate, so it exists before any click or forwarded
     * activity/permission result can reach it.
     */
    AvatarPicker avatarPicker;
    /**
     * Drives the gift image, completion bar and hint icon; cancelled in onDestroy.
     */
    private VipGiftController progressHelper;
    /**
     * Built lazily and kept for the activity's lifetime so repeated resumes reuse one dialog.
     */
    private ConfirmDialog permissionDialog;
    /**
     * A non-activity context such as an application or service context cannot start an activity in
     * an existing task. In that case FLAG_ACTIVITY_NEW_TASK is added; any context that is not a
     * BaseActivity gets the flag.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MeUserInfoActivity.class);
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // View injection must come before the init calls, because initComponentEvent sets
        // listeners on the injected fields and would hit nulls otherwise. EventBus registration
        // here is paired with unregister in onDestroy.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_user_info_activity);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        // Each clickable row routes to the activity's single onClick switch, which dispatches on
        // view id.
        backButton.setOnClickListener(this);
        portraitLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        bindTelLayout.setOnClickListener(this);
        pwdLayout.setOnClickListener(this);
        realnameLayout.setOnClickListener(this);
        birthdayLayout.setOnClickListener(this);
        classLayout.setOnClickListener(this);
        giftImage.setOnClickListener(this);
        hobbyLayout.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        initAvatarPicker();
        initGiftProgress();
    }

    private void initGiftProgress(){
        // The last argument is passed as false to the controller; the controller gets the gift
        // image, bar, layout and hint icon it updates.
        progressHelper = new VipGiftController(this, giftImage, completeProgressBar, progressLayout, progressHintIcon, false);
        // Completion status is delivered back to this activity through onStudentInfo and
        // onInfoCompleted.
        progressHelper.setCallback(this);
        // Progress is on a 0 to 100 scale.
        completeProgressBar.setMaxProgress(100);
    }


    private void showUserInfo(){
        // Re-reads the cached user on each call so changes saved by the child edit screens show up
        // when the user returns.
        userEntity = OwnApplicationLike.getUserInfo();

        portraitImage.setImageURI(ImageLoader.toUri(userEntity.avatar_url));
        // The name view is only overwritten when a real name exists; otherwise it keeps whatever
        // text it already shows.
        if (!CommonUtils.isBlank(userEntity.real_name)) {
            realnameValue.setText(CommonUtils.getDisplayName(userEntity));
        }
        // Only sex == 1 maps to the male string; any other value, including 0, shows the female
        // string.
        if (userEntity.sex == 1) {
            sexValue.setText(getResources().getString(R.string.me_user_info_man));
        } else {
            sexValue.setText(getResources().getString(R.string.me_user_info_woman));
        }
        // A birthday of 0 means none was set, so a placeholder text is shown instead of
        // birthday_str.
        if (userEntity.birthday == 0) {
            birthdayValue.setText("未填写");
        } else {
            birthdayValue.setText(userEntity.birthday_str);
        }
        bindTelValue.setText(userEntity.phone);
        // Without a class name the school is not shown either; with one, the row shows school and
        // class joined by a full-width comma.
        if (CommonUtils.isBlank(userEntity.class_name)) {
            classValue.setText("你还没有加入任何班级");
        } else {
            classValue.setText(userEntity.school_name + "，" + userEntity.class_name);
        }

        // showUserInfo runs on every resume, so the null check builds the dialog once. Its
        // positive button opens this app's system settings page, identified by the "package:" URI.
        if(permissionDialog == null){
            permissionDialog = new ConfirmDialog(this);
            permissionDialog.setCancelable(true);
            permissionDialog.setMessage("使用相机需要您到设置中点击权限，相机，允许");
            permissionDialog.setNegativeButton("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionDialog.dismiss();
                }
            });
            permissionDialog.setPositiveButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    permissionDialog.dismiss();
                    Uri packageUri = Uri.parse("package:" + getPackageName());
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                    startActivity(intent);
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_portrait: //头像
                avatarPicker.show();
                break;
            case R.id.ll_me_realname: //修改姓名
                // Each edit row passes the current userEntity to its editor; results return
                // through the resume reload or a UserInfoEvent, not through an activity result.
                GetEnglishNameActivity.start(this, userEntity);
                break;
            case R.id.ll_me_sex: //修改性别
                SetSexActivity.start(this, userEntity);
                break;
            case R.id.ll_me_birthday: //修改生日
                SetBirthdayActivity.start(this, userEntity);
                break;
            case R.id.ll_me_class:
                ChooseClassActivity.start(this);
                break;
            case R.id.ll_me_hobby:
                ChooseTagActivity.start(this);
                break;
            case R.id.ll_me_bind_tel:
                startActivity(new Intent(this, MeUpdateTelActivity.class));
                break;
            case R.id.ll_me_pwd:
                startActivity(new Intent(this, MeUpdatePwdActivity.class));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded unfiltered, so the picker sees all request codes
        // and decides what belongs to it.
        avatarPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 设置生日
     */
    private void showBirthdayPicker() {

        String[] date = (birthdayValue.getText() + "").split("-");
        if (date.length != 3) {
            date = new String[3];
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            date[0] = "" + calendar.get(Calendar.YEAR);
            date[1] = "" + (calendar.get(Calendar.MONTH) + 1);
            date[2] = "" + calendar.get(Calendar.DAY_OF_MONTH);
        }

        Dialog picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar ca = Calendar.getInstance();
                ca.set(year, monthOfYear, dayOfMonth, 0, 0, 0);

                long time = ca.getTimeInMillis() / 1000;
                if (time > System.currentTimeMillis() / 1000) {
                    MeUserInfoActivity.this.toast("请选择有效时间");
                } else {
                    updateUserInfo("birthday", "" + time, "");
                }
            }
        }, Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        picker.setTitle("出生日期设置");
        picker.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded unfiltered to the picker, which was created with its
        // own request code.
        avatarPicker.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Remembers which field the last update request targeted, so onSuccess can choose the matching
     * toast once the reply arrives.
     */
    String pendingField;

    /**
     * 更新用户的信息
     *
     * @param field 要更新的字段
     */
    private void updateUserInfo(String field, String text, String text2) {
        pendingField = field;
        // The request runs with a loading dialog that the user can stop. The reply comes to this
        // activity's onSuccess or onFailure, and both of them hide the dialog.
        executeLoadingCanStop(RequestFactory.create(ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST, field, text, text2), this);
    }

    private void initAvatarPicker() {
        avatarPicker = new AvatarPicker(this, 101);
        avatarPicker.setCallback(new AvatarPicker.AvatarCallback() {
            @Override
            public void getPhoto(Bitmap bm, Uri imageUri) {

            }

            @Override
            public void uploadSuccess(Bitmap bm, UploadAvatarEntity resp) {
                // After a successful upload the cached user takes the new image id and URL and is
                // saved through loginUser, so later reloads keep the new avatar.
                AwardUtil.grantAward(AwardType.USER_INFO_CHANGE, 0, 0);
                userEntity.avatar_id = resp.image_id;
                userEntity.avatar_url = resp.image_url;
                OwnApplicationLike.loginUser(userEntity);

                GenericDraweeHierarchy hierarchy = portraitImage.getHierarchy();
                // Clearing the placeholder before setting the new URI keeps the old placeholder
                // from showing while the new image loads.
                hierarchy.setPlaceholderImage(null);
                portraitImage.setHierarchy(hierarchy);
                portraitImage.setImageURI(ImageLoader.toUri(userEntity.avatar_url));
            }

            @Override
            public void cancel() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The phone text is set here from the cache and again inside showUserInfo, which then
        // refreshes every other row.
        bindTelValue.setText(OwnApplicationLike.getUserInfo().phone);
        // Asks the controller for current gift and completion state; the answer arrives later
        // through the StudentInfoCallback methods.
        progressHelper.requestGiftStatus();
        showUserInfo();
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // The response object is cast to GenericRequest; isSuccess separates a business failure,
        // shown with the server's message, from a successful update.
        GenericRequest req = (GenericRequest) response;
        if (req.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST:
                    // The server's returned user replaces the local copy before it is persisted
                    // and redrawn. For example, after a "birthday" update the returned
                    // birthday_str is what showUserInfo then displays.
                    userEntity = (UserEntity) req.getData();
                    // pendingField only picks the toast text. "sex", "birthday" and "school_id"
                    // get specific messages; any other field gets a generic one.
                    if ("sex".equals(pendingField)) {
                        CommonUtils.showToast(this, R.string.me_update_sex_success);
                    } else if ("birthday".equals(pendingField)) {
                        CommonUtils.showToast(this, R.string.me_update_birthday_success);
                    } else if ("school_id".equals(pendingField)) {
                        CommonUtils.showToastMessage(this, "修改学校信息成功");
                    } else {
                        CommonUtils.showToastMessage(this, "修改成功");
                    }
                    OwnApplicationLike.loginUser(userEntity);
                    AwardUtil.grantAward(AwardType.USER_INFO_CHANGE, 0, 0);
                    showUserInfo();
                    break;
            }
        } else {
            toast(response.getMessage());
        }
        // Runs on both branches so the loading dialog never stays up after a reply.
        hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String errorMsg) {
        // Transport failures also close the loading dialog before showing the error text.
        hideLoadingDialog();
        toast(errorMsg);
    }

    /**
     * 更新用户的信息
     */
    public void onEventMainThread(Object object) {
        // greenrobot EventBus calls onEventMainThread on the UI thread, so views can be touched
        // directly. Each event re-reads the cached user, which the sender has already updated.
        if (object instanceof UserInfoEvent) {
            UserInfoEvent userInfoEvent = (UserInfoEvent) object;
            userEntity = OwnApplicationLike.getUserInfo();
            switch (userInfoEvent.type) {
                case UPDATE_SEX://性别更新
                    // Sex uses literal labels here, while showUserInfo uses string resources.
                    sexValue.setText(userEntity.sex == 1 ? "男生" : "女生");
                    break;
                case UPDATE_BIRTHDAY://生日更新
                    birthdayValue.setText(userEntity.birthday_str);
                    break;
                case UPDATE_NAME://姓名更新
                    realnameValue.setText(CommonUtils.getDisplayName(userEntity));
                    break;
                case UPDATE_PHONE_SUCCESS: //手机号更新
                    bindTelValue.setText(userEntity.phone);
                    break;
            }
        }else if (object instanceof LoginEvent){
            LoginEvent loginEvent = (LoginEvent) object;
            switch (loginEvent.type){
                // Logging out closes this screen, since it only makes sense for a signed-in user.
                case LOGIN_OUT:
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the controller before unregistering keeps its pending work from calling back
        // into the destroyed activity.
        progressHelper.cancel();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStudentInfo(StudentInfoProcessEntity processEntity) {
        // 完善资料
        birthdayHint.setVisibility(processEntity.birthday_completed == 1 ? View.GONE : View.VISIBLE);
        // An incomplete birthday shows the placeholder in red; a completed one shows birthday_str
        // in green. This relies on userEntity having been set in onResume.
        if (processEntity.birthday_completed!= 1) {
            birthdayValue.setText("未填写");
            birthdayValue.setTextColor(ContextCompat.getColor(this, R.color.red_DD1738));
        } else {
            birthdayValue.setText(userEntity.birthday_str);
            birthdayValue.setTextColor(ContextCompat.getColor(this, R.color.common_txt_green));
        }
        sexHint.setVisibility(processEntity.sex_completed == 1 ? View.GONE : View.VISIBLE);
        // The name hint hides only when both names are complete, but the placeholder shows only
        // when neither is. For example, Chinese name complete and English name not: the hint stays
        // visible, yet the display name is shown in green.
        nameHint.setVisibility((processEntity.chinese_name_completed == 1 && processEntity.english_name_completed == 1) ? View.GONE : View.VISIBLE);
        if(processEntity.chinese_name_completed != 1 && processEntity.english_name_completed != 1){
            realnameValue.setText("未填写");
            realnameValue.setTextColor(ContextCompat.getColor(this, R.color.red_DD1738));
        }else {
            realnameValue.setText(CommonUtils.getDisplayName(userEntity));
            realnameValue.setTextColor(ContextCompat.getColor(this, R.color.common_txt_green));
        }
        hobbyHint.setVisibility(processEntity.interest_tag_completed == 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onInfoCompleted() {
        // Hides all four hints at once. Only the birthday colour and text are reset here; the name
        // row keeps its current colour.
        birthdayHint.setVisibility(View.GONE);
        sexHint.setVisibility(View.GONE);
        nameHint.setVisibility(View.GONE);
        hobbyHint.setVisibility(View.GONE);
        birthdayValue.setText(userEntity.birthday_str);
        birthdayValue.setTextColor(ContextCompat.getColor(this, R.color.common_txt_green));
    }
}
