/*
 * Centered dialog that cannot be cancelled; its single icon shows either the recording state or
 * the cancel state. setState can be called at any time, and the icon follows once the views exist.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.Window;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.gjyy.aphone.R;

/**
 * 录音提示弹窗
 */
public class RecordingDialog extends Dialog {
	/**
	 * Values accepted by setState; any other value leaves the last icon in place.
	 */
	public static final int STATE_RECORDING = 1;
	public static final int STATE_CANCEL = 2;

	@ViewInject(R.id.iv_tips)
	ImageView iconView;

	private int state = STATE_RECORDING;


	public RecordingDialog(@NonNull Context context) {
		this(context, R.style.recorder_dialog);
	}

	public RecordingDialog(@NonNull Context context, @StyleRes int themeResId) {
		super(context, themeResId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_record);

		setCanceledOnTouchOutside(false);
		setCancelable(false);
		Window window = getWindow();
		if (window != null) {
			window.setGravity(Gravity.CENTER);
			// Injection must come before initViews, which reads iconView through updateIcon.
			ViewUtils.inject(this, window.getDecorView());
			setupViews();
			initViews();
		}

		super.onCreate(savedInstanceState);
	}

	/**
	 * set up view
	 */
	public void setupViews() {

	}

	/**
	 * init view with data!
	 */
	public void initViews() {
		updateIcon();
	}

	@Override
	public void show() {
		// super.show() runs onCreate on the first show, so iconView is set before every show
		// resets the state to recording.
		super.show();
		setState(STATE_RECORDING);
	}

	public void setState(int state) {
		this.state = state;
		updateIcon();
	}

	private void updateIcon() {
		// iconView stays null until onCreate. A state set before then is kept in the field and
		// applied by initViews.
		if (iconView != null) {
			switch (state) {
				case STATE_RECORDING:
					iconView.setImageResource(R.drawable.img_abc_record_recording);
					break;
				case STATE_CANCEL:
					iconView.setImageResource(R.drawable.img_abc_record_cancel);
					break;
			}
		}
	}
}
