/*
 * Shows a round download progress bar, optionally with a line of tip text, in a dialog that
 * touches outside it do not close. The tip goes from newInstanceWithTip into the arguments Bundle,
 * and onCreate reads it back before onCreateDialog builds the views. After that, callers push
 * values with setProgress and close the dialog with dismissDialog. The Dialog and its views are
 * kept in fields, so later onCreateDialog calls reuse them and only re-apply the key listener and
 * reset the progress to 0.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.pelbelor.fep.aphone.ui.normal.RoundProgressBar;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

/**
 * 下载进度显示Dialog----带文字说明
 */
public class DownProgressDialog extends BaseDialogFragment {
    /**
     * dismissDialog looks the dialog up by this tag, so it only removes the dialog if it was shown
     * under the same tag.
     */
    private static final String FRAGMENT_TAG = "com.fragment.dialogs.downloadProgress";
    private static final String TIP_KEY = "DOWNLOAD_TIP";
    private Dialog dialog;
    private RoundProgressBar progressBar;
    private TextView tipView;
    /**
     * Empty by default, so a dialog made with newInstance() has its tip view hidden.
     */
    private String tip = "";
    private DialogInterface.OnKeyListener keyListener;

    /**
     * 无文字提示的进度条
     */
    public static DownProgressDialog newInstance() {
        return new DownProgressDialog();
    }

    /**
     * 自定义文字提示的进度条
     */
    public static DownProgressDialog newInstanceWithTip(String tip) {
        Bundle bundle = new Bundle();
        bundle.putString(TIP_KEY, tip);
        DownProgressDialog dialog = new DownProgressDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance() sets no arguments, so in that case the empty default tip is kept.
        if (getArguments() != null) {
            tip = getArguments().getString(TIP_KEY, "");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.framework_loading_dialog);
            dialog.setContentView(R.layout.dialog_download_progress);
            progressBar = (RoundProgressBar) dialog.findViewById(R.id.rpb_download);
            tipView = (TextView) dialog.findViewById(R.id.tv_download_tip);
            if (!TextUtils.isEmpty(tip)) {
                tipView.setText(tip);
                tipView.setVisibility(View.VISIBLE);
            } else {
                tipView.setVisibility(View.GONE);
            }
            dialog.setCanceledOnTouchOutside(false);
        }
        // This sits outside the cached block, so a listener set through setOnKeyListener before
        // the dialog is shown again still takes effect.
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }

        // Each creation starts from 0 instead of showing the previous download's value.
        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        return dialog;
    }

    public void setProgress(int progress) {
        // Does nothing until onCreateDialog has created the bar, so progress values sent earlier
        // are dropped.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    public void dismissDialog(FragmentActivity activity) {
        // The fragment manager of a missing or finishing activity is never touched.
        if (null == activity || activity.isFinishing())
            return;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Lets the removal go through even after the activity's state has been saved, where a
        // plain commit would throw.
        ft.commitAllowingStateLoss();
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        this.keyListener = onKeyListener;
    }
}
