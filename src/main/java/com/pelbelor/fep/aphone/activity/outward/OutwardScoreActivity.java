/*
 * Shows the outcome of a round from four intent extras: stars, right count, total count and gold.
 * A round progress bar counts up to the percentage answered correctly, and the score, total and
 * star rating are filled in. A success or fail sound plays after a delay, and the gold text floats
 * up if any gold was won. The star count selects the layout: 0 shows a tip with the number of
 * correct answers needed plus retry, 3 shows the perfect image and hides retry, and other values
 * keep only retry. Retry hands control to LessonPlayer.restart, while next and back just finish.
 */
package com.pelbelor.fep.aphone.activity.outward;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.ui.normal.RoundProgressBar;
import com.pelbelor.fep.aphone.util.LessonPlayer;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.Response;

public class OutwardScoreActivity extends ForegroundStatActivity implements
		RequestCallback {

	@ViewInject(R.id.tv_back)
	private ImageButton backButton;

	@ViewInject(R.id.progress)
	private RoundProgressBar progressView;

	@ViewInject(R.id.tv_score)
	private TextView scoreText;

	@ViewInject(R.id.tv_total_score)
	private TextView totalScoreText;

	@ViewInject(R.id.rb_stars)
	private RatingBar ratingBar;

	@ViewInject(R.id.tv_fail_tip)
	private TextView failTipText;

	@ViewInject(R.id.iv_perfect)
	private ImageView perfectImage;

	@ViewInject(R.id.tv_reward_gold)
	private TextView rewardGoldText;

	@ViewInject(R.id.btn_retry)
	private Button retryButton;

	@ViewInject(R.id.btn_next)
	private Button nextButton;

	private SoundPool soundPool;
	private int successSoundId;
	private int failSoundId;

	private int starCount;
	private int rightCount;
	private int totalCount;
	private int goldReward;

	/**
	 * animatedProgress climbs toward targetProgress one step per handler message.
	 */
	private int animatedProgress;
	private int targetProgress;


	/**
	 * Each message adds 1 and re-posts itself 8 ms later until the target is passed. A target of
	 * 70 therefore takes about 70 steps, roughly 560 ms after the first message.
	 */
	Handler progressHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (++animatedProgress <= targetProgress) {
				progressView.setProgress(animatedProgress);
				sendEmptyMessageDelayed(0, 8);
			}
		}
	};


	public static void start(Context context, int star, int rightQCount, int totalQCount, int getGold) {
		Intent intent = new Intent(context, OutwardScoreActivity.class);
		intent.putExtra("star", star);
		intent.putExtra("rightQCount", rightQCount);
		intent.putExtra("totalQCount", totalQCount);
		intent.putExtra("getGold", getGold);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.ow_score_activity);
		ViewUtils.inject(this);

		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		starCount = getIntent().getIntExtra("star", 0);
		rightCount = getIntent().getIntExtra("rightQCount", 0);
		// Total defaults to 1 when the extra is missing, keeping the percentage division below
		// defined.
		totalCount = getIntent().getIntExtra("totalQCount", 1);
		goldReward = getIntent().getIntExtra("getGold", 0);

		// 使动画更生动
		progressView.setMax(100);
		// Float division, then truncation: 7 right of 9 gives 77.7, shown as 77.
		targetProgress = (int) (rightCount * 100.0F / totalCount);
		progressHandler.sendEmptyMessageDelayed(0, 800);

		// 初始化声音
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		successSoundId = soundPool.load(this, R.raw.ow_result_success, 1);
		failSoundId = soundPool.load(this, R.raw.ow_result_fail, 1);

		// 显示星星数
		ratingBar.setRating(starCount);
		// 显示分数
		scoreText.setText(rightCount + "");
		// 显示总的总分数
		totalScoreText.setText("（满分" + totalCount + "）");
		// 获得的金币奖励
		rewardGoldText.setText("+" + String.valueOf(goldReward / 100));
		// Kept hidden until the animation starts, and hidden again when it ends.
		rewardGoldText.setVisibility(View.GONE);

		// 执行动画
		if (goldReward != 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					playRewardGoldAnimation();
				}
			}, 1000);
		}

		if (starCount == 0) {
			// The pass mark is 80% of the total rounded up. target is the floor, and a nonzero
			// remainder of total*8/10 adds one. With 9 questions, 7.2 floors to 7 and 72%10=2, so
			// the tip says 8; with 10 it says 8.
			int target = (int) (totalCount * 0.8f);
			Spanned tip;
			if (totalCount  * 8 % 10 != 0) {
				tip = Html.fromHtml("还需再努力<br>本关卡至少要答对 <font color='#ff6c00'>"
						+ (target + 1) + "</font> 道题目才能通过");
			} else {
				tip = Html.fromHtml("还需再努力<br>本关卡至少要答对 <font color='#ff6c00'>"
						+ target + "</font> 道题目才能通过");
			}
			failTipText.setText(tip);
			perfectImage.setVisibility(View.GONE);
			retryButton.setVisibility(View.VISIBLE);
			playSound(failSoundId);
		} else if (starCount == 3) {
			failTipText.setVisibility(View.GONE);
			perfectImage.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE, so the button's space stays in the layout.
			retryButton.setVisibility(View.INVISIBLE);
			playSound(successSoundId);
		} else {
			failTipText.setVisibility(View.GONE);
			perfectImage.setVisibility(View.GONE);
			retryButton.setVisibility(View.VISIBLE);
			playSound(successSoundId);
		}
	}

	/**
	 * Plays the sample 500 ms after the call, through the base class handler.
	 */
	private void playSound(final int id) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				soundPool.play(id, 1, 1, 0, 0, 1);
			}
		}, 500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.btn_next:
			finish();
			break;
		case R.id.btn_retry:
			// LessonPlayer restarts the round and receives this activity as its argument.
			LessonPlayer.getInstance().restart(this);
			break;
		}
	}

	/**
	 * Moves the gold text 650 px upward while fading it to 0.3 alpha over 3 seconds. Both
	 * animations share one interpolator because the set is built with true.
	 */
	private void playRewardGoldAnimation() {
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0F,
				0.0F, 0.0F, -650.0F);
		AlphaAnimation alpha = new AlphaAnimation(1, 0.3f);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(3000);
		animationSet.addAnimation(translateAnimation);
		animationSet.addAnimation(alpha);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				rewardGoldText.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				rewardGoldText.setVisibility(View.GONE);
			}
		});
		rewardGoldText.startAnimation(animationSet);
	}

	@Override
	public void onSuccess(Request w_request, Response w_response) {
		hideLoadingDialog();
		// No request type is handled on success; a failed response is shown as a toast.
		if (w_response.isSuccess()) {
			switch (w_request.getType()) {
			default:
				break;
			}
		} else {
			toast(w_response.getMessage());
			hideLoadingDialog();
		}
	}

	@Override
	public void onFailure(Request w_request, String w_errorReason) {
		hideLoadingDialog();
		toast(w_errorReason);
	}
}
