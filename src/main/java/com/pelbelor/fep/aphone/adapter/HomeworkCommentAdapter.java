/*
 * Shows a teacher's comments on homework, where each entry may carry a voice clip, a text note, or
 * both. Tapping a voice row streams the clip through the MediaPlayerController singleton and
 * animates that row's speaker icon. The adapter keeps the last tapped icon and its animation in
 * fields shared by all rows, so each new tap first returns the previous icon to its still image
 * and stops its animation, then starts the new one. When playback completes, the icon held in
 * those fields is reset.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelbelor.fep.aphone.entity.HomeworkTeacherCommentEntity;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

/********************************
 * 功能：老师留言Adapter
 ********************************/
public class HomeworkCommentAdapter extends BaseQuickAdapter<HomeworkTeacherCommentEntity,BaseViewHolder> {

    /**
     * Null until the first tap; afterwards they always point at the most recently tapped row's
     * icon and animation.
     */
    private AnimationDrawable mVoiceAnimationRight;
    private FrameLayout mVoiceView;
    private Context ctx;

    public HomeworkCommentAdapter(Context context, @Nullable List<HomeworkTeacherCommentEntity> data) {
        super(R.layout.item_taecher_leave_msg, data);
        ctx = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, final HomeworkTeacherCommentEntity entity) {
        final RelativeLayout rlVoiceReceiver = helper.getView(R.id.rl_voice_receiver);
        final TextView tvLeaveMsg = helper.getView(R.id.tv_leave_msg);
        final TextView tvVoiceTime = helper.getView(R.id.time);
        // Both parts are hidden first because a recycled row may still show the previous entry's
        // views; each is shown again only when its content is present.
        rlVoiceReceiver.setVisibility(View.GONE);
        tvLeaveMsg.setVisibility(View.GONE);
        // A non-empty audio_url marks an entry with a clip; the row, its click handler and the
        // duration label are set only then.
        if(entity.audio_url.length() > 0) {
            rlVoiceReceiver.setVisibility(View.VISIBLE);
            rlVoiceReceiver.setOnClickListener(v -> {
                // Resetting the previous icon before reassigning the fields ensures that only one
                // icon animates at a time.
                if (mVoiceView != null) {
                    mVoiceView.setBackgroundResource(R.drawable.voice3);
                }
                if (mVoiceAnimationRight != null && mVoiceAnimationRight.isRunning()) {
                    mVoiceAnimationRight.stop();
                }
                mVoiceView = helper.getView(R.id.voice_receiver_image);
                mVoiceView.setBackgroundResource(R.drawable.voice_play_receiver);
                // The cast needs voice_play_receiver to be an animation-list drawable, since
                // getBackground returns whatever the resource inflated to.
                mVoiceAnimationRight = (AnimationDrawable) mVoiceView.getBackground();
                mVoiceAnimationRight.start();
                // The completion callback reads the shared fields when it runs, so it resets the
                // icon tapped most recently, which may belong to a different row than this one.
                MediaPlayerController.getInstance().playStream(entity.audio_url, new PlaybackController.PlayCompleteListener() {
                    @Override
                    public void onComplete() {
                        mVoiceView.setBackgroundResource(R.drawable.voice3);
                        mVoiceAnimationRight.stop();
                    }
                }, 0);
            });
            // The duration is followed by a double prime mark, e.g. 12 is shown as 12″.
            tvVoiceTime.setText(entity.audio_duration + "″");
        }
        // The text note appears only when teacher_comment is non-empty; otherwise it stays hidden
        // from the reset above.
        if(entity.teacher_comment.length() > 0) {
            tvLeaveMsg.setVisibility(View.VISIBLE);
            tvLeaveMsg.setText(entity.teacher_comment);

        }
    }

}
