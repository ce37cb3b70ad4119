/*
 * Builds a horizontal row of LessonHeaderView buttons, one per read attempt of a ReadTextEntity,
 * and routes their clicks. Callers must call setData, then buildButtons, and only then
 * updateButtons or setOnStartButtonClickListener, because the initialized flag set by buildButtons
 * gates those calls and the click handler. A click on a button with status 0, or a
 * LessonButtonEvent of type 2 arriving through EventBus while the bar is attached, goes to the
 * start listener; status 1 opens a result dialog for that attempt.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.pelbelor.fep.aphone.dialog.LessonResultDialog;
import com.pelbelor.fep.aphone.event.LessonButtonEvent;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.util.CommonUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LessonHeaderBar extends LinearLayout {
    private static final String TAG = "LessonHeaderBar";

    private List<ReadTextEntity> readTextList;
    private ReadTextEntity readTextEntity;
    private boolean initialized;

    public LessonHeaderBar(Context context) {
        super(context);
    }

    public LessonHeaderBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LessonHeaderBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(@NonNull List<ReadTextEntity> readTextList, @NonNull ReadTextEntity readTextEntity) {
        this.readTextEntity = readTextEntity;
        this.readTextList = readTextList;
    }

    public void buildButtons() {
        if (readTextList == null) {
            return;
        }

        removeAllViews();
        setOrientation(HORIZONTAL);

        LessonHeaderView button;
        // At least one button is always built, and the clamped count is written back to the entity
        // so updateButtons loops over the same number of children; a read_count of 0 becomes 1.
        int readCount = Math.max(readTextEntity.read_count, 1);

        readTextEntity.read_count = readCount;

        for (int i = 0; i < readTextEntity.read_count; i++) {
            // Slots beyond the list get a null entity; with read_count 3 and two entries, the
            // third button is built empty.
            if (i < readTextList.size())
                button = new LessonHeaderView(getContext(), readTextList.get(i));
            else
                button = new LessonHeaderView(getContext(), null);

            // The first button keeps its default params; each later one gets 34x32 dp and a 6 dp
            // left gap.
            if (i > 0) {
                LinearLayout.LayoutParams params = new LayoutParams(CommonUtils.dpToPx(getContext(), 34), CommonUtils.dpToPx(getContext(), 32));
                params.setMargins(CommonUtils.dpToPx(getContext(), 6), 0, 0, 0);

                button.setLayoutParams(params);
            }

            button.setOnClickListener(new LessonButtonClickListener(i));

            addView(button);
        }

        initialized = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attachment, so events are delivered only while the bar is in a
        // window, and unregistering on detach removes the bar from the default bus.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    public void updateButtons() {
        if (!initialized) {
            Log.e(TAG, "NotifyDataSetChanged : Not initialized");
            return;
        }

        LessonHeaderView button;

        // Assumes the children are the buttons from buildButtons in the same order, since each
        // child is cast and indexed by attempt number.
        for (int i = 0; i < readTextEntity.read_count; i++) {
            button = (LessonHeaderView) getChildAt(i);

            if (i < readTextList.size())
                button.setEntity(readTextList.get(i));
            else
                button.setEntity(null);
        }
    }

    public void onEventMainThread(LessonButtonEvent event) {
        if (event != null && event.type == 2) {
            dispatchStartClick(event.position);
        }
    }

    public void setOnStartButtonClickListener(OnStartButtonClickListener listener) {
        // A listener set before buildButtons is dropped, not stored.
        if (!initialized) {
            Log.e(TAG, "SetOnStartButtonClickListener : Not initialized");
            return;
        }

        this.startButtonListener = listener;
    }

    private OnStartButtonClickListener startButtonListener;

    private void showResultDialog(ArrayList<LessonSentenceEntity> sentences, int position) {
        LessonResultDialog dialog;
        // A score above -1 shows the plain result dialog; otherwise the position and a lesson type
        // are passed, with read_type 1 mapping to 0 and any other value to 1.
        if (readTextEntity.score > -1)
            dialog = LessonResultDialog.newInstance(sentences);
        else {
            int lessonType = readTextEntity.read_type == 1 ? 0 : 1;
            dialog = LessonResultDialog.newInstanceWithPosition(sentences, position, lessonType);
        }
        // The bar's context must be a FragmentActivity for this cast.
        dialog.showDialog((FragmentActivity) getContext());
    }

    private void dispatchStartClick(int position) {
        if (startButtonListener != null)
            startButtonListener.onStartButtonClick(position);
    }

    public void showButtonAt(int position) {
        // Only the upper bound is checked, so position must be non-negative.
        if (position < getChildCount()) {
            LessonHeaderView view = (LessonHeaderView) getChildAt(position);
            view.playFlipAnimation();
        }
    }

    public void hideButtonAt(int position) {
        if (position < getChildCount()) {
            LessonHeaderView view = (LessonHeaderView) getChildAt(position);
            view.startBlink();
        }
    }

    public void resetButtonAt(int position) {
        if (position < getChildCount()) {
            LessonHeaderView view = (LessonHeaderView) getChildAt(position);
            view.stopBlink();
        }
    }

    public int[] getFirstButtonLocation() {
        int[] location = new int[2];
        getChildAt(0).getLocationInWindow(location);
        return location;
    }

    public interface OnStartButtonClickListener {
        void onStartButtonClick(int position);
    }

    private class LessonButtonClickListener implements OnClickListener {

        private int position;

        public LessonButtonClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (!initialized) {
                Log.e(TAG, "OnLessonHeaderButtonClick : Not initialized");
                return;
            }

            int status = ((LessonHeaderView) v).getStatus();
            ArrayList<LessonSentenceEntity> sentences;

            switch (status) {
                case 0:
                    dispatchStartClick(position);
                    break;
                case 1:
                    // The attempt's user_sentence_data is cast to ArrayList, so it must hold an
                    // ArrayList of LessonSentenceEntity.
                    sentences = (ArrayList<LessonSentenceEntity>) readTextList.get(position).user_sentence_data;

                    showResultDialog(sentences, position);
                    break;
                default:
                    break;
            }
        }
    }
}
