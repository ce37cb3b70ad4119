/*
 * A press-and-hold image view that times the hold and reports the outcome with toasts. On touch
 * down it starts a 5 s delay timer, shows a centered dialog holding a fresh ImageView, and records
 * the press time. When the delay timer finishes it starts a 10.2 s timeout timer, which logs the
 * whole seconds left on each tick and shows a toast at the end. On release it cancels both timers,
 * classifies the hold by finger position and elapsed time, and dismisses the dialog.
 */
package com.pelbelor.fep.aphone.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class RecorderImageView extends AppCompatImageView {
    /**
     * Upper bound on hold time for a release to be judged. A release with touchY >= 0 after more
     * than this gets no toast.
     */
    public static final int MAX_DURATION_MS = 15500;
    /**
     * Holds of this length or less are reported as too short.
     */
    private static final int MIN_DURATION_MS = 1000;
    private Context context;

    /**
     * Static, so all instances share it, and a press on any instance overwrites it.
     */
    private static long pressTime;

    private Dialog imageDialog;
    @SuppressLint("ValidFragment")
    public class RecorderDialog extends DialogFragment {
        private TextView textView;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return null;
        }
    }

    private RecorderDialog recorderDialog = new RecorderDialog();

    public RecorderImageView(Context context) {
        this(context, null);
    }

    public RecorderImageView(Context context, @android.support.annotation.Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    private int touchThreshold;
    public RecorderImageView(Context context, @android.support.annotation.Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        this.context = context;
        // One tenth of the display height, computed once at construction. For example, a 1920 px
        // display gives 192.
        touchThreshold = ((WindowManager)(context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getHeight() / 10;

    }
    private float touchY;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Measured from the view's top edge, so a negative value means the finger is above the
        // view.
        touchY = event.getY();
        if(this != null && touchY < -touchThreshold){

        }else if(this == null){

        }else{

        }
        switch (action){

            case MotionEvent.ACTION_DOWN:
                delayTimer.start();
                showImageDialog();
                //记录时间
                pressTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_UP:
                delayTimer.cancel();
                timeoutTimer.cancel();
                // Examples: a release at y=20 after 3000 ms shows "success", and after 800 ms it
                // shows "too short". A release at y=-50 shows "false". A release at y=20 after
                // 16000 ms shows nothing.
                if(touchY >= 0 && System.currentTimeMillis() - pressTime <= MAX_DURATION_MS){
                    if(System.currentTimeMillis() - pressTime <= MIN_DURATION_MS){
                        Toast.makeText(context,"too short",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context,"success",Toast.LENGTH_SHORT).show();
                    }
                }else if(touchY < 0){
                    Toast.makeText(context,"false",Toast.LENGTH_SHORT).show();
                }
                // Relies on an earlier ACTION_DOWN having run showImageDialog, which creates the
                // dialog.
                imageDialog.dismiss();
                break;

            case MotionEvent.ACTION_CANCEL:
                Toast.makeText(context,"exception",Toast.LENGTH_SHORT).show();
                break;
        }
        // Returning true claims the gesture, so later MOVE, UP and CANCEL events are delivered
        // here.
        return true;
    }

    /**
     * Its ticks do nothing. It only delays the start of timeoutTimer, so the timeout phase begins
     * only if the hold lasts 5 s.
     */
    private CountDownTimer delayTimer = new CountDownTimer(5000,1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            timeoutTimer.start();
        }
    };

    private CountDownTimer timeoutTimer = new CountDownTimer(10200,1000) {
        @Override
        public void onTick(long l) {
            // The cast binds before the division, so 9800 ms remaining logs 9.
            Log.d("---fhy", "onTick: " + (int)l/1000);
        }

        @Override
        public void onFinish() {
            Toast.makeText(context,"超时",Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Reuses one Dialog across presses but gives it a new ImageView each time, replacing the
     * previous content.
     */
    private void showImageDialog(){
        pressTime = System.currentTimeMillis();
        ImageView imageView = new ImageView(context);
        if (imageDialog == null) {
            imageDialog = new Dialog(context);
        }
        imageDialog.setContentView(imageView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Gravity is set on the window's live attributes object before show().
        imageDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        imageDialog.show();
    }




}
