/*
 * Shows a list of classes passed in by the caller and lets the user join one of them, then
 * refreshes the user's profile before closing. Tapping a row's join button opens one of two
 * confirmation dialogs, and the join request itself is only sent from the ArgsEvent handler when
 * an event of type 1 carrying one class id arrives on the EventBus. A successful join leads to a
 * student-info request. Its result is stored through OwnApplicationLike, ArgsEvent(2) is broadcast
 * and the screen finishes. The activity registers with EventBus in onCreate and unregisters in
 * onDestroy, so the handlers only run while it is alive.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.dialog.ChooseClassConfirmDialog;
import com.pelbelor.fep.aphone.dialog.EnterInfoDialog;
import com.pelbelor.fep.aphone.event.ArgsEvent;
import com.pelbelor.fep.aphone.event.UserInfoEvent;
import com.pelbelor.fep.aphone.entity.ClassInfoEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 精确查找班级界面
 */
public class ExactSearchClassActivity extends BaseActivity implements RequestCallback {

    /**
     * Intent extra key under which start() stores the serializable list of classes and
     * initComponentValue() reads it back.
     */
    public static final String CLASS = "CLASS";

    @ViewInject(R.id.tv_back)
    private TextView tvBack;

    @ViewInject(R.id.tv_title)
    private TextView tvTitle;

    @ViewInject(R.id.lv_class)
    private ListView lvClass;

    /**
     * Read once from the intent. It may be null if the extra was absent, and the adapter reports
     * an empty list in that case.
     */
    private List<ClassInfoEntity> classInfoEntities;

