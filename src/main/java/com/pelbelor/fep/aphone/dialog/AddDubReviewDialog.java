/*
 * Shows a bottom dialog where the user writes a comment on one dub, identified by the dub id
 * passed to newInstance. Suggested phrases from the argument list appear as tags, and tapping a
 * tag appends its text to the input. Submitting sends ADD_DUB_COMMENT_REQUEST with the dub id and
 * the trimmed text, and this dialog handles the reply as the request callback. On a successful
 * reply it builds a DubCommentEntity from the current user's info and the id the server returned.
 * It then posts that entity in a DubCommentEvent, clears the input and dismisses.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Selection;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.dubbing.DubCommentEntity;
import com.pelbelor.fep.aphone.event.DubCommentEvent;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;
import com.zhy.view.flowlayout.TagView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.EditText;
import com.pelbelor.gjyy.aphone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import zhl.common.base.BaseDialogFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class AddDubReviewDialog extends BaseDialogFragment implements RequestCallback {
    @ViewInject(R.id.iv_close) ImageView closeIcon;
    @ViewInject(R.id.fl_suggest) TagFlowLayout suggestFlow;
    @ViewInject(R.id.et_review) EditText reviewInput;
    @ViewInject(R.id.btn_submit) Button submitButton;

    /**
     * Bundle keys written by newInstance and read back in onCreate, so the two must stay in step.
     */
    private static final String ARG_DUB_ID = "DUB_ID";
    private static final String ARG_TAG_LIST = "TAG_LIST";

    private int dubId;
    private List<String> tagList;
    private Dialog dialog;

    /**
     * Create the dialog only through this method, because onCreate reads both values from the
     * arguments Bundle set here; a bare constructor leaves getArguments() null.
     */
    public static AddDubReviewDialog newInstance(int dubId, ArrayList<String> tagList) {
        Bundle args = new Bundle();
        args.putInt(ARG_DUB_ID, dubId);
        args.putSerializable(ARG_TAG_LIST, tagList);
        AddDubReviewDialog dialog = new AddDubReviewDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dubId = getArguments().getInt(ARG_DUB_ID);
        tagList = getArguments().getStringArrayList(ARG_TAG_LIST);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built once and cached, so a later onCreateDialog call returns the same
        // instance with its injected views and listeners already in place.
        if (null == dialog) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.dialog_add_dub_review);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Outside touches, the back key and the fragment's own cancel flag are all turned off,
            // so the dialog closes only through the close icon or a successful submit.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            setCancelable(false);
            // Injection must run before initComponentEvent and initComponentValue, because both
            // use the @ViewInject fields, which stay null until this call.
            ViewUtils.inject(this, dialog.getWindow().getDecorView());
            initComponentEvent();
            initComponentValue();
        }
        return dialog;
    }

    @Override
    public void initComponentEvent() {
        closeIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        setupTagAdapter();
    }

    private void setupTagAdapter() {
        suggestFlow.setAdapter(new TagAdapter<String>(tagList) {
            @Override
            public View getView(FlowLayout parent, int position, String s) {
                TextView tagView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.item_add_dub_review_tag, parent, false);
                tagView.setText(s);
                return tagView;
            }
        });
        suggestFlow.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Focusing the input first makes the appended tag text land in the field the user
                // is editing.
                reviewInput.requestFocus();
                TextView tagView = (TextView) ((TagView) view).getTagView();
                // When the current text plus the tag would pass 100 characters, the user gets a
                // toast about the 100-character limit.
                if (reviewInput.getText().toString().length() + tagView.getText().toString().length() > 100) {
                    toast("评论不能超过100个字");
                }
                reviewInput.append(tagView.getText().toString());
                // Moves the cursor to the end of the text so that further typing follows the
                // appended tag.
                Selection.setSelection(reviewInput.getText(), reviewInput.getText().toString().length());
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.btn_submit:
                submitReview();
                break;
        }
    }

    private void submitReview() {
        String content = reviewInput.getText().toString().trim();
        // The trimmed text must be non-empty: for example, "   " trims to "", which shows the
        // empty-comment toast and resets the field.
        if (content.length() > 0 && !content.matches("[\\s]*")) {
            // Passing this as the callback routes the server reply to onSuccess or onFailure
            // below.
            execute(RequestFactory.create(ApiRegistry.ADD_DUB_COMMENT_REQUEST, Integer.valueOf(dubId), content), this);
        } else {
            toast("评论内容不能为空！");
            reviewInput.setText("");
        }
    }

    @Override
    public void onSuccess(Request _request, Response _response) {
        hideLoadingDialog();
        if (_response.isSuccess()) {
            switch (_request.getType()) {
                case ApiRegistry.ADD_DUB_COMMENT_REQUEST:
                    DubCommentEntity comment = new DubCommentEntity();
                    // The timestamp is the device's local time at the moment the reply arrives,
                    // not a time sent by the server.
                    comment.add_time_str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    comment.if_can_del = 1;
                    comment.add_user_id = (int) OwnApplicationLike.getUserId();
                    comment.avatar_url = OwnApplicationLike.getUserInfo().avatar_url;
                    comment.content = reviewInput.getText().toString();
                    comment.dub_id = dubId;
                    // Numbers in the response map are read as Double, so an id of 123.0 becomes
                    // 123 through intValue(); a null map gives the placeholder id -1.
                    Map<String, Double> resultMap = (Map<String, Double>) _response.getData();
                    if (null != resultMap) {
                        comment.id = resultMap.get("dub_comment_id").intValue();
                    } else {
                        comment.id = -1;
                    }
                    comment.user_name = OwnApplicationLike.getUserInfo().real_name;
                    // Subscribers to DubCommentEvent receive this locally built comment, including
                    // the content as it stands in the input when the reply arrives.
                    de.greenrobot.event.EventBus.getDefault().post(new DubCommentEvent(comment));
                    reviewInput.setText("");
                    reviewInput.clearFocus();
                    dismiss();
                    break;
                default:
                    break;
            }
        } else {
            toast(_response.getMessage());
        }
    }

    @Override
    public void onFailure(Request _request, String _msg) {
        hideLoadingDialog();
        toast(_msg);
    }
}
