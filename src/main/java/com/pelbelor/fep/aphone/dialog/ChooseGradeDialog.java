/*
 * Lets the user pick a grade from a set of buttons and saves it to the server only when it differs
 * from the stored grade. Each button carries its GradeLevel as its tag. selectGrade highlights the
 * matching button and records the grade's code. Save either sends an update request, handled by
 * onSuccess and onFailure, or just posts UPDATE_GRADE. The dialog cannot be cancelled, so save is
 * the only way it closes.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.event.UserInfoEvent;
import com.pelbelor.fep.aphone.config.GradeLevel;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseDialogFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class ChooseGradeDialog extends BaseDialogFragment implements RequestCallback {

  private Dialog dialog;

  @ViewInject(R.id.btn_grade1)
  private Button grade1Button;

  @ViewInject(R.id.btn_grade2)
  private Button grade2Button;

  @ViewInject(R.id.btn_grade3)
  private Button grade3Button;

  @ViewInject(R.id.btn_grade4)
  private Button grade4Button;

  @ViewInject(R.id.btn_grade5)
  private Button grade5Button;

  @ViewInject(R.id.btn_grade6)
  private Button grade6Button;

  @ViewInject(R.id.btn_save)
  private Button saveButton;

  /**
   * Holds only the buttons currently offered, in display order; filled once in initComponentValue.
   */
  private List<Button> gradeButtons = new ArrayList<Button>();

  /**
   * Code of the chosen grade, compared with the user's grade_id on save; 0 until the first
   * selectGrade.
   */
  private int selectedGrade = 0;

  public static ChooseGradeDialog newInstance() {
    return new ChooseGradeDialog();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Built once and reused, so buttons are added to gradeButtons only on the first call.
    if (dialog == null) {
      // Dialog不是Fragment的子类
      dialog = new Dialog(getActivity(), R.style.dim_dialog);
      dialog.setContentView(R.layout.me_class_choose_grade_dialog);
      dialog.getWindow().setGravity(Gravity.CENTER);
      dialog.getWindow().getAttributes().width = CommonUtils.dpToPx(getActivity(), 315.0F);
      dialog.getWindow().getAttributes().height = CommonUtils.dpToPx(getActivity(), 345.0F);
      // Outside taps, the back key and fragment cancellation are all disabled.
      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);
      setCancelable(false);
      ViewUtils.inject(this, dialog.getWindow().getDecorView());
      initComponentEvent();
      initComponentValue();
    }
    return dialog;
  }

  @Override
  public void initComponentEvent() {
    grade1Button.setOnClickListener(this);
    grade2Button.setOnClickListener(this);
    grade3Button.setOnClickListener(this);
    grade4Button.setOnClickListener(this);
    grade5Button.setOnClickListener(this);
    grade6Button.setOnClickListener(this);
    saveButton.setOnClickListener(this);
  }

  @Override
  public void initComponentValue() {
    // Grades one and two are offered only when book_type is 1. Otherwise those buttons stay out of
    // gradeButtons and keep their layout visibility.
    if (OwnApplicationLike.getUserInfo().book_type == 1) {
      grade1Button.setTag(GradeLevel.GradeOne);
      grade2Button.setTag(GradeLevel.GradeTwo);
      grade1Button.setVisibility(View.VISIBLE);
      grade2Button.setVisibility(View.VISIBLE);
      gradeButtons.add(grade1Button);
      gradeButtons.add(grade2Button);
    }

    grade3Button.setTag(GradeLevel.GradeThree);
    grade4Button.setTag(GradeLevel.GradeFour);
    grade5Button.setTag(GradeLevel.GradeFive);
    grade6Button.setTag(GradeLevel.GradeSix);


    gradeButtons.add(grade3Button);
    gradeButtons.add(grade4Button);
    gradeButtons.add(grade5Button);
    gradeButtons.add(grade6Button);
    // Preselects the user's current grade. If that grade has no button here, nothing is
    // highlighted but selectedGrade still holds it, so saving sends no request.
    selectGrade(GradeLevel.fromCode(OwnApplicationLike.getUserInfo().grade_id));
  }

  private void selectGrade(GradeLevel grade) {
    selectedGrade = grade.getCode();
    for (Button button : gradeButtons) {
      // Tags are compared by reference, so this relies on fromCode returning the same object
      // stored as the tag.
      if (button.getTag() == grade) {
        button.setBackgroundResource(R.drawable.class_choose_grade_selected_btn);
      } else {
        button.setBackgroundResource(R.drawable.common_white_btn_selector);
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_grade1:
      case R.id.btn_grade2:
      case R.id.btn_grade3:
      case R.id.btn_grade4:
      case R.id.btn_grade5:
      case R.id.btn_grade6:
        selectGrade((GradeLevel) v.getTag());
        break;
      case R.id.btn_save:
        // If grade_id is 3 and the selection is 5, the request sends grade_id "5" with the user's
        // volume. Selecting 3 again skips the network and just posts the event.
        if (selectedGrade != OwnApplicationLike.getUserInfo().grade_id) {
          execute(RequestFactory.create(ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST,
              "grade_id", "" + selectedGrade,
              "" + OwnApplicationLike.getUserInfo().volume),
              this);
        } else {
          EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.UPDATE_GRADE));
          dismiss();
        }
        break;
    }
  }

  @Override
  public void onSuccess(Request request, Response response) {
    // On success the returned UserEntity replaces the logged-in user before UPDATE_GRADE is
    // posted, so listeners read the new grade. An unsuccessful response shows the server message
    // and leaves the dialog open.
    if (response.isSuccess()) {
      switch (request.getType()) {
        case ApiRegistry.UPDATE_STUDENT_FIELD_REQUEST:
          OwnApplicationLike.loginUser((UserEntity) response.getData());
          EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.UPDATE_GRADE));
          dismiss();
          break;

        default:
          break;
      }
    } else {
      toast(response.getMessage());
    }
    // The loading dialog is hidden on every outcome here, and the failure callback below hides it
    // too.
    hideLoadingDialog();
  }

  @Override
  public void onFailure(Request request, String message) {
    hideLoadingDialog();
    toast(message);
  }
}
