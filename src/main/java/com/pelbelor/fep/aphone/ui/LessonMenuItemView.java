/*
 * A lesson menu row that shows which pass it is and its score, or an unfinished label when there
 * is no score; its fields are injected from the inflated layout in the constructor.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

/**
 * 课程菜单项
 *
 */
public class LessonMenuItemView extends LinearLayout
{
	@ViewInject(R.id.tv_times)
	private TextView timesText;
	@ViewInject(R.id.tv_score)
	private TextView scoreText;
	@ViewInject(R.id.tv_score_text)
	private TextView scoreLabel;
	
	public LessonMenuItemView(Context context)
	{
		this(context, null);
	}
	
	public LessonMenuItemView(Context context, @Nullable AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public LessonMenuItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initView();
	}
	
	private void initView()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.item_lesson_menu, this, true);
		ViewUtils.inject(this);
	}
	
	/**
	 * 展示第几遍
	 */
	public void setTimeCount(int timeCount)
	{
		// e.g. 3 gives 第3遍.
		timesText.setText("第" + String.valueOf(timeCount) + "遍");
	}
	
	/**
	 * 展示成绩
	 */
	public void setScore(int score)
	{
		// Only -1 means unfinished; any other value, negatives included, is shown as a number with
		// the label visible.
		if(score == -1)   //-1 表示未完成
		{
			scoreText.setText("未完成");
			scoreLabel.setVisibility(GONE);
		}
		else
		{
			scoreText.setText(String.valueOf(score));
			scoreLabel.setVisibility(VISIBLE);
		}
	}

	/**
	 * 去除图片
	 */
	public void clearScoreDrawables()
	{
		// Removes every compound drawable from the score text; setScore does not restore them.
		scoreText.setCompoundDrawables(null, null, null, null);
	}
}
