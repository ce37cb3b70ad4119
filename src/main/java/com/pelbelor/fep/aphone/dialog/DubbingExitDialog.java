/*
 * Asks the user whether to go back or continue from dubbing, and reports the answer to an
 * OnChoiceListener as CHOICE_BACK or CHOICE_CONTINUE before closing. The title comes in through
 * the arguments set by newInstance. The dialog and its injected buttons are built once in
 * onCreateDialog and then reused. setListener returns this, so it can be chained onto newInstance.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

/**
 * @desp 英语趣配音退出对话框
 */

public class DubbingExitDialog extends BaseDialogFragment {
    private Dialog dialog;

    private OnChoiceListener listener;
    private View contentView;
    @ViewInject(R.id.tv_Continue)
    Button continueButton;
    @ViewInject(R.id.tv_back)
    Button backButton;
    private String title;
    public static final int CHOICE_BACK = 0;
    public static final int CHOICE_CONTINUE = 1;

    /**
     * @param title 标题
     */
    public static DubbingExitDialog newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        DubbingExitDialog dialog = new DubbingExitDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    public DubbingExitDialog setListener(OnChoiceListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the arguments were set by newInstance; a fragment created without them throws
        // here.
        title = getArguments().getString("title");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_dubbing_exit, null);
            dialog.setContentView(contentView);
            Window dialogWindow = dialog.getWindow();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            // The dialog is 80% of the screen width, e.g. a 1080 px wide screen gives 864 px.
            p.width = (int) (screenWidth * 0.8);
            dialogWindow.setAttributes(p);

            // Injection has to come before initComponentEvent, which uses the injected buttons.
            ViewUtils.inject(this, dialogWindow.getDecorView());
            initComponentEvent();
            initComponentValue();
        }

        return dialog;
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        continueButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // With no listener set, a click neither reports a choice nor dismisses, so the dialog
        // stays open.
        if (null != listener) {
            if (v.getId() == R.id.tv_back) {
                listener.onChoice(CHOICE_BACK);
            } else if (v.getId() == R.id.tv_Continue) {
                listener.onChoice(CHOICE_CONTINUE);
            }
            dismiss();
        }
    }

    /**
     * Receives CHOICE_BACK or CHOICE_CONTINUE, depending on which button was tapped.
     */
    public interface OnChoiceListener {
        void onChoice(int type);
    }
}
