/*
 * Shows a dialog that counts 3, 2, 1 over a pulsing background, then zooms the background and
 * closes itself. start() builds the pulse once, shows the dialog and starts a worker thread. That
 * thread posts one step to the handler every 700 ms, and each posted step does its view work on
 * the handler's thread. stop() interrupts the worker, hides the views and dismisses the dialog.
 * initViews must run first, during construction.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.pelbelor.gjyy.aphone.R;

public class CountDownDialog2 extends Dialog {
	
	private TextView countText;
	private View background;
	
	/**
	 * Created together with the instance, so it is bound to the Looper of the thread that builds
	 * the dialog; every step the worker posts runs there.
	 */
	private Handler handler = new Handler();
	private AnimationSet animationSet;
	
	/**
	 * Zero keeps the layout's own background; only the three-argument constructor sets it, and it
	 * does so before initViews reads it.
	 */
	private int backgroundRes;
	
	private Thread thread;
	
	private CountDownListener listener;

	public CountDownDialog2(Context context) {
		super(context);
		initViews();
	}

	public CountDownDialog2(Context context, int theme) {
		super(context, theme);
		initViews();
	}

	public CountDownDialog2(Context context, int theme, int backgroundRes) {
		super(context, theme);
		this.backgroundRes = backgroundRes;
		initViews();
	}

	public CountDownDialog2(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initViews();
	}

	private void initViews(){
		setCancelable(false);
		setContentView(R.layout.dialog_time_count_down);
		countText = (TextView) this.findViewById(R.id.tv_time_count);
		background = this.findViewById(R.id.rl_time_count_bg);
		if (backgroundRes != 0) {
			background.setBackgroundResource(backgroundRes);
		}
	}
	
	public void start() {
		countText.setText("3");
		countText.setVisibility(View.VISIBLE);
		background.setVisibility(View.VISIBLE);
		if (animationSet == null) {
			animationSet = new AnimationSet(false);
			// Pulse: grow to 1.6x over 350 ms, then scale by 0.625x starting at 350 ms. Since 1.6
			// × 0.625 = 1.0, the view is back at its normal size after 700 ms.
			Animation scaleAnim1 = new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.6f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			Animation scaleAnim2 = new ScaleAnimation(1.0f, 0.625f, 1.0f, 0.625f, 
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnim1.setDuration(350);
			scaleAnim1.setInterpolator(new AccelerateInterpolator());
			scaleAnim2.setInterpolator(new DecelerateInterpolator());
			scaleAnim2.setDuration(350);
			scaleAnim2.setStartOffset(350);
			animationSet.addAnimation(scaleAnim1);
			animationSet.addAnimation(scaleAnim2);
		}
		show();
		// Posts 3, 2, 1 and 0 at about 0, 700, 1400 and 2100 ms; each 700 ms sleep matches one
		// pulse.
		thread = new Thread() {
			@Override
			public void run() {
				for (int i = 3; i >= 0; i--) {
					final String text = String.valueOf(i);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The zero step shows no new digit: it zooms to 1.7x over 200 ms, then
							// hides the views, dismisses and notifies, about 2300 ms after start.
							if (text.equals("0")) {
								Animation scaleAnim = new ScaleAnimation(1.0f, 1.7f, 1.0f, 1.7f, 
										Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
								scaleAnim.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(Animation animation) {}
									@Override
									public void onAnimationRepeat(Animation animation) {}
									@Override
									public void onAnimationEnd(Animation animation) {
										countText.setVisibility(View.GONE);
										background.setVisibility(View.GONE);
										dismiss();
										if (listener != null) {
											listener.onFinish();
										}
									}
								});
								scaleAnim.setInterpolator(new AccelerateInterpolator(1F));
								scaleAnim.setDuration(200);
								background.startAnimation(scaleAnim);
							} else {
								countText.setText(text);
								background.startAnimation(animationSet);
							}
						}
					});
					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
						dismiss();
						break;
					}
				}
			}
		};
		thread.start();
	}
	
	public void stop() {
		if (thread != null) {
			thread.interrupt();
		}
		background.clearAnimation();
		countText.setVisibility(View.GONE);
		background.setVisibility(View.GONE);
		dismiss();
	}
	
	public void setListener(CountDownListener listener) {
		this.listener = listener;
	}

	/**
	 * Called once the count completes, on the handler's thread, after dismiss.
	 */
	public interface CountDownListener {
		void onFinish();
	}
	
}