    /**
     * Puts the ArrayList in the intent as a Serializable extra, so the classes reach this screen
     * as a copy rather than the caller's instance.
     */
    public static void start(Context context, ArrayList<ClassInfoEntity> data) {
        Intent intent = new Intent(context, ExactSearchClassActivity.class);
        intent.putExtra(CLASS, data);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        setContentView(R.layout.activity_exact_search_class);
        ViewUtils.inject(this);
        // Registration must happen before any dialog opened from this screen can post events,
        // which is why it happens during creation.
        EventBus.getDefault().register(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentValue() {

        if (getIntent() != null) {
            classInfoEntities = (List<ClassInfoEntity>) getIntent().getSerializableExtra(CLASS);
            // The title depends on the logged-in user's class_id: 0 means the user has no class
            // yet and gets the join wording, any other value gets the change-class wording.
            tvTitle.setText(OwnApplicationLike.getUserInfo().class_id == 0 ? "加入班级" : "更换班级");
        } else {
            toast("数据有误，请重试");
            finish();
        }
    }

    @Override
    public void initComponentEvent() {
        tvBack.setOnClickListener(this);
        // The adapter takes no data of its own and reads classInfoEntities directly, so it must be
        // set after initComponentValue has loaded the list.
        lvClass.setAdapter(new ClassAdapter());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
            default:
                break;
        }
    }

    /**
     * 收到加入班级事件后发起加入班级请求
     *
     * @param argsEvent
     */
    public void onEventMainThread(ArgsEvent argsEvent) {
        // Handles type 1 only; any other event type is ignored here.
        if (argsEvent == null) {
            return;
        }
        switch (argsEvent.getType()) {
            case 1:
                // Exactly one argument is required, and it is cast to int as the class id for the
                // join request.
                if (argsEvent.getArgs() == null || argsEvent.getArgs().length != 1) {
                    toast("数据错误");
                    return;
                }
                // The loading dialog stays up through the join request and the follow-up
                // student-info request, and is hidden only when the latter returns or something
                // fails.
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.JOIN_CLASS_REQUEST, (int) argsEvent.getArgs()[0]), this);
                break;
        }
    }

    /**
     * 用户信息更新后关闭界面
     *
     * @param uie
     */
    public void onEventMainThread(UserInfoEvent uie) {
        // Any UserInfoEvent closes the screen regardless of its type.
        if (uie != null) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSuccess(Request request, Response response) {

        if (response.isSuccess()) {
            switch (request.getType()) {
                // Second step of the join flow: the refreshed user replaces the stored login user
                // so later screens see the new class_id.
                case ApiRegistry.STUDENT_INFO_REQUEST:
                    hideLoadingDialog();
                    UserEntity userEntity = (UserEntity) response.getData();
                    if (userEntity != null) {
                        OwnApplicationLike.loginUser(userEntity);
                        // Type 2 is the same ArgsEvent class that carries join requests, but this
                        // handler ignores every type except 1, so the post does not loop back into
                        // another join.
                        EventBus.getDefault().post(new ArgsEvent(2));
                        finish();
                    } else {
                        toast("数据有误，请重试");
                    }
                    break;
                // Deliberately leaves the loading dialog open and chains the profile refresh,
                // passing this activity as callback so its result comes back to the branch above.
                case ApiRegistry.JOIN_CLASS_REQUEST:
                    toast("加入班级成功，正在更新信息");
                    execute(RequestFactory.create(ApiRegistry.STUDENT_INFO_REQUEST), this);
                    break;
                default:
                    break;
            }
        } else {
            // Covers a server-side rejection of either request, closing the loading dialog and
            // showing the server's message.
            hideLoadingDialog();
            toast(response.getMessage());
        }
    }

    @Override
    public void onFailure(Request request, String error) {
        hideLoadingDialog();
        toast(error);
    }

    /**
     * @des 班级列表适配器
     */
    private class ClassAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // A null list yields zero rows, so getView and getEntity are never called in that
            // case.
            return classInfoEntities == null ? 0 : classInfoEntities.size();
        }

        @Override
        public Object getItem(int position) {
            return getEntity(position);
        }

        public ClassInfoEntity getEntity(int position) {
            return classInfoEntities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the class id, not the position.
            return getEntity(position).class_id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ClassInfoEntity entity = getEntity(position);
            ViewHolder holder;
            // Standard view-holder reuse: a new row is inflated and tagged only when there is no
            // recycled view to use.
            if (convertView == null) {
                convertView = LayoutInflater.from(ExactSearchClassActivity.this).inflate(R.layout.item_class_exact_search_result_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The class number text is left blank when class_id is 0.
            holder.tvClassNo.setText("班号：" + (entity.class_id == 0 ? "" : entity.class_no));
            holder.tvClassName.setText("班级：" + (entity.class_name == null ? "" : entity.class_name));
            holder.tvSchoolName.setText("学校：" + (entity.school_name == null ? "" : entity.school_name));
            // Only the count is wrapped in the font tag, so only the number appears in orange.
            holder.tvStudentCount.setText(Html.fromHtml("已加入：<font color=\"#ff7800\">" + entity.student_count + "</font>人"));
            // The position is stored on the button so the shared click listener can find which row
            // was tapped.
            holder.btnJoin.setTag(position);
            // The button is disabled on the user's current class, so a user cannot rejoin the
            // class they are already in.
            holder.btnJoin.setEnabled(entity.class_id != OwnApplicationLike.getUserInfo().class_id);
            holder.btnJoin.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) { //选择班级加入

            int position = (Integer) v.getTag();
            ClassInfoEntity classInfoEntity = getEntity(position);
            // A missing teacher name, or the literal placeholder value, picks the simpler
            // confirmation dialog; a named teacher picks EnterInfoDialog with 0 as its second
            // argument.
            if (TextUtils.isEmpty(classInfoEntity.teacher_name) || classInfoEntity.teacher_name.equals("无")) {
                ChooseClassConfirmDialog.newInstance(classInfoEntity)
                        .showDialog(ExactSearchClassActivity.this);
            } else {
                EnterInfoDialog.newInstance(classInfoEntity, 0)
                        .showDialog(ExactSearchClassActivity.this);
            }


        }

        class ViewHolder {
            @ViewInject(R.id.tv_class_code)
            TextView tvClassNo;

            @ViewInject(R.id.tv_class_name)
            TextView tvClassName;

            @ViewInject(R.id.tv_school_name)
            TextView tvSchoolName;

            @ViewInject(R.id.tv_student_count)
            TextView tvStudentCount;

            @ViewInject(R.id.btn_join)
            Button btnJoin;


            public ViewHolder(View convertView) {
                ViewUtils.inject(this, convertView);
            }
        }
    }

}
