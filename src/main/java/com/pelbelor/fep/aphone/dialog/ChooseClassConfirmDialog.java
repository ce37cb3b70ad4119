/*
 * Confirms a request to join a class, choosing one of three layouts from the class info passed to
 * newInstance. A class with no admin, no students and no teacher gets an informational layout and
 * joins directly. A class with a teacher requires the user to type that teacher's name, and any
 * other class asks for an application message. Two flags decide the layout, the prefilled text and
 * the confirm action: isEmptyClass is stored in the arguments, and hasTeacher is recomputed in
 * onCreate. Results leave through EventBus as a UserInfoEvent carrying the same ClassInfoEntity.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.event.UserInfoEvent;
import com.pelbelor.fep.aphone.entity.ClassInfoEntity;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseDialogFragment;

public class ChooseClassConfirmDialog extends BaseDialogFragment {

  private Dialog dialog;

  @ViewInject(R.id.tv_tip1)
  private TextView tipOneView;

  @ViewInject(R.id.tv_tip2)
  private TextView tipTwoView;

  @ViewInject(R.id.et_msg)
  private EditText messageInput;

  @ViewInject(R.id.btn_cancle)
  Button cancelButton;

  @ViewInject(R.id.btn_go)
  Button goButton;

  /**
   * Deserialized from the arguments in onCreate; its applay_msg is overwritten here before the
   * entity is posted.
   */
  private ClassInfoEntity classInfo;

  // 班级是否人员全部为空
  private boolean isEmptyClass;

  /**
   * True when teacher_name is neither blank nor the literal 无. It can never be true together with
   * isEmptyClass, because that flag requires the teacher to be absent.
   */
  private boolean hasTeacher;

  public static ChooseClassConfirmDialog newInstance(ClassInfoEntity classInfo) {
    ChooseClassConfirmDialog chooseClassConfirmDialog = new ChooseClassConfirmDialog();
    // All three conditions must hold: no admin, 0 students and teacher 无 gives true, while a
    // single student makes it false.
    boolean isEmptyClass = CommonUtils.isBlank(classInfo.admin_user_name) && classInfo.student_count == 0
        && (CommonUtils.isBlank(classInfo.teacher_name) || "无".equals(classInfo.teacher_name));

    // Both values go into the arguments so they survive the fragment being recreated by the
    // framework.
    Bundle bundle = new Bundle();
    bundle.putSerializable("argument_0", classInfo);
    bundle.putBoolean("argument_1", isEmptyClass);
    chooseClassConfirmDialog.setArguments(bundle);
    return chooseClassConfirmDialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    classInfo = (ClassInfoEntity) getArguments().getSerializable("argument_0");
    isEmptyClass = getArguments().getBoolean("argument_1");
    hasTeacher = !CommonUtils.isBlank(classInfo.teacher_name) && !"无".equals(classInfo.teacher_name);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The dialog is built once and reused, so the injection and initialisation below run only on
    // the first call.
    if (dialog == null) {
      dialog = new Dialog(getActivity(), R.style.dim_dialog);
      // isEmptyClass is tested first, and the height differs per layout: 310dp for the empty
      // class, 195dp with a teacher, 230dp otherwise.
      if (isEmptyClass) {
        dialog.setContentView(R.layout.me_class_choose_confirm_dialog1);
        dialog.getWindow().getAttributes().width = CommonUtils.dpToPx(getActivity(), 315.0F);
        dialog.getWindow().getAttributes().height = CommonUtils.dpToPx(getActivity(), 310.0F);
      } else if (hasTeacher) {
        dialog.setContentView(R.layout.me_class_choose_confirm_dialog3);
        dialog.getWindow().getAttributes().width = CommonUtils.dpToPx(getActivity(), 315.0F);
        dialog.getWindow().getAttributes().height = CommonUtils.dpToPx(getActivity(), 195.0F);
      } else {
        dialog.setContentView(R.layout.me_class_choose_confirm_dialog2);
        dialog.getWindow().getAttributes().width = CommonUtils.dpToPx(getActivity(), 315.0F);
        dialog.getWindow().getAttributes().height = CommonUtils.dpToPx(getActivity(), 230.0F);
      }

      // Tapping outside does not close it; the back key is not blocked here.
      dialog.setCanceledOnTouchOutside(false);
      dialog.getWindow().setGravity(Gravity.CENTER);
      // Binds the @ViewInject fields from the dialog's views; it must run before
      // initComponentEvent, which dereferences the buttons.
      ViewUtils.inject(this, dialog.getWindow().getDecorView());
      initComponentEvent();
      initComponentValue();
    }
    return dialog;
  }

  @Override
  public void initComponentEvent() {
    cancelButton.setOnClickListener(this);
    goButton.setOnClickListener(this);
  }

  @Override
  public void initComponentValue() {
    // Reset first so that the teacher branch leaves the message empty; the other two branches fill
    // it in below or on confirm.
    classInfo.applay_msg = "";
    StringBuilder sb = new StringBuilder();

    if (isEmptyClass) {
      sb.append("<font color='#FF6C00'>您将申请加入：").append(classInfo.class_name).append("</font>");

      sb.append("<br>第一个加入班级的同学将会成为班级群主，群主将拥有众多特权，同时群主的名字会出现在班级各种排名的第一个位置！");
      tipOneView.setText(Html.fromHtml(sb.toString()));

      tipTwoView.setText(Html.fromHtml("<font color='#FF6C00'>重要提示：</font>请加入您真实所在的班级，若加入班级被同学投诉，我们将会扣除5000智慧币作为惩罚！"));

      // In the empty-class case the application text is generated from the user's real name rather
      // than typed.
      classInfo.applay_msg = OwnApplicationLike.getUserInfo().real_name + "申请加入班级";

    } else if (!hasTeacher) {
      // Prefills an editable self-introduction naming the user and the class; the teacher case
      // leaves the input blank for the teacher's name.
      messageInput.setText("");
      sb.append("我是").append(OwnApplicationLike.getUserInfo().real_name).append("，")
          .append("我申请加入").append(classInfo.class_name).append("。");
      messageInput.append(sb.toString());
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_cancle:
        dismiss();
        break;
      case R.id.btn_go:
        // Each valid path dismisses after posting; failed checks only show a toast and keep the
        // dialog open.
        if (isEmptyClass) {
          EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.JOIN_CLASS, classInfo));
          dismiss();
        } else if (hasTeacher) {
          if (CommonUtils.isBlank(messageInput.getText().toString())) {
            toast("请填写教师名称");
          } else if (!messageInput.getText().toString().trim().equals(classInfo.teacher_name.trim())) {
            toast("教师名称不正确，请重新输入");
          } else {
            EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.JOIN_CLASS, classInfo));
            dismiss();
          }
        } else {
          if (CommonUtils.isBlank(messageInput.getText().toString())) {
            toast("请填写你的申请信息");
          } else {
            // Whatever text the user left in the input becomes the message, and this path posts
            // UPDATE_CLASS rather than JOIN_CLASS.
            classInfo.applay_msg = messageInput.getText().toString();
            EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.UPDATE_CLASS, classInfo));
            dismiss();
          }
        }

        break;
    }
  }
}
