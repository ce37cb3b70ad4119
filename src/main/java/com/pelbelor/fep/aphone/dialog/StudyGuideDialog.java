/*
 * Shows a dialog, 80% of the screen wide, with a title from the arguments and two options: cancel
 * reports 0 and again reports 1 to the listener, then the dialog dismisses. setListener returns
 * the fragment so it can be chained after newInstance.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

public class StudyGuideDialog extends BaseDialogFragment {

    @ViewInject(R.id.tv_alert)
    TextView alertText;
    @ViewInject(R.id.tv_cancel)
    TextView cancelText;
    @ViewInject(R.id.tv_again)
    TextView againText;

    private String title;
    private StudyGuideListener listener;

    private Dialog dialog;
    private View contentView;


    public static StudyGuideDialog newInstance(String title) {

        Bundle args = new Bundle();
        args.putString("title", title);

        StudyGuideDialog fragment = new StudyGuideDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public StudyGuideDialog setListener(StudyGuideListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are assumed to be present, so the fragment must be created through
        // newInstance.
        title = getArguments().getString("title");
    }





    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_study_guide, null);
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
           int width = getResources().getDisplayMetrics().widthPixels;
           WindowManager.LayoutParams lp = window.getAttributes();
            // For example, a 1080 px wide screen gives a 864 px wide dialog.
            lp.width = (int) (width * 0.8);
            window.setAttributes(lp);
            // The views must be injected before initComponentEvent and initComponentValue, which
            // use them.
            ViewUtils.inject(this, window.getDecorView());
            initComponentEvent();
            initComponentValue();

        }
        return dialog;
    }


    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        againText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        alertText.setText(title);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // With no listener, clicks return here and the dialog stays open.
        if (listener == null) return;
        if (v.getId() == R.id.tv_cancel) {
            listener.onOptionSelected(0);
        } else if (v.getId() == R.id.tv_again) {
            listener.onOptionSelected(1);
        }
        // Once a listener is set, any click routed here dismisses the dialog, after the listener
        // has been told which option was chosen.
        dismiss();
    }

    public interface StudyGuideListener {
        void onOptionSelected(int optionId);
    }
}
