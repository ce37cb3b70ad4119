/*
 * Image button that drives press-and-hold recording. Pressing shows a dialog and starts evaluation
 * through the injected RecordStrategy. Sliding up marks the take as cancelled, and releasing stops
 * it and then either cancels or parses the result. setRecordStrategy and setEvaluateText are
 * expected before the first touch, because onTouchEvent uses the strategy and text directly. The
 * dialog and its ClipDrawable are created lazily on the first press, so setDialogImage relies on a
 * press having happened.
 */
package com.velvalix.booksdk.XunFei.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.velvalix.booksdk.R;
import com.velvalix.booksdk.XunFei.callback.RecordStrategy;

public class RecordButton extends AppCompatImageButton {
    private Context context;
    //触摸按下时 手指所在Y坐标
    private float downY;
    //是否取消录音
    private boolean isCanceled = false;
    //录音时展示的Dialog
    private Dialog mRecordDialog;
    //更改图片显示
    private ImageView dialogImg;

    private ImageView dialogImg2;

    private ClipDrawable clipDrawable;

    private RecordStrategy recordStrategy;
    //评测文本

    private String word;
    //拼音文本
    private String pinYin;

    public void setRecordStrategy(RecordStrategy recordStrategy) {
        this.recordStrategy = recordStrategy;
    }

    public RecordButton(Context context) {
        super(context);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            //手指触摸 录制按钮 时 录音
            case MotionEvent.ACTION_DOWN:
                // The dialog is built here, before evaluation starts, so level updates arriving
                // through setDialogImage find the clip drawable.
                showVoiceDialog(0);
                downY = event.getY();
                recordStrategy.startEvaluate(word, pinYin);
                break;
            case MotionEvent.ACTION_UP:
                // stopEvaluate always runs first; cancel or parse follows depending on the state
                // left by the last move event.
                mRecordDialog.dismiss();
                recordStrategy.stopEvaluate();
                if (isCanceled) {
                    recordStrategy.cancelEvaluate();
                } else {
                    recordStrategy.parseResult();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float moveY = event.getY();
                // Y grows downward, so downY - moveY is how far the finger slid up. At 100 px or
                // more the take is cancelled, and at 20 or less it resumes, which includes sliding
                // below the start. Between those the previous state stays: down at 500 and moved
                // to 430 gives 70 and changes nothing.
                if (downY - moveY >= 100) {
                    //取消录音
                    isCanceled = true;
                    showVoiceDialog(1);
                }
                if ((downY - moveY) <= 20) {
                    //继续录音
                    isCanceled = false;
                    showVoiceDialog(0);
                }
                break;
        }
        return true;
    }

    private void showVoiceDialog(int state) {
        if (mRecordDialog == null) {
            mRecordDialog = new Dialog(context, R.style.record_dialog);
            mRecordDialog.setContentView(R.layout.dialog_record);
            dialogImg = (ImageView) mRecordDialog.findViewById(R.id.record_dialog_img);
            dialogImg2 = (ImageView) mRecordDialog.findViewById(R.id.record_dialog_img2);
            clipDrawable = (ClipDrawable) dialogImg2.getDrawable();
        }
        // Both states set the same empty-microphone image.
        switch (state) {
            case 0:
            case 1:
                dialogImg.setImageResource(R.drawable.micro_phone_empty);
        }
        mRecordDialog.show();
    }

    //录制时按等级更新话筒图片的裁剪进度
    public void setDialogImage(int level) {
        // Maps level 0..30 onto ClipDrawable's 0..10000 range, so level 15 gives 5000 (half shown)
        // and level 30 gives 10000.
        clipDrawable.setLevel((int) (level * 10000.0 / 30.0));
    }

    /**
     * Stored for the next press and passed to startEvaluate as word and index.
     */
    public void setEvaluateText(String word, String pinYin) {
        this.word = word;
        this.pinYin = pinYin;
    }
}
