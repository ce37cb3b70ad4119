/*
 * Collects a reason for rejecting a class application and hands it to a callback supplied by the
 * caller. Two preset buttons fill the input with canned reasons and mark themselves as selected.
 * The user may still edit the text, and submit requires it to be non-blank.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

public class ClassRejectApplyDialog extends BaseDialogFragment {

  private Dialog dialog;

  /**
   * Set only by newInstance and not stored in the arguments; submit is skipped when it is null,
   * but the dialog still closes.
   */
  private RejectReasonCallback callback;

  @ViewInject(R.id.et_msg)
  private EditText reasonInput;

  @ViewInject(R.id.btn_reject1)
  Button reject1Button;

  @ViewInject(R.id.btn_reject2)
  Button reject2Button;

  @ViewInject(R.id.btn_go)
  Button goButton;

  public static ClassRejectApplyDialog newInstance(RejectReasonCallback callback) {
    ClassRejectApplyDialog classRejectApplyDialog = new ClassRejectApplyDialog();
    classRejectApplyDialog.callback = callback;
    return classRejectApplyDialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Built once and reused; injection must precede initComponentEvent, which uses the injected
    // buttons.
    if (dialog == null) {
      // Dialog不是Fragment的子类
      dialog = new Dialog(getActivity(), R.style.dim_dialog);
      dialog.setContentView(R.layout.me_class_reject_apply_dialog);
      dialog.getWindow().getAttributes().width = CommonUtils.dpToPx(getActivity(), 315.0F);
      dialog.getWindow().getAttributes().height = CommonUtils.dpToPx(getActivity(), 300.0F);
      dialog.getWindow().setGravity(Gravity.CENTER);
      ViewUtils.inject(this, dialog.getWindow().getDecorView());
      initComponentEvent();
      initComponentValue();
    }
    return dialog;
  }

  @Override
  public void initComponentEvent() {
    goButton.setOnClickListener(this);
    reject1Button.setOnClickListener(this);
    reject2Button.setOnClickListener(this);
  }

  @Override
  public void initComponentValue() {

  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_go:
        // Blank input shows a toast and keeps the dialog open; otherwise the current text, preset
        // or typed, is passed on.
        if (CommonUtils.isBlank(reasonInput.getText().toString())) {
          toast("请填写拒绝的理由");
        } else {
          if (callback != null) {
            callback.submit(reasonInput.getText().toString());
          }
          dismiss();
        }

        break;
      case R.id.btn_reject1:
        // Only one preset is selected at a time, and choosing one replaces any existing text with
        // its canned reason.
        reject1Button.setSelected(true);
        reject2Button.setSelected(false);
        reasonInput.setText("");
        reasonInput.append("你不是我们班上的，请加入你自己的班级！");
        break;
      case R.id.btn_reject2:
        reject1Button.setSelected(false);
        reject2Button.setSelected(true);
        reasonInput.setText("");
        reasonInput.append("无法确认你的身份，请在申请的时候填写你的真实名字！");
        break;

    }

  }

  /**
   * Receives the final, non-blank reason text when the user confirms.
   */
  public interface RejectReasonCallback {
    void submit(String rejectReason);
  }

}
