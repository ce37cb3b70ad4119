/*
 * Displays a Lottie animation from a layout and ties its controller to the activity lifecycle. The
 * controller is built in onCreate once the view is found, resumed in onResume, and paused in both
 * onPause and onStop.
 */
package com.pelbelor.fep.aphone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.airbnb.lottie.LottieAnimationView;
import com.pelbelor.fep.aphone.util.LottieAnimController;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;

public class LottieTestActivity extends BaseActivity {

	private LottieAnimationView animationView;
	private LottieAnimController lottieHelper;

	public static void start(Context context) {
		context.startActivity(new Intent(context, LottieTestActivity.class));
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lottie_test);
		animationView = (LottieAnimationView) findViewById(R.id.animation_view);
		// Runs after findViewById so the controller receives the inflated view rather than null.
		initLottie();
	}

	private void initLottie() {
		lottieHelper = new LottieAnimController(this, animationView);
		initDefaults();
	}

	private void initDefaults() {
	}

	@Override public void onPause() {
		super.onPause();
		// The controller exists here because onCreate always precedes the pause and resume
		// callbacks.
		lottieHelper.pause();
	}

	@Override protected void onResume() {
		super.onResume();
		lottieHelper.resume();
	}

	@Override public void onStop() {
		super.onStop();
		lottieHelper.pause();
	}
}
