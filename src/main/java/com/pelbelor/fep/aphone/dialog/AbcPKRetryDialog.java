/*
 * Offers a back-or-continue choice and reports it through RetryCallback as RESULT_BACK or
 * RESULT_CONTINUE. newInstance stores a title in the arguments and onCreate reads it back.
 * onCreateDialog builds a dimmed dialog at 80% of the screen width, injects the two buttons and
 * registers the fragment as their click listener.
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
 * ABC对战重做
 */
public class AbcPKRetryDialog extends BaseDialogFragment {

    /**
     * These are the values passed to onResult: 0 for the back button and 1 for continue.
     */
    public static final int RESULT_BACK = 0;
    public static final int RESULT_CONTINUE = 1;

    @ViewInject(R.id.tv_Continue)
    Button continueButton;
    @ViewInject(R.id.tv_back)
    Button backButton;

    private Dialog mDialog;
    private View contentView;
    private RetryCallback callback;

    private String titleStr;

    /**
     * 创建
     */
    public static AbcPKRetryDialog newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        AbcPKRetryDialog dialog = new AbcPKRetryDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    public AbcPKRetryDialog setCallback(RetryCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the dialog must be created through
        // newInstance.
        titleStr = getArguments().getString("title");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is cached so later calls return the same instance. On a 1080 pixel wide
        // screen the width becomes 864.
        if (mDialog == null) {
            mDialog = new Dialog(getActivity(), R.style.dim_dialog);
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pk_retry, null);
            mDialog.setContentView(contentView);

            Window window = mDialog.getWindow();
            int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = (int) (mScreenWidth * 0.8);
            window.setAttributes(lp);
            // Injection must come before initComponentEvent, which sets listeners on the injected
            // buttons.
            ViewUtils.inject(this, window.getDecorView());

            initComponentEvent();
            initComponentValue();
        }
        return mDialog;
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
        // Both the report and dismiss sit inside this check, so without a callback neither button
        // closes the dialog.
        if (callback != null) {
            if (v.getId() == R.id.tv_back) {
                callback.onResult(RESULT_BACK);
            } else if (v.getId() == R.id.tv_Continue) {
                callback.onResult(RESULT_CONTINUE);
            }
            dismiss();
        }
    }

    public interface RetryCallback {

        void onResult(int result);
    }
}
