/*
 * Shows one intro card before a practice group opens, with the icon and caption chosen by the
 * group's question_type. The Next button passes the group and source type on to
 * OutwardPracticeActivity, then closes this card. Back is ignored, so Next is the only way to
 * continue.
 */
package com.pelbelor.fep.aphone.activity.outward;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.outward.OutwardPeriodGroupEntity;
import com.pelbelor.gjyy.aphone.R;

public class QuestionTipActivity extends ForegroundStatActivity{

	private static final String KEY_SOURCE_TYPE = "source_type";
	private static final String KEY_GROUP = "group";

	@ViewInject(R.id.iv_icon) private ImageView iconView;
	@ViewInject(R.id.tv_text) private TextView textView;
	@ViewInject(R.id.btn_next) private Button nextButton;

	private OutwardPeriodGroupEntity group;
	private int sourceType;

	public static void start(Context context, OutwardPeriodGroupEntity group, int sourceType){
		Intent intent = new Intent(context, QuestionTipActivity.class);
		intent.putExtra(KEY_GROUP, group);
		intent.putExtra(KEY_SOURCE_TYPE, sourceType);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ow_question_tip_activity);
		ViewUtils.inject(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		nextButton.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		group = (OutwardPeriodGroupEntity)getIntent().getSerializableExtra(KEY_GROUP);
		// Defaults to 2 when the caller gave no source type; the value is passed on untouched.
		sourceType = getIntent().getIntExtra(KEY_SOURCE_TYPE, 2);

		// Reads group directly, so the activity needs the group extra that start supplies. Type 2
		// gets the try card; every other type gets the challenge card.
		if(group.question_type == 2){
			iconView.setImageDrawable(getResources().getDrawable(R.drawable.ow_study_try));
			textView.setText("小试牛刀");
		}else{
			iconView.setImageDrawable(getResources().getDrawable(R.drawable.ow_study_challenge));
			textView.setText("挑战一下");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_next:
				OutwardPracticeActivity.start(QuestionTipActivity.this, group, sourceType);
				// Finishing after the launch keeps this card out of the back stack.
				finish();
				break;
		}
	}

	/**
	 * Left empty so the back key cannot skip the intro.
	 */
	@Override
	public void onBackPressed() {

	}
}
