/*
 * A lesson header button that shows a golden star with the score once the entity holds a
 * recording, and a blinkable not-recorded background otherwise. updateView derives status from the
 * entity, and setEntity and refresh both go through it, so status matches the current background;
 * startBlink and stopBlink rely on that.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.ReadTextEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

/**
 * 课程头部按钮
 * 
 */
public class LessonHeaderView extends RelativeLayout {

	@ViewInject(R.id.tv_score)
	TextView scoreText;
	@ViewInject(R.id.rl_item)
	RelativeLayout itemLayout;

	public static final int STATE_NOT_RECORDED = 0;
	public static final int STATE_RECORDED = 1;

	private int status;
	private ReadTextEntity entity;

	public LessonHeaderView(Context context, @Nullable ReadTextEntity entity) {
		this(context, null, entity);
	}

	public LessonHeaderView(Context context, @Nullable AttributeSet attrs, @Nullable ReadTextEntity entity) {
		this(context, attrs, 0, entity);
	}

	public LessonHeaderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
			@Nullable ReadTextEntity entity) {
		super(context, attrs, defStyleAttr);
		this.entity = entity;
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.button_lesson_header, this, true);
		ViewUtils.inject(this);

		updateView();
	}

	private void updateView() {
		// Recorded needs a non-null entity, a score of 0 or more and non-empty user_sentence_data;
		// the score is divided by 100 with integer division, e.g. 8650 shows 86.
		if (entity != null && entity.score >= 0 && entity.user_sentence_data != null
				&& !entity.user_sentence_data.isEmpty()) {// 已完成
			status = STATE_RECORDED;
			itemLayout.setBackgroundResource(R.drawable.ic_golden_star);
			scoreText.setVisibility(VISIBLE);
			scoreText.setText(String.valueOf(entity.score / 100));
		} else {
			scoreText.setVisibility(GONE);
			status = STATE_NOT_RECORDED;
			itemLayout.setBackgroundResource(R.drawable.bg_lesson_header_buttom_not_recorded);
		}
	}

	public int getStatus() {
		return status;
	}

	public void refresh() {
		// Re-reads the entity's fields, for when they were changed in place.
		updateView();
	}

	public void setEntity(ReadTextEntity entity) {
		this.entity = entity;
		updateView();
	}

	public void playFlipAnimation() {
		// rotationY from 0 to 720 degrees: two full turns over 2 seconds, speeding up.
		com.nineoldandroids.animation.Animator anim = ObjectAnimator.ofFloat(this,"rotationY", 0.0f, 360.0f * 2);
		anim.setDuration(2000);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.start();
	}

	public void startBlink() {
		// Only the not-recorded background is cast to AnimationDrawable; the star background is
		// left alone.
		if (status == STATE_NOT_RECORDED) {
			AnimationDrawable animationDrawable = (AnimationDrawable) itemLayout.getBackground();
			animationDrawable.start();
		}
	}
	
	public void stopBlink() {
		if (status == STATE_NOT_RECORDED) {
			AnimationDrawable animationDrawable = (AnimationDrawable) itemLayout.getBackground();
			animationDrawable.stop();
			// Returns to the first frame so the stopped button looks as it did before blinking.
			animationDrawable.selectDrawable(0);
		}
	}
}
