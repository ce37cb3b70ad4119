/*
 * Full-screen confirmation dialog for removing one question of a given type. The arguments carry
 * the question and the type; onCreateDialog builds and caches the dialog, injects views and wires
 * the handlers. The positive button sends a delete request. On success, a QuestionListEvent
 * holding that question and type is posted on the default EventBus and the dialog closes. Tapping
 * the root layout, pressing the negative button or a failed request also closes it.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.event.QuestionListEvent;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;

import zhl.common.base.BaseDialogFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class WrongCollectionDialog extends BaseDialogFragment implements RequestCallback {

	private static final String KEY_QUES = "QUES";
	private static final String KEY_TYPE = "TYPE";

	@ViewInject(R.id.ib_star_txt)
	TextView starTextView;
	@ViewInject(R.id.bt_negative)
	TextView negativeButton;
	@ViewInject(R.id.bt_positive)
	TextView positiveButton;

	@ViewInject(R.id.ll_bottom_buttons)
	LinearLayout bottomButtons;
	@ViewInject(R.id.ll_context)
	LinearLayout contextLayout;

	FrameLayout rootLayout;

	private Dialog dialog;
	private QInfoEntity question;
	private int type;

	public static WrongCollectionDialog newInstance(QInfoEntity question, int type) {

		Bundle args = new Bundle();
		args.putSerializable(KEY_QUES, question);
		args.putSerializable(KEY_TYPE, type);
		WrongCollectionDialog fragment = new WrongCollectionDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be present, so create the fragment through newInstance.
		question = (QInfoEntity) getArguments().getSerializable(KEY_QUES);
		type = getArguments().getInt(KEY_TYPE);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.dim_dialog);
			// The root is kept in a field because initComponentEvent attaches the dismiss click to
			// it.
			rootLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.wrong_collection_ft, null);
			dialog.setContentView(rootLayout);
			dialog.getWindow().setGravity(Gravity.CENTER);

			// The window is sized to the screen width and height that CommonUtils reports.
			dialog.getWindow().getAttributes().width = CommonUtils.getScreenWidth(this.getContext());
			dialog.getWindow().getAttributes().height = CommonUtils.getScreenHeight(this.getContext());

			ViewUtils.inject(this, dialog.getWindow().getDecorView());

			// Both calls use injected views, so they must come after ViewUtils.inject; here the
			// events are wired before the values.
			initComponentEvent();
			initComponentValue();
		}
		return dialog;
	}

	@Override
	public void initComponentEvent() {
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on the root itself close the dialog. Taps handled by child views, such as
				// the buttons, do not reach it.
				dismiss();
			}
		});
	}

	@Override
	public void initComponentValue() {
		bindButtons();
	}

	private void bindButtons() {
		// Shows the button bar and routes both buttons to onClick.
		bottomButtons.setVisibility(View.VISIBLE);

		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_negative:
				dismiss();
				break;
			case R.id.bt_positive:
				// Sends the type and the question's guid; nothing else changes until the callback
				// arrives.
				Request request = RequestFactory.create(ApiRegistry.DELETE_FEEDBACK_QUESTION_REQUEST, type, question.question_guid);
				execute(request, this);
				break;
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		hideLoadingDialog();
		if (response.isSuccess()) {
			// Only the delete request is handled. The event carries a one-item list holding the
			// question that was sent.
			switch (request.getType()) {
				case ApiRegistry.DELETE_FEEDBACK_QUESTION_REQUEST:
					ArrayList<QInfoEntity> questions = new ArrayList<>();
					questions.add(question);
					de.greenrobot.event.EventBus.getDefault().post(new QuestionListEvent(questions, type));
					dismiss();
					break;
			}
		} else {
			// A refused response shows its message and keeps the dialog open, so the user can try
			// again.
			toast(response.getMessage());
		}
	}

	@Override
	public void onFailure(Request request, String message) {
		// Unlike a refused response, onFailure also closes the dialog after showing the message.
		hideLoadingDialog();
		toast(message);
		dismiss();
	}
}
