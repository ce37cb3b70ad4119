/*
 * ImageView used as a hold-to-record button. It does not track the finger for the delete zone
 * itself. getDeleteBottom and setInDeleteZone expose that boundary and the selected state, and the
 * pulse is started and stopped from outside. After normal handling, dispatchTouchEvent reports
 * every up or cancel to the listener, whether or not the view consumed the gesture.
 */
package com.pelbelor.fep.aphone.ui.abctime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * 按住录音按钮：录音时一张一缩；手指上移到删除区（按钮上方）时为选中状态，表示松手取消
 */
public class RecordView extends ImageView {
    private TouchEndListener touchEndListener;

    public interface TouchEndListener {
        void onTouchEnd();
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchEndListener(TouchEndListener listener) {
        this.touchEndListener = listener;
    }

    /** 删除区的下沿（屏幕坐标）：按钮上沿往上 60dp */
    public int getDeleteBottom() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Worked in screen pixels. A button top at y 1500 with density 3 gives 1500 − 180 = 1320.
        return location[1] - Math.round(60 * getResources().getDisplayMetrics().density);
    }

    public void setInDeleteZone(boolean inDeleteZone) {
        setSelected(inDeleteZone);
    }

    public void startRecordAnim() {
        // Scales between 100% and 115% around the centre, 500ms each way, until clearAnimation
        // stops it.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(500);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        startAnimation(pulse);
    }

    public void stopRecordAnim() {
        clearAnimation();
        // Also leaves the delete-zone state, so the next recording starts unselected.
        setSelected(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // super runs first, so the view's own handling of the event is finished before the
        // listener is told.
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && touchEndListener != null) {
            touchEndListener.onTouchEnd();
        }
        return handled;
    }
}
