/*
 * Shows the result of a finished spoken lesson: a header with a star rating and overall score,
 * then one row per lesson sentence with per-word colouring and a sentence score parsed from stored
 * evaluation JSON. On creation it reads the result from the intent, grants an award, and copies
 * each sentence's recorded audio and score JSON from the result onto the lesson's sentences,
 * matched by sentence_id. Tapping a row stops playback and then streams that sentence's recording,
 * while a background thread copies the player position into the row's progress bar every 50 ms.
 * The fields playingIndex and playProgress are shared by the click handler, the playback listener
 * and the adapter, so a recycled row shows the bar only for the sentence being played.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.dao.LessonDao;
import com.pelbelor.fep.aphone.dao.LessonSentenceDao;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.PCWord;
import com.pelbelor.fep.aphone.entity.spoken.LessonEmSentenceEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.OralTextUtils.TextColor;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.ShareContentFactory;
import com.pelbelor.fep.aphone.util.ShareListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.gjyy.aphone.R;
import zhl.common.request.Response;
import zhl.common.share.ShareHelper;

import java.util.ArrayList;
import java.util.List;

public class SpokenEmResultActicity extends ForegroundStatActivity
{
	@ViewInject(R.id.tv_back)
	private TextView backButton;
	
	@ViewInject(R.id.lv_results)
	private ListView resultList;
	
	@ViewInject(R.id.tv_share)
	private TextView shareButton;
	
	@ViewInject(R.id.rb_speaking_stars)
	private RatingBar starsRating;
	
	@ViewInject(R.id.tv_header_score)
	private TextView headerScore;
	
	private LessonEntity lesson;
	
	private LessonResultEntity result;
	
	private MediaPlayerController player;
	
	private Thread progressThread;
	
	private PlaybackListener playListener;
	
	private UMShareListener shareListener;
	
	/**正在播放的位置*/
	private int playingIndex = -1;
	
	private ProgressBar playProgress = null;
	
	private ArrayList<LessonSentenceEntity> sentences = new ArrayList<LessonSentenceEntity>();
	
	/**
	 * The result travels as a serializable extra under the key "result", which initComponentValue
	 * reads back with getSerializableExtra.
	 */
	public static void start(Context context, LessonResultEntity result, boolean isShowLast)
	{
		Intent intent = new Intent(context, SpokenEmResultActicity.class);
		intent.putExtra("result", result);
		intent.putExtra("isShowLast", isShowLast);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spoken_em_result_acticity);
		ViewUtils.inject(this);
		// Order matters: initComponentValue fills result and sentences, and initComponentEvent
		// needs both for the header and the adapter.
		initComponentValue();
		initComponentEvent();
	}

	@Override
	public void initComponentValue()
	{
		result = (LessonResultEntity) getIntent().getSerializableExtra("result");
		lesson = LessonDao.getInstance().getLesson(result.lesson_id);
		// last_score is an int, so this is integer division: 8750 becomes 87 before the level is
		// computed.
		AwardUtil.grantAward(AwardUtil.AwardType.SPOKEN_LESSON, result.lesson_id, ScoreUtil.getScoreLevel(result.last_score / 100, ScoreUtil.ScoreType.Emigrated));
		
		// The cast assumes the DAO hands back an ArrayList.
		sentences = (ArrayList<LessonSentenceEntity>) LessonSentenceDao.getInstance().findByLessonId(result.lesson_id);
		if (sentences != null && sentences.size() != 0)
		{
			if (result != null)
			{
				if (result.em_sentence_results != null)
				{
					// For each sentence this does a linear search of the result list by
					// sentence_id, and the first match wins. The local audio path is blanked in
					// both branches, so rows play only from last_audio_url.
					for (int i = 0; i < sentences.size(); i++)
					{
						LessonSentenceEntity sentenceEntity = sentences.get(i);
						boolean isFind = false;
						for (int j = 0; j < result.em_sentence_results.size(); j++)
						{
							if (result.em_sentence_results.get(j).sentence_id == sentenceEntity.sentence_id)
							{
								LessonEmSentenceEntity resultSentence = result.em_sentence_results.get(j);
								sentenceEntity.last_audio_span_time = resultSentence.last_audio_span_time;
								sentenceEntity.last_yun_json = resultSentence.last_score_json;
								sentenceEntity.last_audio_url = resultSentence.last_score_url;
								sentenceEntity.last_audio_path = "";
								isFind = true;
								break;
							}
						}
						// A sentence with no result is reset, so bindView sees empty JSON and
						// shows red text with the side-face icon.
						if (!isFind)
						{
							sentenceEntity.last_audio_path = "";
							sentenceEntity.last_audio_span_time = 0;
							sentenceEntity.last_yun_json = "";
							sentenceEntity.last_audio_url = "";
						}
					}
				}
			}
		}
	}

	@Override
	public void initComponentEvent()
	{
		// The header is added before setAdapter because ListView on older platform versions
		// rejects addHeaderView once an adapter is set. The header also shifts row positions by
		// one, which ItemClickListener undoes.
		addResultHeader();
		
		shareButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		resultList.setAdapter(new ResultAdapter());
		resultList.setOnItemClickListener(new ItemClickListener());
		
		//初始化播放控制器
		player = MediaPlayerController.getInstance();
		// This listener is attached to the shared player only when a row is clicked.
		playListener = new PlaybackListener() {
			
			@Override
			public void onComplete()
			{
				// Setting playingIndex back to -1 means that when rows are rebound, none of them
				// keeps its bar visible.
				playProgress.setVisibility(View.INVISIBLE);
				if (progressThread != null)
				{
					progressThread.interrupt();
				}
				playProgress.setProgress(0);
				playingIndex = -1;
			}

			@Override
			public void onStart()
			{
				playProgress.setMax(player.getDuration());
				playProgress.setProgress(0);
				playProgress.setVisibility(View.VISIBLE);
				//开启更新进度线程
				progressThread = new Thread() {
					public void run()
					{
						while (player.isActive() && playProgress != null)
						{
							playProgress.setProgress(player.getCurrentPosition());
							try
							{
								Thread.sleep(50);
							}
							catch (InterruptedException e)
							{
								if (playProgress != null)
								{
									playProgress.setProgress(0);
								}
								break;
							}
						}
					};
				};
				progressThread.start();
			}

			@Override
			public void onPause()
			{
			
			}

			@Override
			public void onStop()
			{
				// Stopping behaves like completion: the poller is interrupted and the bar is reset
				// and hidden.
				if (progressThread != null)
				{
					progressThread.interrupt();
				}
				playProgress.setProgress(0);
				playProgress.setVisibility(View.INVISIBLE);
				playingIndex = -1;
			}
		};
		
		// The share award is granted only when the share SDK reports a result.
		shareListener = new ShareListener()
		{
			
			@Override
			public void onStart(SHARE_MEDIA platform)
			{
			}
			
			@Override
			public void onResult(SHARE_MEDIA platform)
			{
				//分享奖励
				AwardUtil.grantAward(AwardUtil.AwardType.RESULT_SHARE, 0, 0);
			}
		}; 
	}

	private void addResultHeader()
	{
		View headerView = View.inflate(this, R.layout.spoken_em_result_header, null);
		// Injecting against the header view binds the fields whose views live in the header
		// layout, such as the star bar and the score text.
		ViewUtils.inject(this, headerView);
		// Float division keeps the fraction here, so 8750 becomes 87.5. The share button is shown
		// only when this gives at least one star.
		starsRating.setRating(ScoreUtil.getScoreLevel(result.last_score / 100f, ScoreUtil.ScoreType.Emigrated));
		if (starsRating.getRating() >= 1)
		{
			shareButton.setVisibility(View.VISIBLE);
		}
		else 
		{
			shareButton.setVisibility(View.GONE);
		}
		// Integer division truncates the shown score, so 8750 is displayed as 87.
		int everyScore = result.last_score / 100;
		headerScore.setText(String.valueOf(everyScore));
		resultList.addHeaderView(headerView);
	}
	
	@Override
	public void onPause()
	{
		player.stop();
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		player.release();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tv_back:
				finish();
			break;
			case R.id.tv_share:
				if (lesson != null)
				{
					// Sharing needs the lesson from the local DAO for its remark, so nothing
					// happens if getLesson found none.
					ShareHelper.shareEntityWithListener(ShareContentFactory.buildGradeShare(result.share_id, lesson.remark), SpokenEmResultActicity.this, shareListener);
				}
				
			break;
			default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded to UMShareAPI so the share SDK can finish callbacks coming back
		// from platform share screens.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
	
	private class ResultAdapter extends BaseAdapter
	{
		public ResultAdapter()
		{

		}

		@Override
		public Object getItem(int position)
		{
			return getSentence(position);
		}

		@Override
		public int getCount()
		{
			return sentences != null ? sentences.size() : 0;
		}

		public LessonSentenceEntity getSentence(int position)
		{
			return sentences.get(position);
		}


		@Override
		public long getItemId(int position)
		{
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemHolder holder = null;
			if (convertView == null)
			{
				// View-holder pattern: a new row injects its holder once and stores it as the tag,
				// and a recycled row reuses it.
				convertView = getLayoutInflater().inflate(R.layout.spoken_em_result_item, parent, false);
				holder = new ItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ItemHolder) convertView.getTag();
			}

			bindView(position, holder);

			return convertView;

		}

		private void bindView(int position, ItemHolder holder)
		{
			holder.chineseView.setText(getSentence(position).chinese_text.trim());
			holder.englishView.setText(getSentence(position).english_text.trim());
			
			// Null or empty JSON means the sentence was not scored, so the whole English line is
			// red with no number.
			if (getSentence(position).last_yun_json == null || getSentence(position).last_yun_json.isEmpty())
			{
				//红色显示
				holder.englishView.setTextColor(TextColor.RED.argbValue);
				holder.resultView.setText("");
				holder.resultView.setBackgroundResource(R.drawable.practice_side_face);
			}
			else 
			{
				// A parse or bind error is only logged, and the row keeps the plain English text
				// set above.
				PCResult pcResult = new PCResult();
				try
				{
					pcResult = Response.getGson().fromJson(sentences.get(position).last_yun_json, PCResult.class);
					//分数显示
					holder.resultView.setVisibility(View.VISIBLE);
					bindWords(position,pcResult,holder);
					bindScore(pcResult,holder);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			//播放进度条
			holder.playBar.setProgress(0);
			// Each bind resets the bar, and only the row at playingIndex keeps it visible.
			// playProgress is pointed at that row's bar again because recycling may have given it
			// a different view.
			if (position != playingIndex)
			{
				holder.playBar.setProgress(0);
				holder.playBar.setVisibility(View.INVISIBLE);
			}
			else
			{
				playProgress = holder.playBar;
				holder.playBar.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * 绑定分数
		 */
		private void bindScore(PCResult pcResult, ItemHolder holder)
		{
			if (pcResult == null || pcResult.lines == null || pcResult.lines.size() == 0)
			{
				holder.resultView.setText("");
				holder.resultView.setBackgroundResource(R.drawable.practice_side_face);
			}
			else
			{
				// The sentence score is the mean of the line scores: lines of 80 and 91 give 85.5,
				// shown as 85. It is shown only when its PracticeSentence level is above 0.
				float score = 0;
				for (int i = 0; i < pcResult.lines.size(); i++)
				{
					score = (float) (score + pcResult.lines.get(i).score);
				}
				score = score / pcResult.lines.size();
				int everyScore = (int) score;
				if (ScoreUtil.getScoreLevel(score, ScoreUtil.ScoreType.PracticeSentence) >0)
				{
					holder.resultView.setText(String.valueOf(everyScore));
					holder.resultView.setBackgroundResource(R.drawable.practice_score_icon);
				}
				else 
				{
					holder.resultView.setText("");
					holder.resultView.setBackgroundResource(R.drawable.practice_side_face);
				}
				
			}
		}



		/** 
		 * 文字颜色
		 */
		private void bindWords(int position, PCResult pcResult,
				ItemHolder holder)
		{
			String originSentence = sentences.get(position).english_text;
			StringBuilder sentence = new StringBuilder(originSentence);
			SpannableString style = new SpannableString(sentence.toString());
			List<PCWord> words = new ArrayList<>();
			// If there are no lines, or the first line has no words, the whole sentence is
			// coloured red through an HTML font tag.
			if (pcResult == null || pcResult.lines == null || pcResult.lines.isEmpty() || pcResult.lines.get(0).words == null)
			{
				//一整行为红色
				Spanned ss = Html.fromHtml("<font color='#E60013'>" + originSentence + "</font>");
				holder.englishView.setText(ss);
			}
			else
			{
				// Words from every line are flattened in order so they can be matched left to
				// right against the sentence.
				for (int i = 0; i < pcResult.lines.size(); i++)
				{
					words.addAll(pcResult.lines.get(i).words);
				}
				int startPosition = 0;
				// Each word is found with a case-sensitive indexOf starting at startPosition, so
				// repeated words map to successive occurrences. Entries with the text "sil" or
				// type 3 are skipped, and a word that is not found leaves startPosition unchanged.
				for (int i = 0; i < words.size(); i++)
				{
					PCWord word = words.get(i);
					//判断是否可以设置颜色
					if (word.text.equals("sil") || word.type == 3)
					{
						continue;
					}
					String pointWord = word.text;
					int index = sentence.indexOf(pointWord, startPosition);

					if (index != -1)
					{
						startPosition = index + word.text.length() - 1 + 1;
					
						if (startPosition + 1 <= sentence.length())
						{
							startPosition += 1;
						}
					}
					else
					{
						continue;
					}

					//显示颜色
					if (ScoreUtil.getLenientScoreLevel((float) word.score, ScoreUtil.ScoreType.PracticeWord) == 2)
					{
						CharacterStyle wordColor = new ForegroundColorSpan(TextColor.GREEN.argbValue);
						style.setSpan(wordColor, index, startPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else if(ScoreUtil.getLenientScoreLevel((float) word.score, ScoreUtil.ScoreType.PracticeWord) == 0)
					{
						CharacterStyle wordColor = new ForegroundColorSpan(TextColor.RED.argbValue);
						style.setSpan(wordColor, index, startPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					else 
					{
						CharacterStyle wordColor = new ForegroundColorSpan(TextColor.BLACK.argbValue);
						style.setSpan(wordColor, index, startPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				holder.englishView.setText(style);
			}
		}
	}

	/**
	 * Holds the row views injected from the item layout; it is stored as each row's tag and read
	 * back on click.
	 */
	public class ItemHolder
	{
		@ViewInject(R.id.tv_english)
		TextView englishView;
		
		@ViewInject(R.id.tv_chinese)
		TextView chineseView;
		
		@ViewInject(R.id.tv_result)
		TextView resultView;

		@ViewInject(R.id.pb_play)
		ProgressBar playBar;
	}
	
	private class ItemClickListener implements AdapterView.OnItemClickListener
	{
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			//头部不点击
			if (position == 0)
			{
				return;
			}
			position--;
			// Stopping first runs the listener's onStop if it was already attached, which clears
			// the previous row's bar and playingIndex.
			player.stop();
			
			final int sentenceIndex = position;

			ItemHolder holder = (ItemHolder) view.getTag();

			// The clicked row's bar is captured before playback starts so that onStart sizes and
			// shows the right bar.
			playProgress = holder.playBar;
			holder.playBar.setProgress(0);

			player.setListener(playListener);

			// The Handler is created on the UI thread, so the runnable sets playingIndex and
			// starts streaming there, 100 ms after the stop.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					//播放灵动结果声音
					playingIndex = sentenceIndex;
					player.playStream(sentences.get(playingIndex).last_audio_url, null, sentences.get(playingIndex).last_audio_span_time);
				}
			}, 100);
		}
	}
}
