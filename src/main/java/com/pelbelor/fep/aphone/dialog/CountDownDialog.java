/*
 * Shows a dialog that cannot be closed with Back and counts 3, 2, 1 with a pulsing scale
 * animation. It then zooms the background out, hides itself and calls an optional finish listener.
 * start() builds the shared animation once, shows the dialog and launches a background thread that
 * posts one step to the handler every 700 ms. The posted runnables do all of the view work on the
 * handler's thread. stop() interrupts that thread, clears the animation and dismisses the dialog.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.pelbelor.gjyy.aphone.R;

public class CountDownDialog extends Dialog {
    private TextView timeView;
    private View backgroundView;
    private AnimationSet animationSet;
    private Thread countThread;
    private OnFinishListener finishListener;

    /**
     * Made with the no-argument constructor, so it binds to the looper of the thread that builds
     * the dialog. Posted steps run on that thread and touch views, so build the dialog on the UI
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Zero means no background override. Only the three-argument constructor sets it, and it does
     * so before initView reads it.
     */
    private int backgroundRes;

    public CountDownDialog(Context context) {
        super(context);
        initView();
    }

    public CountDownDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    public CountDownDialog(Context context, int theme, int backgroundRes) {
        super(context, theme);
        this.backgroundRes = backgroundRes;
        initView();
    }

    public CountDownDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    /**
     * Every constructor calls this after super, so the content view uses the chosen theme.
     */
    private void initView() {
        setCancelable(false);
        setContentView(R.layout.newdialog_time_count_down);
        timeView = (TextView) findViewById(R.id.tv_time_count);
        backgroundView = findViewById(R.id.rl_time_count_bg);
        if (backgroundRes != 0) {
            backgroundView.setBackgroundResource(backgroundRes);
        }
    }

    public interface OnFinishListener {
        void onFinish();
    }


    public void start() {
        // "3" is shown right away so the dialog never opens empty. The first posted step sets it
        // again and starts the pulse.
        timeView.setText("3");
        timeView.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);

        // Built on the first start() only and reused afterwards. The view scales from 1 to 1.6
        // over 350 ms while accelerating, then from 350 ms scales by 0.625 while decelerating.
        // Since 1.6 × 0.625 = 1.0, the view is back at its own size after 700 ms, matching the
        // thread's sleep, so each digit gets one full pulse. AnimationSet(false) lets each child
        // keep its own interpolator.
        if (animationSet == null) {
            animationSet = new AnimationSet(false);
            Animation aaDown = new ScaleAnimation(1f, 1.6f, 1f, 1.6f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            Animation aaUp = new ScaleAnimation(1f, 0.625f, 1f, 0.625f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            aaDown.setDuration(350);
            aaDown.setInterpolator(new AccelerateInterpolator());
            aaUp.setInterpolator(new DecelerateInterpolator());
            aaUp.setDuration(350);
            aaUp.setStartOffset(350);

            animationSet.addAnimation(aaDown);
            animationSet.addAnimation(aaUp);
        }
        show();

        // Posts "3", "2", "1" and "0" at about 0, 700, 1400 and 2100 ms. Each start() makes a new
        // thread, and the field keeps only the latest one for stop().
        countThread = new Thread() {
            @Override
            public void run() {
                for (int i = 3; i >= 0; i--) {
                    final String text = String.valueOf(i);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // "0" is never displayed. Instead the background zooms to 1.7 over 200
                            // ms. When that ends, at about 2300 ms, the views are hidden, the
                            // dialog is dismissed and then the listener is called.
                            if (text.equals("0")) {
                                Animation aa = new ScaleAnimation(1f, 1.7f, 1f, 1.7f,
                                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                aa.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        timeView.setVisibility(View.GONE);
                                        backgroundView.setVisibility(View.GONE);
                                        CountDownDialog.this.dismiss();
                                        if (finishListener != null) {
                                            finishListener.onFinish();
                                        }
                                    }
                                });
                                aa.setInterpolator(new AccelerateInterpolator(1f));
                                aa.setDuration(200);
                                backgroundView.startAnimation(aa);
                            } else {
                                timeView.setText(text);
                                backgroundView.startAnimation(animationSet);
                            }
                        }
                    });
                    try {
                        // An interrupt from stop() lands here and ends the loop. A step that was
                        // already posted still runs on the handler's thread.
                        Thread.sleep(700);
                    } catch (InterruptedException e) {
                        CountDownDialog.this.dismiss();
                        break;
                    }
                }
            }
        };
        countThread.start();
    }

    /**
     * Also works before start(): countThread is then null, so the views are only hidden and the
     * dialog dismissed.
     */
    public void stop() {
        if (countThread != null) {
            countThread.interrupt();
        }
        backgroundView.clearAnimation();
        timeView.setVisibility(View.GONE);
        backgroundView.setVisibility(View.GONE);
        dismiss();
    }

    /**
     * Optional; if it is null, it is skipped when the count ends.
     */
    public void setOnFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

}
