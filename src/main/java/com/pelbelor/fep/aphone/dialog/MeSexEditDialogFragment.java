/*
 * Lets the user pick a sex from two radio buttons in a centred, fixed-width dialog and reports the
 * choice to the rest of the app over the default EventBus. newInstance stores the current value in
 * the arguments, and onCreate reads it back. onCreateDialog builds the dialog once, injects the
 * views, then pre-checks the matching button. A click on either button closes the dialog and posts
 * a UserInfoEvent of type UPDATE_SEX carrying the code "1" or "2".
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.event.UserInfoEvent;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

/**
 * Description:
 * 性别编辑dialog
 */
public class MeSexEditDialogFragment extends BaseDialogFragment {

    @ViewInject(R.id.tv_top_title)
    private TextView titleView;

    @ViewInject(R.id.rg_sex)
    private RadioGroup sexGroup;
    @ViewInject(R.id.rb_sex_man)
    private RadioButton manButton;
    @ViewInject(R.id.rb_sex_women)
    private RadioButton womenButton;

    /**
     * Cached so that a second onCreateDialog call on the same instance returns the dialog already
     * built instead of inflating and wiring the views again.
     */
    private Dialog dialog;
    private String sex;
    /**
     * Captured in onCreate and used by updateSexChecked to look up the string resource compared
     * against the sex argument.
     */
    private Activity activity;

    public static MeSexEditDialogFragment newInstance(String sex) {
        MeSexEditDialogFragment dialogFragment = new MeSexEditDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("argument_0", sex);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to an empty string when the argument is absent, which updateSexChecked then
        // treats as not male.
        sex = getArguments().getString("argument_0", "");
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.me_sex_edit_dialogfragment);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().getAttributes().width = getResources().getDimensionPixelOffset(R.dimen.dialog_width);
            dialog.setCanceledOnTouchOutside(true);
            // Injection has to run before the two init calls, since both dereference the injected
            // buttons.
            ViewUtils.inject(this, dialog.getWindow().getDecorView());
            initComponentValue();
            initComponentEvent();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent() {
        manButton.setOnClickListener(this);
        womenButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        updateSexChecked();
    }

    /**
     * 更新 性别选择状态
     */
    private void updateSexChecked() {
        // The incoming value is compared with the display text in R.string.me_user_info_man, not
        // with the codes that onClick posts. Any other value, including an empty string, checks
        // the women button.
        if (activity.getResources().getString(R.string.me_user_info_man).equals(sex)) {
            manButton.setChecked(true);
            womenButton.setChecked(false);
        } else {
            manButton.setChecked(false);
            womenButton.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first for any clicked view, so it is already closing when the
        // event below is posted.
        dismiss();
        switch (v.getId()) {
            case R.id.rb_sex_man:
                EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.UPDATE_SEX, "1"));
                break;
            case R.id.rb_sex_women:
                EventBus.getDefault().post(new UserInfoEvent(UserInfoEvent.UserInfoEventType.UPDATE_SEX, "2"));
                break;
            default:
                break;
        }
    }


}
