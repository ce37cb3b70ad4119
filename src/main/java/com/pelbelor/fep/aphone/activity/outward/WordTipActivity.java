/*
 * Lists word tips passed in a string array and offers one Next button. What Next does depends on
 * isAll: when true it closes the screen, and when false it asks LessonPlayer to start the next
 * lesson step. start launches with no extras, which gives an empty list and the next-step
 * behaviour; startWithTips supplies both values. Back presses are ignored.
 */
package com.pelbelor.fep.aphone.activity.outward;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.util.LessonPlayer;
import com.pelbelor.gjyy.aphone.R;

public class WordTipActivity extends ForegroundStatActivity {
	private static final String KEY_IS_ALL = "is_all";
	private static final String KEY_WORD_TIP = "word_tip";

	@ViewInject(R.id.list_view) private ListView listView;
	@ViewInject(R.id.btn_next) private Button nextButton;

	private String[] words;
	private boolean isAll;

	public static void start(Context context){
		context.startActivity(new Intent(context, WordTipActivity.class));
	}

	public static void startWithTips(Context context, String[] words, boolean isAll){
		Intent intent = new Intent(context, WordTipActivity.class);
		intent.putExtra(KEY_WORD_TIP, words);
		intent.putExtra(KEY_IS_ALL, isAll);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ow_word_tip_activity);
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
		words = getIntent().getStringArrayExtra(KEY_WORD_TIP);
		// A launch through start carries no tip array, so an empty one keeps the adapter's length
		// reads from failing.
		if(words == null){
			words = new String[0];
		}
		isAll = getIntent().getBooleanExtra(KEY_IS_ALL, false);
		listView.setAdapter(new WordAdapter());
		// With zero or one row there is nothing to separate, so the divider is hidden.
		if(words.length < 2){
			listView.setDividerHeight(0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btn_next:
				// With isAll true the screen only closes, returning to whatever launched it;
				// otherwise the lesson moves on and this screen stays open underneath.
				if(isAll){
					finish();
				}else{
					LessonPlayer.getInstance().startNext(this);
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!isAll){

		}
	}

	/**
	 * Empty on purpose: the screen can be left only through the Next button.
	 */
	@Override
	public void onBackPressed() {

	}

	public class WordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return words.length;
		}

		@Override
		public Object getItem(int position) {
			return getWord(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows: a new row is inflated and injected once, its holder is kept as the
		 * view tag, and later calls only reset the text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.ow_word_tip_activity_item, parent, false);
				viewHolder = new ViewHolder();
				ViewUtils.inject(viewHolder, convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.contentView.setText(words[position]);
			return convertView;
		}

		public String getWord(int position){
			return words[position];
		}

		public class ViewHolder{
			@ViewInject(R.id.tv_content) TextView contentView;
		}
	}
}
