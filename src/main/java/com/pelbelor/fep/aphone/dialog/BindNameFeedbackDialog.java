/*
 * Lets a student report that someone else has claimed their name in a class roster. The roster
 * entries passed in are shown as single-select name tags. Tapping a tag records that entry and
 * fills the message box with a request built from the current user's class and name and the tapped
 * name. The feedback button posts a RosterEvent with the selected entry and the trimmed message,
 * then dismisses; nothing is sent from here directly.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Selection;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.mclass.RosterInfoEntity;
import com.pelbelor.fep.aphone.event.RosterEvent;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseDialogFragment;

public class BindNameFeedbackDialog extends BaseDialogFragment {
    @ViewInject(R.id.iv_close) ImageView closeIcon;
    @ViewInject(R.id.tv_title) TextView titleView;
    @ViewInject(R.id.fl_student) TagFlowLayout studentFlow;
    @ViewInject(R.id.et_msg) EditText messageInput;
    @ViewInject(R.id.btn_feedback) Button feedbackButton;

    public static final String ARG_DATA = "DATA";
    /**
     * 花名册列表
     */
    private List<RosterInfoEntity> rosters;
    /**
     * 学生姓名列表
     */
    private List<String> names;
    /**
     * 记录点击的学生
     */
    private RosterInfoEntity selectedRoster;
    private Dialog dialog;

    /**
     * onCreate reads the roster list from the arguments Bundle set here.
     */
    public static BindNameFeedbackDialog newInstance(ArrayList<RosterInfoEntity> data) {
        BindNameFeedbackDialog fragment = new BindNameFeedbackDialog();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            rosters = (List<RosterInfoEntity>) getArguments().getSerializable(ARG_DATA);
            // A null or empty list shows a toast saying no one has claimed a name yet and
            // dismisses right away.
            if (null == rosters || rosters.isEmpty()) {
                toast("还没有人认领过名字");
                dismiss();
            }
        }
    }

    @NonNull
    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Unlike the other dialogs, this one is rebuilt on every onCreateDialog call.
        dialog = new Dialog(getContext(), R.style.dim_dialog);
        dialog.setContentView(R.layout.mclass_bind_feedback_dialog);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // Views are injected and set up only when the window exists; otherwise the @ViewInject
        // fields stay null.
        if (null != window) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewUtils.inject(this, window.getDecorView());
            initComponentValue();
            initComponentEvent();
        }
        return dialog;
    }

    @Override
    public void initComponentValue() {
        // names is built in the same order as rosters, so a tag position indexes both lists.
        names = extractNames();
        setupStudentTags();
    }

    private List<String> extractNames() {
        List<String> nameList = new ArrayList<>();
        for (RosterInfoEntity roster : rosters) {
            nameList.add(roster.real_name);
        }
        return nameList;
    }

    private void setupStudentTags() {
        // At most one name can be selected at a time.
        studentFlow.setMaxSelectCount(1);
        studentFlow.setAdapter(new TagAdapter<String>(names) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_student_name, parent, false);
                tv.setText(s);
                return tv;
            }
        });
        studentFlow.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // The tapped position picks the matching roster entry, and the message is rebuilt
                // from scratch on each tap.
                selectedRoster = rosters.get(position);
                messageInput.setText("老师您好，我是" + OwnApplicationLike.getUserInfo().class_name + "的"
                        + OwnApplicationLike.getUserInfo().real_name + ", "
                        + "我的名字被" + names.get(position) + "认领了，请您帮忙解除绑定，谢谢老师");
                Selection.setSelection(messageInput.getText(), messageInput.getText().toString().length());
                return true;
            }
        });
    }

    @Override
    public void initComponentEvent() {
        feedbackButton.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.btn_feedback:
                // selectedRoster stays null until a tag is tapped, so pressing feedback before
                // that posts an event with a null roster.
                de.greenrobot.event.EventBus.getDefault().post(new RosterEvent(selectedRoster, messageInput.getText().toString().trim()));
                dismiss();
                break;
        }
    }
}
