/*
 * Shows a short message with left and right choices and a close icon, and reports the chosen side
 * through ClickCallback. The Builder's content and labels go into the fragment arguments through
 * newInstance, while the callback is attached directly to the instance. onCreate reads the strings
 * back, and onCreateDialog sizes the dimmed window, injects the views and fills them. Every click
 * ends by dismissing the dialog.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTextView;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;

/**
 * 简单的带有左右两个选择的弹窗,用来弹出一些简单的提示
 */
public class AbcSimpleDialog extends BaseDialogFragment {

    /**
     * onResult receives 0 for the left label and 1 for the right; the close icon reports nothing.
     */
    public static final int RESULT_LEFT = 0;
    public static final int RESULT_RIGHT = 1;

    @ViewInject(R.id.tv_content)
    ABCTimeTextView contentText;
    @ViewInject(R.id.tv_left)
    ABCTimeTextView leftText;
    @ViewInject(R.id.tv_right)
    ABCTimeTextView rightText;
    @ViewInject(R.id.iv_close)
    ImageView closeButton;

    private Dialog mDialog;
    private View contentView;

    /**
     * The callback is kept only in this field, so it is lost if the system recreates the fragment
     * from its arguments.
     */
    private ClickCallback callback;//弹窗监听,点击会有不同的返回

    private String subtitle;
    private String content = "";
    private String left_str = "";
    private String right_str = "";

    /**
     * 创建
     */
    public static AbcSimpleDialog newInstance(Builder builder) {
        // Only the content and the two labels are stored. The Builder's title field has no setter
        // and is not passed on.
        Bundle bundle = new Bundle();
        bundle.putString("content", builder.content);
        bundle.putString("left_str", builder.leftStr);
        bundle.putString("right_str",builder.rightStr);

        AbcSimpleDialog dialog = new AbcSimpleDialog();
        dialog.callback = builder.callback;
        dialog.setArguments(bundle);
        return dialog;
    }

    public AbcSimpleDialog setCallback(ClickCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getString returns null for any text the Builder never set, which replaces the
        // empty-string defaults above.
        content = getArguments().getString("content");
        left_str = getArguments().getString("left_str");
        right_str = getArguments().getString("right_str");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDialog == null) {
            mDialog = new Dialog(getActivity(), R.style.dim_dialog);
            contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_simple_abc, null);
            mDialog.setContentView(contentView);

            Window window = mDialog.getWindow();
            int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = mScreenWidth;
            // Height is 63% of the full width: 1080 pixels gives 680.4, which truncates to 680.
            lp.height = (int) (lp.width * 0.63);
            window.setAttributes(lp);
            ViewUtils.inject(this, window.getDecorView());

            initComponentEvent();
            initComponentValue();
        }
        return mDialog;
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // The texts are set here, after injection, because the view fields stay null until inject
        // runs.
        contentText.setText(content);
        leftText.setText(left_str);
        rightText.setText(right_str);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // A missing callback only skips the report; dismiss below still closes the dialog on any
        // click, including the close icon.
        if (callback != null) {
            if (v.getId() == R.id.tv_left) {
                callback.onResult(RESULT_LEFT);
            } else if (v.getId() == R.id.tv_right) {
                callback.onResult(RESULT_RIGHT);
            } else if (v.getId() == R.id.iv_back) {

            }
        }
        dismiss();
    }

    public interface ClickCallback{
        void onResult(int result);
    }

    /**
     * Every field starts as null, and the callback set here is copied onto the dialog by
     * newInstance rather than stored in the arguments.
     */
    public static class Builder {
        private String title;
        private String content;
        private String leftStr;
        private String rightStr;
        private ClickCallback callback;

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }
        public Builder setLeft(String left_str) {
            this.leftStr = left_str;
            return this;
        }
        public Builder setRight(String right_str) {
            this.rightStr = right_str;
            return this;
        }
        public Builder setCallback(ClickCallback callback) {
            this.callback = callback;
            return this;
        }
        public AbcSimpleDialog build() {
            return AbcSimpleDialog.newInstance(this);
        }
    }
}
