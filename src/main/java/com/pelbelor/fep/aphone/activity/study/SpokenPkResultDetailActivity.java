/*
 * Shows the per-sentence results of a spoken lesson or PK, and lets the user replay each
 * sentence's recording and share the outcome. onCreate injects views, reads the result entity from
 * the intent, then builds the list. The header shows stars and the total score; each row colours
 * words by score. A tap stops the shared MediaPlayerController and, after a short delay, streams
 * that sentence's audio. The playback callback drives the progress bar of the playing row through
 * the shared playProgressBar and playingIndex fields, which a polling thread also reads.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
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
import com.pelbelor.fep.aphone.entity.spoken.LessonPKResultEntity;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.OralTextUtils;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.ShareContentFactory;
import com.pelbelor.fep.aphone.util.ShareListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.share.ShareHelper;
import zhl.common.utils.DisplayUtils;

public class SpokenPkResultDetailActivity extends ForegroundStatActivity {
	/**
	 * Keys shared by start() and by every later read of the intent, so both sides must use the
	 * same constants.
	 */
	private static final String PK_RESULT_EXTRA = "pk_result";
	private static final String IS_PK_RESULT_EXTRA = "is_pk_result";

	@ViewInject(R.id.tv_back)
	private TextView backView;

	@ViewInject(R.id.tv_title)
	private TextView titleView;

	@ViewInject(R.id.tv_header_score)
	private TextView headerScoreView;

	@ViewInject(R.id.rb_speaking_stars)
	private RatingBar starRatingBar;

	@ViewInject(R.id.tv_share)
	private TextView shareView;

	@ViewInject(R.id.lv_results)
	private ListView resultListView;
	private MediaPlayerController audioPlayer;
	/**
	 * Sentence index of the row whose audio is playing, or -1 when nothing plays; bindItem
	 * compares it with row positions to decide which progress bar stays visible.
	 */
	private int playingIndex = -1;
	private Thread progressThread;
	private PlaybackController.PlaybackListener playbackCallback;
	private UMShareListener shareListener;
	private LessonPKResultEntity pkResult;
	/**
	 * Progress bar of the row currently playing; re-pointed on tap and whenever the playing row is
	 * rebound, so the polling thread always writes to the visible bar.
	 */
	private ProgressBar playProgressBar = null;

	/**
	 * Both extras are required by the screen: the entity is dereferenced in the header and
	 * adapter, and the flag picks the title, share content and award type.
	 */
	public static void start(Context context, LessonPKResultEntity result, boolean isPk) {
		Intent intent = new Intent(context, SpokenPkResultDetailActivity.class);
		intent.putExtra(PK_RESULT_EXTRA, result);
		intent.putExtra(IS_PK_RESULT_EXTRA, isPk);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spoken_em_result_acticity);
		ViewUtils.inject(this);
		initComponentValue();
		initComponentEvent();
	}

	@Override
	public void initComponentValue() {
		if (getIntent().getBooleanExtra(IS_PK_RESULT_EXTRA, false)) {
			titleView.setText("PK结果");
		}
		pkResult = (LessonPKResultEntity) getIntent().getSerializableExtra(PK_RESULT_EXTRA);
	}

	@Override
	public void initComponentEvent() {
		addResultHeader();
		shareView.setOnClickListener(this);
		backView.setOnClickListener(this);
		resultListView.setAdapter(new ResultAdapter());
		resultListView.setOnItemClickListener(new ResultItemClickListener());
		audioPlayer = MediaPlayerController.getInstance();
		// The player is a shared instance, so this listener is attached on every row tap, just
		// before playback starts.
		playbackCallback = new PlaybackController.PlaybackListener() {

			@Override
			public void onComplete() {
				playProgressBar.setVisibility(View.INVISIBLE);
				if (progressThread != null)
					progressThread.interrupt();
				playProgressBar.setProgress((0));
				playingIndex = -1;
			}

			@Override
			public void onStart() {
				// The bar's max is the clip duration, so the raw current position from the player
				// can be set as progress without scaling.
				playProgressBar.setMax((audioPlayer.getDuration()));
				playProgressBar.setProgress(0);
				playProgressBar.setVisibility(View.VISIBLE);
				// The thread polls the player every 50 ms while it reports active; it ends when
				// playback ends, when the bar is null, or when an interrupt from onComplete or
				// onStop lands during the sleep.
				progressThread = new Thread() {
					@Override
					public void run() {
						while (audioPlayer.isActive()) {
							if (playProgressBar != null) {
								playProgressBar.setProgress((audioPlayer.getCurrentPosition()));
							} else {
								break;
							}
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								if (playProgressBar != null) {
									playProgressBar.setProgress((0));
								}
								e.printStackTrace();
								break;
							}
						}
					};
				};

				progressThread.start();
			}

			@Override
			public void onPause() {
				// do nothing
			}

			@Override
			public void onStop() {
				// Resets the bar and clears playingIndex, so a later rebind of that row hides its
				// bar again.
				if (progressThread != null) {
					progressThread.interrupt();
				}
				playProgressBar.setProgress((0));
				playProgressBar.setVisibility(View.INVISIBLE);
				playingIndex = -1;
			}
		};
		shareListener = new ShareListener() {

			@Override
			public void onStart(SHARE_MEDIA curResult) {

			}

			@Override
			public void onResult(SHARE_MEDIA shareResult) {
				// The award type follows the same PK flag used for the title and share content.
				if (getIntent().getBooleanExtra(IS_PK_RESULT_EXTRA, false)) {
					AwardUtil.grantAward(AwardUtil.AwardType.PK_SHARE, 0, 0);
				} else {
					AwardUtil.grantAward(AwardUtil.AwardType.RESULT_SHARE, 0, 0);
				}
			}
		};
	}

	private void addResultHeader() {
		View view = View.inflate(this, R.layout.spoken_em_result_header, null);
		ViewUtils.inject(this, view);

		// Stars use float division of total_score by 100; the share button is shown only when at
		// least one star is earned.
		starRatingBar.setRating(ScoreUtil.getScoreLevel(pkResult.total_score / 100f, ScoreUtil.ScoreType.Emigrated));
		if (starRatingBar.getRating() >= 1) {
			shareView.setVisibility(View.VISIBLE);
		} else {
			shareView.setVisibility(View.GONE);
		}
		headerScoreView.setText(String.valueOf(pkResult.total_score / 100));
		resultListView.addHeaderView(view);
	}

	@Override
	public void onPause() {
		// Stopping here keeps audio from playing after the screen leaves the foreground; the
		// player is released only in onDestroy.
		audioPlayer.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		audioPlayer.release();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_back: {
			finish();
			break;
		}
		case R.id.tv_share: {
			if (getIntent().getBooleanExtra(IS_PK_RESULT_EXTRA, false)) {
				// PK results share win state and lesson title; plain results share only the lesson
				// title. Both pass pk_id and report completion to shareListener.
				ShareHelper.shareEntityWithListener(ShareContentFactory.buildResultShare(pkResult.pk_id,
						pkResult.if_win, pkResult.lesson_title), this, shareListener);
			} else {
				ShareHelper.shareEntityWithListener(ShareContentFactory.buildGradeShare(pkResult.pk_id,
						pkResult.lesson_title), this, shareListener);
			}
			break;
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results to the share SDK so it can finish share flows that returned through
		// another activity.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holder cached in each row's tag; the xUtils annotations bind its fields when
	 * ViewUtils.inject runs on the inflated row.
	 */
	public class ResultItemViewHolder {

		@ViewInject(R.id.tv_english)
		TextView englishView;

		@ViewInject(R.id.tv_chinese)
		TextView chineseView;

		@ViewInject(R.id.tv_result)
		TextView resultView;

		@ViewInject(R.id.pb_play)
		ProgressBar playProgressView;
	}

	private class ResultAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getSentence(position);
		}

		@Override
		public int getCount() {
			// One row per English sentence; a null array yields an empty list. The other
			// per-sentence arrays are checked by length in bindItem.
			return pkResult.en_text != null ? pkResult.en_text.length : 0;
		}

		public String getSentence(int position) {
			return pkResult.en_text[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ResultItemViewHolder resultItemViewHolder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.spoken_em_result_item, parent, false);
				resultItemViewHolder = new ResultItemViewHolder();
				ViewUtils.inject(resultItemViewHolder, convertView);
				convertView.setTag(resultItemViewHolder);
			} else {
				resultItemViewHolder = (ResultItemViewHolder) convertView.getTag();
			}

			bindItem(position, resultItemViewHolder);
			return convertView;
		}

		private void bindItem(int position, ResultItemViewHolder resultItemViewHolder) {
			// Every per-sentence array is bounds-checked on its own because they may be shorter
			// than en_text.
			if (pkResult.ch_text.length > position) {
				resultItemViewHolder.chineseView.setText(pkResult.ch_text[position].trim());
			}

			resultItemViewHolder.englishView.setText(pkResult.en_text[position].trim());
			// A sentence counts as scored only with a positive score. Word colouring needs a
			// word_score entry, and it replaces the plain English text set just above.
			if (pkResult.sentence_score.length > position && pkResult.sentence_score[position] > 0) {
				resultItemViewHolder.resultView.setVisibility(View.VISIBLE);
				if (pkResult.word_score.size() > position) {
					showWordScores(position, pkResult.word_score.get(position), resultItemViewHolder);
				}
				showSentenceScore((int)pkResult.sentence_score[position], resultItemViewHolder);
			} else {
				// Unscored sentences are shown red with the empty-face marker, via the zero score
				// and again explicitly.
				resultItemViewHolder.englishView.setTextColor(OralTextUtils.TextColor.RED.argbValue);
				showSentenceScore(0, resultItemViewHolder);
				resultItemViewHolder.resultView.setText("");
				resultItemViewHolder.resultView.setBackgroundResource(R.drawable.practice_side_face);
			}
			resultItemViewHolder.playProgressView.setProgress(0);

			// Rows are recycled, so a reused row must have its bar hidden unless it is the playing
			// sentence. The playing row hands its bar to playProgressBar so updates follow the
			// recycled view.
			if (position != playingIndex) {
				resultItemViewHolder.playProgressView.setProgress(0);
				resultItemViewHolder.playProgressView.setVisibility(View.INVISIBLE);

			} else {
				playProgressBar = resultItemViewHolder.playProgressView;
				resultItemViewHolder.playProgressView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * A score whose sentence level is 0 gets the face background with no number; any higher
		 * level shows the number on the score icon.
		 */
		private void showSentenceScore(int score, ResultItemViewHolder resultItemViewHolder) {
			if (ScoreUtil.getScoreLevel(score, ScoreUtil.ScoreType.PracticeSentence) > 0) {
				resultItemViewHolder.resultView.setText(String.valueOf(score));
				resultItemViewHolder.resultView.setBackgroundResource(R.drawable.practice_score_icon);
			} else {
				resultItemViewHolder.resultView.setText("");
				resultItemViewHolder.resultView.setBackgroundResource(R.drawable.practice_side_face);
			}

		}

		private void showWordScores(int position, float score[], ResultItemViewHolder resultItemViewHolder) {
			// Runs of spaces collapse first so words line up with the score array. For "I  like
			// it" with scores [90, 40], the words are I, like and it; "it" has no score and is
			// treated as 0.
			String[] strs = pkResult.en_text[position].replaceAll("[ ]+", " ").split(" ");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < strs.length; i++) {
				float wordScore = 0;
				if (score.length > i)
					wordScore = score[i];
				// Lenient level 2 is green, 0 is red and anything else is dark grey. Each word is
				// wrapped in a font tag and rendered through Html.fromHtml.
				if (ScoreUtil.getLenientScoreLevel(wordScore, ScoreUtil.ScoreType.PracticeWord) == 2) {
					sb.append("<font color='#00C205'>");
				} else if (ScoreUtil.getLenientScoreLevel(wordScore, ScoreUtil.ScoreType.PracticeWord) == 0) {
					sb.append("<font color='#E60013'>");
				} else {
					sb.append("<font color='#3C3C3C'>");
				}

				sb.append(strs[i]);
				sb.append("</font> ");
			}
			resultItemViewHolder.englishView.setText(Html.fromHtml(sb.toString()));
		}

	}

	private class ResultItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// Position 0 is the header added in addResultHeader, so taps on it are ignored.
			if (position == 0) {

			} else {
				// Any current clip is stopped first, so only one sentence plays at a time.
				audioPlayer.stop();
				// List positions include the header, so subtracting one gives the index into the
				// result arrays.
				final int sentenceIndex = position - 1;
				playProgressBar = ((ResultItemViewHolder) view.getTag()).playProgressView;

				playProgressBar.setProgress(0);
				audioPlayer.setListener(playbackCallback);
				// Playback starts 100 ms later on the main thread. playingIndex is set only then,
				// so the stop above has its effect before the new index applies.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						playingIndex = sentenceIndex;
						// Nothing plays when this sentence has no non-empty URL; the span time
						// defaults to 0 when no entry exists for it.
						if (pkResult.audio_url.length > playingIndex
								&& !DisplayUtils.isEmpty(pkResult.audio_url[playingIndex])) {
							int nSpanTime = 0;
							if (pkResult.audio_span_times != null
									&& pkResult.audio_span_times.length > playingIndex) {
								nSpanTime = pkResult.audio_span_times[playingIndex];
							}

							audioPlayer.playStream(pkResult.audio_url[playingIndex], null, nSpanTime);
						}
					}
				}, 100);
			}
		}
	}

}
