/*
 * Collects either a teacher's name or a class number or phone number, depending on the type
 * argument, and turns a valid entry into an ArgsEvent on the default EventBus. newInstance packs
 * the ClassInfoEntity and the type into the arguments, and onCreate unpacks them. onCreateDialog
 * builds the dialog once, injects the views, then sets the texts and listeners for that type.
 * Teacher input is checked against the entity's teacher name, while class input is only checked
 * for its length.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.event.ArgsEvent;
import com.pelbelor.fep.aphone.entity.ClassInfoEntity;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

/**
 * @desp 填写老师姓名，或者是班号
 */

public class EnterInfoDialog extends BaseDialogFragment {
    public static final String EXTRA_CLASS = "CLASS";

    public static final String EXTRA_TYPE = "TYPE";

    public static final int TYPE_TEACHER = 0;
    public static final int TYPE_CLASS = 1;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    @ViewInject(R.id.et_teacher)
    private EditText inputView;
    @ViewInject(R.id.btn_join)
    private Button joinButton;
    @ViewInject(R.id.iv_close)
    private ImageView closeIcon;

    /**
     * Holds TYPE_TEACHER or TYPE_CLASS, and stays 0 (teacher) when no arguments were given.
     */
    private int type;
    /**
     * Only read for TYPE_TEACHER, where it must not be null.
     */
    private ClassInfoEntity classInfo;
    private Dialog dialog;

    /**
     * 初始化搜索班级对话框
     */
    public static EnterInfoDialog newInstance(ClassInfoEntity entity, int type) {
        EnterInfoDialog dialog = new EnterInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_CLASS, entity);
        bundle.putInt(EXTRA_TYPE, type);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle) {
            classInfo = (ClassInfoEntity) bundle.getSerializable(EXTRA_CLASS);
            type = bundle.getInt(EXTRA_TYPE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.dialog_enter_info);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            // Views are injected and set up only when a window exists; otherwise the injected
            // fields stay null.
            if (null != window) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ViewUtils.inject(this, window.getDecorView());
                initComponentValue();
                initComponentEvent();
            }
        }

        return dialog;
    }

    @Override
    public void initComponentValue() {
        // The title depends on TYPE_CLASS, while the button text and hint depend on TYPE_TEACHER;
        // the two agree for both defined types.
        titleView.setText(type == TYPE_CLASS ? "搜索班级" : "填写信息");
        joinButton.setText(type == TYPE_TEACHER ? "确认加入" : "下一步");
        inputView.setHint(type == TYPE_TEACHER ? "请输入老师姓名" : "请输入老师提供的班号或者手机号");
        // Class searches get a numeric keyboard, because class numbers and phone numbers are both
        // made of digits.
        inputView.setInputType(type == TYPE_CLASS ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public void initComponentEvent() {
        closeIcon.setOnClickListener(this);
        joinButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.btn_join:
                // The input is trimmed, so text made only of spaces counts as empty.
                String text = inputView.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    // 弹出提示，输入内容
                    toast("请输入内容");
                    // Clears any leftover whitespace so the hint shows again.
                    inputView.setText("");
                    return;
                }

                if (type == TYPE_TEACHER) { // 如果者为老师，则这里要比较
                    // This is an exact, case-sensitive match against the trimmed input; on success
                    // the class id is posted with code 1.
                    if (text.equals(classInfo.teacher_name)) {
                        de.greenrobot.event.EventBus.getDefault().post(new ArgsEvent(1, classInfo.class_id));
                        dismiss();
                    } else {
                        toast("您输入的结果有误");
                    }
                } else { // 班级的判断
                    // Accepts 8 or 11 characters, e.g. "12345678" or an 11-digit phone number, and
                    // rejects 10 digits. The text as entered is posted with code 0.
                    if (text.length() == 8 || text.length() == 11) {
                        de.greenrobot.event.EventBus.getDefault().post(new ArgsEvent(0, text));
                        dismiss();
                    } else {
                        toast("您输入的班号或老师的手机号有误");
                    }
                }
                break;
            default:
                break;
        }
    }
}
