/*
 * Shows teacher feedback in two parts: a list of HomeworkTeacherCommentEntity items in a
 * RecyclerView and a separate text message, each hidden when its data is empty. The data goes into
 * the arguments Bundle in newInstance, is unpacked in onCreate, and is rendered once in
 * onCreateDialog after view injection. The shared MediaPlayerController singleton is paused,
 * stopped and released as the fragment passes through its lifecycle and when it is dismissed.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.adapter.HomeworkCommentAdapter;
import com.pelbelor.fep.aphone.entity.HomeworkTeacherCommentEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;

import zhl.common.base.BaseDialogFragment;
import zhl.common.utils.DisplayUtils;

public class TeacherHintMessageDialog extends BaseDialogFragment {

    @ViewInject(R.id.tv_message_title)
    TextView titleView;

    @ViewInject(R.id.tv_message)
    TextView messageView;

    @ViewInject(R.id.iv_close)
    ImageView closeButton;

    @ViewInject(R.id.rv_leave_msg)
    RecyclerView leaveMsgList;

    @ViewInject(R.id.tv_leave_msg)
    TextView leaveMsgTitle;

    /**
     * TEACHER_MSG_KEY carries the comment list, which onCreate stores in leaveMessages, and
     * LEAVE_MSG_KEY carries the text, which it stores in message.
     */
    private static String TEACHER_MSG_KEY = "key_teacher_msg";
    private static String LEAVE_MSG_KEY = "key_teacher_leave_msg";
    private Dialog dialog;
    private ArrayList<HomeworkTeacherCommentEntity> leaveMessages;
    private String message;
    private HomeworkCommentAdapter adapter;

    public static TeacherHintMessageDialog newInstance(ArrayList<HomeworkTeacherCommentEntity> teacherMsg, String leaveMsg) {
        Bundle b = new Bundle();
        b.putSerializable(TEACHER_MSG_KEY, teacherMsg);
        b.putString(LEAVE_MSG_KEY, leaveMsg);
        TeacherHintMessageDialog dialog = new TeacherHintMessageDialog();
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both fields stay null, and initComponentValue then hides both parts.
        if (getArguments() != null) {
            leaveMessages = (ArrayList<HomeworkTeacherCommentEntity>) getArguments().getSerializable(TEACHER_MSG_KEY);
            message = getArguments().getString(LEAVE_MSG_KEY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.dialog_teacher_message);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setGravity(Gravity.CENTER);
            // Sets the window width to the full screen width in pixels, as returned by
            // DisplayUtils, directly on the window's attributes.
            dialog.getWindow().getAttributes().width = DisplayUtils.getScreenWidth(getActivity());
            // Injection must precede initComponentEvent and initComponentValue, because both use
            // the injected views.
            ViewUtils.inject(this, dialog.getWindow().getDecorView());
            initComponentEvent();
            initComponentValue();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent() {
        super.initComponentEvent();
        closeButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        super.initComponentValue();
        // A null or empty list hides leaveMsgTitle, and the layout manager and adapter are created
        // only when there are items.
        if (leaveMessages != null && leaveMessages.size() > 0) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            leaveMsgList.setLayoutManager(layoutManager);
            adapter = new HomeworkCommentAdapter(getActivity(), leaveMessages);
            leaveMsgList.setAdapter(adapter);
            leaveMsgTitle.setVisibility(View.VISIBLE);
        } else {
            leaveMsgTitle.setVisibility(View.GONE);
        }

        // An empty message hides both the title and the message view. Otherwise messageView keeps
        // its layout visibility and receives the text.
        if (!TextUtils.isEmpty(message)) {
            titleView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        } else {
            titleView.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // The player is paused here and stopped in onStop. It is released both in dismiss() and in
        // onDestroy(), which covers closing through the close icon as well as destruction by the
        // host.
        MediaPlayerController.getInstance().pause();
    }


    @Override
    public void onStop() {
        super.onStop();
        MediaPlayerController.getInstance().stop();
    }


    @Override
    public void dismiss() {
        super.dismiss();
        MediaPlayerController.getInstance().release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaPlayerController.getInstance().release();
    }
}
