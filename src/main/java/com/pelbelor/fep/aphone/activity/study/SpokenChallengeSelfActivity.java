/*
 * Runs a two-round spoken dialogue challenge against a stored high-score record for a lesson. In
 * the first round the user speaks one role; in the second round the roles swap. The static
 * launcher fetches that record and then starts the screen. The screen shows a matching stage,
 * downloads the record's per-sentence audio, and when the download event arrives it animates into
 * the PK stage and starts a countdown. Each step scrolls the next sentence row to the top of a
 * list the user cannot scroll; when the scroll settles, the handler either plays the rival's audio
 * and credits its stored score, or shows the recorder and credits the evaluated user score.
 * currentIndex, userTurn and challengeState are shared by the handler, the recorder callbacks and
 * the adapter, and after the second round the averaged result is submitted and the result page
 * opened.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.PracticeMode;
import com.pelbelor.fep.aphone.dao.LessonSentenceDao;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.CountDownDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKResultEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonResultEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.PkEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RecorderVisulizerView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AppStateHelper;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import java.util.ArrayList;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

/**
 * 口语挑战页
 */
public class SpokenChallengeSelfActivity extends ForegroundStatActivity implements RequestCallback {

	/**
	 * Intent extra keys written by loadPkAndLaunch and read back in initComponentValue; both sides
	 * must use the same constants.
	 */
	private static final String LEVEL_ENTITY_KEY = "levelEntity";
	private static final String PK_INFO_KEY = "pkInfo";
	private LessonEntity lessonEntity;
	/**
	 * Rival record supplied through the intent; its per-sentence scores, audio URLs, audio span
	 * times, total score and pk id drive the rival side of the match.
	 */
	private LessonPKResultEntity pkResult;
	/**
	 * Submission payload created in initComponentValue and refilled from sentences by
	 * summarizeResult before every submit.
	 */
	private LessonResultEntity resultEntity;
	private MediaPlayerController audioPlayer;
	private PlaybackController.PlayCompleteListener playListener;
	private TalkAdapter talkAdapter;
	@ViewInject(R.id.rv_talk_recorder)
	private RecorderVisulizerView recorder;
	@ViewInject(R.id.sdv_change_left)
	private SimpleDraweeView changeLeftAvatar;
	@ViewInject(R.id.sdv_change_right)
	private SimpleDraweeView changeRightAvatar;
	@ViewInject(R.id.rl_change_role)
	private RelativeLayout changeRoleLayout;

	private SoundPool soundPool;
	private int rightSoundId;
	private int completeSoundId;
	/**
	 * Sentences of the lesson; the sentence at index i is shown at adapter position i + 1, and its
	 * last_* fields collect this session's recording results.
	 */
	private ArrayList<LessonSentenceEntity> sentences;

	private CountDownDialog countDownDialog;
	/**
	 * Adapter position of the sentence row currently at the top of the list, so the sentence index
	 * is currentIndex - 1; it is 0 before the first advance of each round.
	 */
	private int currentIndex;
	/**
	 * True during the first round, where the user speaks the right-hand rows; false in the second
	 * round, where the user speaks the left-hand rows.
	 */
	private boolean userTurn = true;
	private ObjectAnimator animator;
	/**
	 * Duration shared by the scroll and the row fade animations in advanceToNextSentence.
	 */
	private int delaySwitchMillis = 1500;
	/**
	 * Count of consecutive user sentences scoring above GOOD_SCORE; it is reset by any lower user
	 * score and by the countdown finish.
	 */
	private int comboCount = 0;
	// 1：超过最高分，-1：与最高分持平，0：低于最高分
	private int scoreCompare;
	/**
	 * Whether a failed submission offers a retry dialog (true) or goes straight to the result page
	 * (false).
	 */
	private boolean retryable;
	private ConfirmDialog submitDialog;
	private ConfirmDialog skipDialog;
	private VoiceRecordController recordHelper;

	@ViewInject(R.id.ll_find_rival)
	private LinearLayout findRivalLayout;
	@ViewInject(R.id.tv_prepare_title)
	private TextView prepareTitle;
	@ViewInject(R.id.sdv_user_header)
	private SimpleDraweeView userHeader;
	@ViewInject(R.id.iv_pk_icon)
	private ImageView pkIcon;
	@ViewInject(R.id.iv_find_loading)
	private ImageView findLoading;
	@ViewInject(R.id.sdv_rival_header)
	private SimpleDraweeView rivalHeader;
	@ViewInject(R.id.tv_user_name)
	private TextView userName;
	@ViewInject(R.id.tv_rival_name)
	private TextView rivalName;
	@ViewInject(R.id.tv_rival_record)
	private TextView rivalRecord;
	@ViewInject(R.id.tv_prepare_tip)
	private TextView prepareTip;

	@ViewInject(R.id.iv_close)
	private ImageView closeButton;

	@ViewInject(R.id.iv_pk_top_icon)
	private ImageView pkTopIcon;
	@ViewInject(R.id.sdv_user_top_header)
	private SimpleDraweeView userTopHeader;
	@ViewInject(R.id.sdv_rival_top_header)
	private SimpleDraweeView rivalTopHeader;
	@ViewInject(R.id.tv_special_time)
	private TextView comboText;
	@ViewInject(R.id.pb_user_score)
	private ProgressBar userProgress;
	@ViewInject(R.id.pb_rival_score)
	private ProgressBar rivalProgress;
	@ViewInject(R.id.tv_top_user_score)
	private TextView userScoreText;
	@ViewInject(R.id.tv_top_rival_score)
	private TextView rivalScoreText;
	@ViewInject(R.id.lv_talk_item_container)
	private ListView talkList;
	@ViewInject(R.id.rl_button_container)
	private RelativeLayout buttonContainer;

	/**
	 * Moves FINDING, then PREPARE, then PK, then FINISH; the close button, the skip dialog, the
	 * download events and the onStop auto-submit all check it.
	 */
	private ChallengeState challengeState;
	/**
	 * Keeps the recorder guide from being requested again once the helper reports that it was
	 * shown.
	 */
	private boolean guideShown;

	private enum ChallengeState {
		FINDING, PREPARE, PK, FINISH
	}

	/**
	 * A user sentence must score above this, so 85 or more, to extend the combo; any lower user
	 * score resets it.
	 */
	private static final int GOOD_SCORE = 84;
	/**
	 * Held as a field so that the skip dialog can remove a pending post of it before calling
	 * startPkAnimation directly, which keeps the animation from running twice.
	 */
	Runnable startPkTask = new Runnable() {

		@Override
		public void run() {
			startPkAnimation();
		}
	};

	/**
	 * Each message's what is an adapter position, sent by the scroll listener when a scroll ends;
	 * child 0 of the list is taken to be that position's row.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int pos = msg.what;
			// In round one a left row is the rival's line and is played, and in round two it is
			// the user's line; right rows are the reverse. Either way the current row's text turns
			// orange first.
			if (talkAdapter.getItemViewType(pos) == talkAdapter.TYPE_LEFT) {
				TalkAdapter.TalkHolder holder = (TalkAdapter.TalkHolder) talkList.getChildAt(0).getTag();
				holder.text.setTextColor(getResources().getColor(R.color.common_txt_orange));
				if (userTurn) {
					playSentence(pos);
				} else {
					// 显示录音框
					if (!guideShown) {
						// The flag stays false for as long as the helper returns false, so the
						// guide is requested again on the user's next turn.
						guideShown = GuideHelper
								.showRecorderOrangeGuide(SpokenChallengeSelfActivity.this, (ViewGroup) getWindow().getDecorView(),
										"SPOKEN_CHALLENGE_SELF_GUIDE", 17);
					}
					recorder.setVisibility(View.VISIBLE);
				}
			} else if (talkAdapter.getItemViewType(pos) == talkAdapter.TYPE_RIGHT) {
				TalkAdapter.TalkHolder holder = (TalkAdapter.TalkHolder) talkList.getChildAt(0).getTag();
				holder.text.setTextColor(getResources().getColor(R.color.common_txt_orange));
				if (userTurn) {
					// 显示录音框
					if (!guideShown) {
						guideShown = GuideHelper
								.showRecorderOrangeGuide(SpokenChallengeSelfActivity.this, (ViewGroup) getWindow().getDecorView(),
										"SPOKEN_CHALLENGE_SELF_GUIDE", 17);
					}
					recorder.setVisibility(View.VISIBLE);
				} else {
					playSentence(pos);
				}
			} else if (talkAdapter.getItemViewType(pos) == talkAdapter.TYPE_PADDING) {

				// A padding row ends a round. In round one, only the last row flips userTurn and
				// shows the role-change fade; the list is then rewound, and after 2 s the next
				// advance moves to sentence 1 again. In round two the result is submitted with
				// retry allowed.
				if (userTurn) {
					if (pos == talkAdapter.getCount() - 1) {
						showCompleteFade();
						userTurn = false;
					}
					// Must be 0 before advanceToNextSentence, which increments it to position 1,
					// the first sentence.
					currentIndex = 0;
					talkList.setSelection(0);

					postDelayed(new Runnable() {
						@Override
						public void run() {
							resetStageViews();
							advanceToNextSentence();
						}
					}, 2000);
				} else {
					submitResult(true);
				}
			}
		};
	};

	private void handleRecordFailure(Object tag) {
		showRecordFailDialog(tag);
	}

	/**
	 * Built on each failure; the dialog cannot be cancelled, so one of its two buttons must be
	 * used.
	 */
	private void showRecordFailDialog(final Object tag) {
		final ConfirmDialog dlg = new ConfirmDialog(this);
		dlg.setMessage("录音失败，是否重试？");
		dlg.setCancelable(false);
		// Retry only closes the dialog; the recorder stays visible, so the user can record the
		// same sentence again.
		dlg.setPositiveButton("重试", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.setNegativeButton("继续", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue clears this sentence's result so that summarizeResult counts it as 0,
				// credits the user 0 points (which also resets the combo), and advances at once
				// without a score dialog.
				recorder.setVisibility(View.GONE);
				sentences.get((Integer) tag).last_yun_json = "";
				sentences.get((Integer) tag).last_audio_url = "";
				sentences.get((Integer) tag).last_score = 0;
				addScore(0, true);
				advanceToNextSentence();
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Averages the line scores of the evaluation JSON into the sentence's last_score, stored at
	 * 100 times the points, then credits whole points. For example, line scores 85.5 and 90.0 give
	 * 8550 + 9000 = 17550, divided by 2 gives 8775, and 87 points are added.
	 */
	private void saveRecordResult(String yunJson, String audioUrl, Object tag) {
		recorder.setVisibility(View.GONE);
		PCResult r = new PCResult();
		// If parsing throws, r keeps the empty PCResult made above, and the sentence score stays
		// 0.
		try {
			r = Response.getGson().fromJson(yunJson, PCResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		LessonSentenceEntity sentence = sentences.get((Integer) tag);
		sentence.last_yun_json = yunJson;
		sentence.last_audio_url = audioUrl;
		sentence.last_score = 0;
		if (r.lines != null && !r.lines.isEmpty()) {
			for (int i = 0; i < r.lines.size(); ++i) {
				sentence.last_score += r.lines.get(i).score * 100.0;
			}
			sentence.last_score /= r.lines.size();
		}
		// Totals are refreshed after every sentence, so an early submit from onStop sends whatever
		// has been recorded so far.
		summarizeResult();
		int score = sentence.last_score / 100;
		addScore(score, true);
		recordHelper.showScore(score);
	}

	/**
	 * Entry point for other screens; the screen itself only starts once the high-score record has
	 * loaded.
	 */
	public static void launch(BaseActivity activity, LessonEntity le) {
		loadPkAndLaunch(activity, le);
	}

	/**
	 * Shows the caller's loading dialog while the record is fetched. On a successful response with
	 * data it starts this activity, passing both the lesson and the record; on a null record, an
	 * error response or a network failure it only shows a toast.
	 */
	private static void loadPkAndLaunch(final BaseActivity activity, final LessonEntity le) {
		activity.showLoadingDialog();
		RequestSender.send(RequestFactory.create(ApiRegistry.LESSON_TOP_RESULT_REQUEST, le.lesson_id), new RequestCallback() {
			@Override
			public void onSuccess(Request request, Response response) {
				activity.hideLoadingDialog();
				if (response.isSuccess()) {
					LessonPKResultEntity pkResult = (LessonPKResultEntity) response.getData();
					if (pkResult == null) {
						DisplayUtils.showToast(activity, "未找到高分记录,请重试！");
					} else {
						Intent intent = new Intent(activity, SpokenChallengeSelfActivity.class);
						intent.putExtra(LEVEL_ENTITY_KEY, le);
						intent.putExtra(PK_INFO_KEY, pkResult);
						activity.startActivity(intent);
					}
				} else {
					DisplayUtils.showToast(activity, response.getMessage());
					activity.hideLoadingDialog();
				}
			}

			@Override
			public void onFailure(Request request, String msg) {
				DisplayUtils.showToast(activity, "网络连接失败，请重试");
				activity.hideLoadingDialog();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The event bus registration lets download state events reach onEventMainThread; it is
		// undone in onDestroy. The delay flag is likewise set here and cleared in onDestroy.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spoken_challenge_self_activity);
		ViewUtils.inject(this);
		de.greenrobot.event.EventBus.getDefault().register(this);
		AppStateHelper.getInstance().setDelayFlag(true);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		talkList.setEnabled(false);// 禁止滑动listView
		// The close button opens the skip-loading dialog, so it only lets the user start the match
		// without waiting for the download.
		closeButton.setOnClickListener(this);
		// 10s后仍在匹配或准备中才显示关闭按钮
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (challengeState.equals(ChallengeState.PREPARE) || challengeState.equals(ChallengeState.FINDING)) {
					closeButton.setVisibility(View.VISIBLE);
				}
			}
		}, 10000);

		// The round is driven by this listener: each smooth scroll started by
		// advanceToNextSentence dispatches currentIndex to the handler once it goes idle, and
		// positions at or beyond the row count are ignored.
		talkList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && currentIndex < talkAdapter.getCount()) {
					handler.sendEmptyMessage(currentIndex);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
	}

	@Override
	public void initComponentValue() {
		// Results come back through the callbacks below, each carrying the tag given in
		// recordCurrentSentence, which is the sentence index.
		recordHelper = new VoiceRecordController(this, recorder, true);
		recordHelper.setListener(new VoiceRecordController.RecordCallback() {
			@Override
			public void onPressDown() {
				// Before recording, rival playback is stopped, and currentIndex must lie in
				// 1..size so that currentIndex - 1 indexes an existing sentence; otherwise the
				// press is rejected and the recorder reset.
				if (audioPlayer != null) {// 点击按钮时停止播放音频
					audioPlayer.stop();
				}
				// 防越界、防删题
				if (sentences == null || sentences.size() <= 0 || currentIndex <= 0 || currentIndex > sentences.size()
						|| sentences.get(currentIndex - 1) == null) {
					toast(getResources().getString(R.string.record_fail_check_retry));
					recordHelper.reset();
				}
			}

			@Override
			public void onLongPressTip() {
				// Recording starts on the long-press tip for the sentence at currentIndex - 1.
				SpokenChallengeSelfActivity.this.recordCurrentSentence();
			}

			@Override
			public void onRecordStart() {

			}

			@Override
			public void onDialogDismissed() {
				// The user's side advances here, once the score dialog closes; the rival's side
				// advances from addScore's animation end instead.
				advanceToNextSentence();

			}

			@Override
			public void onCancelled(int timeSpan) {
				// The span time is kept even for a cancelled recording, so it is still included in
				// audio_span_times.
				if (currentIndex > 0 && currentIndex <= sentences.size()) {
					sentences.get(currentIndex - 1).last_audio_span_time = timeSpan;
				}
			}

			@Override
			public void onEvaluated(com.e.oraleval.core.SpeechEvaluator ev, com.e.oraleval.core.EvalException ee, com.e.oraleval.core.SpeechEvaluator.EvalMode evalMode,
					com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object tag, int audioSpanTime) {
				// These two error codes open the record-permission dialog, which finishes the
				// screen. Any other error, and an evaluation callback that carries no error, lead
				// to the retry-or-continue dialog.
				if (null != ee) {
					if (ee.errorCode == -1001 || ee.errorCode == -1002) {
						AppDialogs.showRecordPermissionDialogAndFinish(SpokenChallengeSelfActivity.this, true);

					} else {
						handleRecordFailure(tag);
					}
				} else {
					if (currentIndex > 0 && currentIndex <= sentences.size()) {
						sentences.get(currentIndex - 1).last_audio_span_time = audioSpanTime;
					}
					handleRecordFailure(tag);
				}

			}

			@Override
			public void onResult(String rawResult, String url, com.e.oraleval.core.SpeechEvaluator.ErrorType errorType, Object tag, int audioSpanTime) {
				// The span time is written to the current sentence before the score is saved under
				// the tag's sentence.
				if (currentIndex > 0 && currentIndex <= sentences.size()) {
					sentences.get(currentIndex - 1).last_audio_span_time = audioSpanTime;
				}
				saveRecordResult(rawResult, url, tag);
			}
		});
		// Short effect sounds; completeSoundId is played after a successful submit that beats or
		// ties the record.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		rightSoundId = soundPool.load(this, R.raw.right_sound, 1);
		completeSoundId = soundPool.load(this, R.raw.lesson_complete, 1);
		lessonEntity = (LessonEntity) getIntent().getSerializableExtra(LEVEL_ENTITY_KEY);
		pkResult = (LessonPKResultEntity) getIntent().getSerializableExtra(PK_INFO_KEY);
		// Without a lesson there is nothing to play, so the screen closes straight away.
		if (lessonEntity == null) {
			finish();
		} else {
			resultEntity = new LessonResultEntity();
			resultEntity.lesson_id = lessonEntity.lesson_id;
			resultEntity.uid = OwnApplicationLike.getUserId();
			Logger.log("pkcourse", lessonEntity.lesson_id + "");
			// Clearing every last_* field means summarizeResult only reports recordings made in
			// this session.
			sentences = (ArrayList<LessonSentenceEntity>) LessonSentenceDao.getInstance().findByLessonId(lessonEntity.lesson_id);
			for (int i = 0; i < sentences.size(); i++) {
				sentences.get(i).last_audio_path = "";
				sentences.get(i).last_audio_span_time = 0;
				sentences.get(i).last_audio_url = "";
				sentences.get(i).last_yun_json = "";
				sentences.get(i).last_score = 0;
			}
			// Both bars get one 100-point slot per sentence; five sentences give a maximum of 500,
			// filled by the whole points that addScore adds.
			rivalProgress.setMax(sentences.size() * 100);
			userProgress.setMax(sentences.size() * 100);
			rivalProgress.setProgress(0);
			userProgress.setProgress(0);
			initPlayer();
			initCountDownDialog();
			talkAdapter = new TalkAdapter();
			talkList.setAdapter(talkAdapter);
			resetAndHideRecorder();
			// All six header views, including the rival ones, show the user's avatar or the
			// default image; the rival's own avatar appears only in list rows, through
			// setPkAvatar.
			if (DisplayUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url)) {
				userTopHeader.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
				userHeader.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
				changeLeftAvatar.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
				rivalHeader.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
				rivalTopHeader.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
				changeRightAvatar.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
			} else {
				userTopHeader.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
				userHeader.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
				changeLeftAvatar.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
				rivalHeader.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
				rivalTopHeader.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
				changeRightAvatar.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
			}

			// Without a real name, both name labels show the user id; with one, the rival name
			// label keeps its layout text.
			if (!DisplayUtils.isEmpty(OwnApplicationLike.getUserInfo().real_name)) {
				userName.setText(OwnApplicationLike.getUserInfo().real_name);
			} else {
				userName.setText(String.valueOf(OwnApplicationLike.getUserId()));
				rivalName.setText(String.valueOf(OwnApplicationLike.getUserId()));
			}
			// The record's total is stored at 100 times the points, so 8775 is shown as 87.
			rivalRecord.setText(String.valueOf(pkResult.total_score / 100));
			showFindingState();
		}
	}

	/**
	 * Uses the shared player instance. On completion the listener switches to the UI thread,
	 * clears the row's arc and credits the rival with its stored score for sentence currentIndex -
	 * 1; addScore then schedules the next sentence.
	 */
	private void initPlayer() {
		audioPlayer = MediaPlayerController.getInstance();
		playListener = new PlaybackController.PlayCompleteListener() {
			@Override
			public void onComplete() {
				SpokenChallengeSelfActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((TalkAdapter.TalkHolder) talkList.getChildAt(0).getTag()).arc.setProgress(0.0f, false);
						addScore((int) pkResult.sentence_score[currentIndex - 1], false);
					}
				});
			}
		};
	}

	/**
	 * Adds score to the chosen bar, for example 170 + 87 = 257, and plays a 300 ms
	 * rise-and-fade-in of the "+N分" label. Only rival scores schedule the next sentence, 500 ms
	 * after that animation ends; user scores advance through onDialogDismissed or the continue
	 * button.
	 */
	private void addScore(final int score, final boolean isUser) {
		ProgressBar progressBar = isUser ? userProgress : rivalProgress;
		final TextView targetText = isUser ? userScoreText : rivalScoreText;
		progressBar.setProgress(progressBar.getProgress() + score);
		targetText.setText("+" + score + "分");
		if (score > GOOD_SCORE) {
			if (isUser) {
				comboCount++;
				comboText.setText("× " + comboCount);
			}
		} else {
			if (isUser) {
				comboCount = 0;
			}
		}
		// Moves the label up from two of its own heights below its place while it fades in from
		// 0.7 to full opacity.
		TranslateAnimation moveAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 1.0f);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(300);
		animationSet.addAnimation(moveAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (score > GOOD_SCORE && isUser) {
					comboText.setVisibility(View.VISIBLE);
				} else {
					comboText.setVisibility(View.INVISIBLE);
				}
				targetText.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// In this branch isUser is false, so the combo text is not part of the fade that
				// follows.
				if (!isUser) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							advanceToNextSentence();
							fadeOutScoreText(targetText, score > 90 && isUser);
						}
					}, 500);
				}
			}
		});
		targetText.startAnimation(animationSet);
		// The combo text is shown from 85 points up in onAnimationStart, but it only gets the rise
		// animation above 90.
		if (score > 90 && isUser) {
			comboText.startAnimation(animationSet);
		}
	}

	/**
	 * Slides the label up by two of its heights while it fades to 0.3 over 200 ms, then hides it
	 * and the combo text.
	 */
	private void fadeOutScoreText(final TextView textView, boolean fadeCombo) {
		TranslateAnimation moveAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -2.0f);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.3f);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.setDuration(200);
		animationSet.addAnimation(moveAnimation);
		animationSet.addAnimation(alphaAnimation);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				textView.setVisibility(View.INVISIBLE);
				comboText.setVisibility(View.INVISIBLE);
			}
		});
		textView.startAnimation(animationSet);
		if (fadeCombo) {
			comboText.startAnimation(animationSet);
		}
	}

	/**
	 * Restores the recorder's small orange background and hides it until a user turn shows it
	 * again.
	 */
	private void resetAndHideRecorder() {
		recorder.setBackground(getResources().getDrawable(R.drawable.recorder_orange_normal_small));
		recorder.setVisibility(View.GONE);
	}

	// 进入显示查找匹配状态
	private void showFindingState() {
		// Shows only the matching layout with its loading animation. After 1.5 s it switches to
		// PREPARE and starts the audio download; the PK stage then waits for the download event or
		// the skip dialog.
		resetStageViews();
		hideScoreViews();
		buttonContainer.setVisibility(View.INVISIBLE);
		talkList.setVisibility(View.INVISIBLE);
		findRivalLayout.setVisibility(View.VISIBLE);
		pkIcon.setVisibility(View.GONE);
		rivalHeader.setVisibility(View.GONE);
		userName.setVisibility(View.GONE);
		rivalName.setVisibility(View.GONE);
		rivalRecord.setVisibility(View.GONE);
		prepareTip.setVisibility(View.GONE);

		((AnimationDrawable) findLoading.getDrawable()).start();

		challengeState = ChallengeState.FINDING;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showPrepareState();
				downloadPkAudio();
			}
		}, 1500);
	}

	private void hideScoreViews() {
		userTopHeader.setVisibility(View.INVISIBLE);
		rivalTopHeader.setVisibility(View.INVISIBLE);
		comboText.setVisibility(View.INVISIBLE);
		userProgress.setVisibility(View.INVISIBLE);
		pkTopIcon.setVisibility(View.INVISIBLE);
		rivalProgress.setVisibility(View.INVISIBLE);
		userScoreText.setVisibility(View.INVISIBLE);
		rivalScoreText.setVisibility(View.INVISIBLE);
	}

	private void showPrepareState() {
		// Same layout as the matching stage, now also showing both players, the rival's record and
		// the tip.
		resetStageViews();
		hideScoreViews();
		buttonContainer.setVisibility(View.INVISIBLE);
		talkList.setVisibility(View.INVISIBLE);
		findRivalLayout.setVisibility(View.VISIBLE);
		pkIcon.setVisibility(View.VISIBLE);
		rivalHeader.setVisibility(View.VISIBLE);
		userName.setVisibility(View.VISIBLE);
		rivalName.setVisibility(View.VISIBLE);
		rivalRecord.setVisibility(View.VISIBLE);
		prepareTip.setVisibility(View.VISIBLE);
		challengeState = ChallengeState.PREPARE;
	}

	// 开始pk动画
	private void startPkAnimation() {
		// Called from startPkTask, from the skip dialog, and from the download-failure dialog; it
		// closes any open skip dialog and sets the state to PK.
		findRivalLayout.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		if (skipDialog != null) {
			skipDialog.dismiss();
		}
		// Window positions let the top headers start at the spot of the large headers and slide
		// home. For example, a bottom header at (100, 900) and a top header at (40, 120) start at
		// offset (60, 780) and end at 0.
		int[] userTopPosition = new int[2];
		int[] userBottomPosition = new int[2];
		int[] rivalTopPosition = new int[2];
		int[] rivalBottomPosition = new int[2];

		userTopHeader.getLocationInWindow(userTopPosition);
		rivalTopHeader.getLocationInWindow(rivalTopPosition);
		userHeader.getLocationInWindow(userBottomPosition);
		rivalHeader.getLocationInWindow(rivalBottomPosition);

		TranslateAnimation userTranslate = new TranslateAnimation(userBottomPosition[0] - userTopPosition[0], 0, userBottomPosition[1]
				- userTopPosition[1], 0);
		// Both sets share this scale from 1.1 down to 1.0, and both run for 500 ms.
		ScaleAnimation userScale = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f);
		TranslateAnimation rivalTranslate = new TranslateAnimation(rivalBottomPosition[0] - rivalTopPosition[0], 0, rivalBottomPosition[1]
				- rivalTopPosition[1], 0);
		AnimationSet userSet = new AnimationSet(true);
		userSet.setDuration(500);
		userSet.addAnimation(userTranslate);
		userSet.addAnimation(userScale);
		AnimationSet rivalSet = new AnimationSet(true);
		rivalSet.addAnimation(rivalTranslate);
		rivalSet.addAnimation(userScale);
		rivalSet.setDuration(500);
		userSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				userTopHeader.setVisibility(View.VISIBLE);
				rivalTopHeader.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				userProgress.setVisibility(View.VISIBLE);
				pkTopIcon.setVisibility(View.VISIBLE);
				rivalProgress.setVisibility(View.VISIBLE);
				talkList.setVisibility(View.VISIBLE);
				// The countdown begins only after the headers land; its finish starts round one.
				countDownDialog.start();
			}
		});

		userTopHeader.startAnimation(userSet);
		rivalTopHeader.startAnimation(rivalSet);

		challengeState = ChallengeState.PK;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_close:
			onCloseClicked();
			break;
		default:
			break;
		}
	}

	/**
	 * The dialog is built on first use and shown again afterwards.
	 */
	private void onCloseClicked() {
		if (skipDialog == null) {
			showSkipLoadingDialog();
		}
		skipDialog.show();
	}

	private void showSkipLoadingDialog() {
		skipDialog = new ConfirmDialog(SpokenChallengeSelfActivity.this);
		skipDialog.setMessage("PK数据可能加载失败，是否跳过加载？");
		skipDialog.setPositiveButton("跳过加载", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipDialog.dismiss();
				if (!challengeState.equals(ChallengeState.PK)) {
					handler.removeCallbacks(startPkTask);
					startPkAnimation();
				}
			}
		});
		skipDialog.setNegativeButton("我再等等", new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				skipDialog.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed for the whole screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void initCountDownDialog() {
		countDownDialog = new CountDownDialog(this, R.style.FullScreenTimeCountDownDialog);
		// Resets round state to before sentence 1 and shows the recorder area; the advance from
		// position 0 to 1 then starts the first scroll.
		countDownDialog.setOnFinishListener(new CountDownDialog.OnFinishListener() {
			@Override
			public void onFinish() {
				comboCount = 0;
				currentIndex = 0;
				userTurn = true;
				buttonContainer.setVisibility(View.VISIBLE);
				advanceToNextSentence();
			}
		});
	}

	/**
	 * 切句
	 */
	private void advanceToNextSentence() {
		// Incremented before the scroll, so the idle callback dispatches the new position.
		currentIndex++;
		// Scrolling by row 0's bottom plus one pixel brings the next row to the top; for example,
		// a bottom of 300 scrolls 301 px over 1500 ms while row 0 fades out.
		int offset = talkList.getChildAt(0).getBottom() + 1;
		talkList.getChildAt(0).setVisibility(View.INVISIBLE);
		talkList.smoothScrollBy(offset, delaySwitchMillis);
		animator = ObjectAnimator.ofFloat(talkList.getChildAt(0), "alpha", new float[] { 1.0f, 0f });
		animator.setDuration(delaySwitchMillis);
		animator.start();
		// Polls every 50 ms, for about one second at most, for rows 1 and 2 to exist, then
		// animates them on the UI thread. Row 1 fades from 0.4 to full as the new current line,
		// and row 2 fades from 0 to 0.4 as a preview; the remaining time is shortened by the time
		// already waited. The loop stops once row 2 is handled or the time runs out.
		new Thread() {
			private boolean leftDone = false;
			private boolean rightDone = false;
			private int elapellTime = 0;
			private boolean on = true;

			public void run() {
				while (on) {
					if (talkList.getChildAt(1) != null && !leftDone) {
						final View v = talkList.getChildAt(1);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								animator = ObjectAnimator.ofFloat(v, "alpha", new float[] { 0.4f, 1.0f });
								animator.setDuration(delaySwitchMillis - elapellTime);
								animator.start();
								leftDone = true;
							}
						});
						leftDone = true;
					}
					if (talkList.getChildAt(2) != null && !rightDone) {
						final View v = talkList.getChildAt(2);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								animator = ObjectAnimator.ofFloat(v, "alpha", new float[] { 0f, 0.4f });
								animator.setDuration(delaySwitchMillis - elapellTime);
								animator.start();
								leftDone = true;
							}
						});
						rightDone = true;
						break;
					}
					if (elapellTime > 1000) {
						elapellTime = 0;
						on = false;
						break;
					}
					SystemClock.sleep(50);
					elapellTime += 50;
				}
			};
		}.start();
	}

	/**
	 * Fades out the role-change banner over 2 s with the score views hidden; the handler restores
	 * both through resetStageViews after its 2 s delay.
	 */
	private void showCompleteFade() {
		changeRoleLayout.setVisibility(View.VISIBLE);
		hideScoreViews();
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(2000);
		changeRoleLayout.startAnimation(animation);
	}

	private void resetStageViews() {
		changeRoleLayout.setVisibility(View.GONE);
		changeRoleLayout.clearAnimation();
		rivalTopHeader.setVisibility(View.VISIBLE);
		userTopHeader.setVisibility(View.VISIBLE);
		userProgress.setVisibility(View.VISIBLE);
		pkTopIcon.setVisibility(View.VISIBLE);
		rivalProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * pos is an adapter position, so the sentence is pos - 1. The rival's own recording is tried
	 * first, limited to its stored span time (0 if absent); next comes the standard audio, with a
	 * toast. With neither file present, the rival's score is credited after 1 s without playback.
	 */
	private void playSentence(final int pos) {
		recorder.setVisibility(View.GONE);
		int duration = (pkResult.audio_span_times != null && pkResult.audio_span_times.length > pos - 1) ? pkResult.audio_span_times[pos - 1]
				: 0;
		if (FileUtils.exists(AppConfig.getPkRecordPath(sentences.get(pos - 1).sentence_id))) {
			audioPlayer.playFileWithDuration(AppConfig.getPkRecordPath(sentences.get(pos - 1).sentence_id), duration, playListener);
		} else if (FileUtils.exists(AppConfig.getAudioPath(sentences.get(pos - 1).standard_audio_id))) {
			audioPlayer.playFile(AppConfig.getAudioPath(sentences.get(pos - 1).standard_audio_id), playListener);
			toast("对手音频不存在，为您播放标准音频");
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					addScore((int) pkResult.sentence_score[currentIndex - 1], false);
				}
			}, 1000);
		}
		// Background loop that moves the current row's arc with playback every 100 ms while the
		// player is active; the holder is read once, from row 0.
		new Thread() {
			public void run() {
				TalkAdapter.TalkHolder holder = (TalkAdapter.TalkHolder) talkList.getChildAt(0).getTag();
				while (audioPlayer.isActive()) {
					if (holder != null) {
						holder.arc.setProgress(audioPlayer.getCurrentPosition() * 1.0f / audioPlayer.getDuration(), true);
						SystemClock.sleep(100);
					} else {
						break;
					}
				}
			};
		}.start();
	}

	/**
	 * The sentence index is passed as the tag, so results are stored under the sentence that was
	 * recorded even if currentIndex changes later.
	 */
	private void recordCurrentSentence() {
		LessonSentenceEntity sentence = sentences.get(currentIndex - 1);
		recordHelper.startRecord(Integer.valueOf(currentIndex - 1), sentence.english_text, sentence.remark_text, ScoreUtil.getOralTestRatio());
	}

	/**
	 * Rebuilds the submission from all sentences: span times, URLs and JSONs are joined with "￥",
	 * and scores are averaged. For example, last_score values 8775 and 0 give (8775 + 0) / 2 =
	 * 4387, and the star level is taken from 43.
	 */
	private void summarizeResult() {
		resultEntity.last_score = 0;
		resultEntity.audio_span_times = "";
		resultEntity.last_score_urls = "";
		resultEntity.last_score_jsons = "";
		for (int i = 0; i < sentences.size(); i++) {
			resultEntity.audio_span_times += sentences.get(i).last_audio_span_time + "￥";
			resultEntity.last_score_urls += sentences.get(i).last_audio_url + "￥";
			resultEntity.last_score_jsons += sentences.get(i).last_yun_json + "￥";
			resultEntity.last_score += sentences.get(i).last_score;
		}
		// Each value was followed by a separator, so the final one is cut off.
		resultEntity.audio_span_times = resultEntity.audio_span_times.substring(0, resultEntity.audio_span_times.length() - 1);
		resultEntity.last_score_urls = resultEntity.last_score_urls.substring(0, resultEntity.last_score_urls.length() - 1);
		resultEntity.last_score_jsons = resultEntity.last_score_jsons.substring(0, resultEntity.last_score_jsons.length() - 1);
		resultEntity.last_score /= sentences.size();
		resultEntity.star = ScoreUtil.getScoreLevel(resultEntity.last_score / 100, ScoreUtil.ScoreType.Emigrated);
		// With the user at 4387 and the record at 8000, diff is -3613, so scoreCompare becomes 0.
		int diff = resultEntity.last_score - pkResult.total_score;

		if (diff > 0) {
			scoreCompare = 1;
		} else if (diff == 0) {
			scoreCompare = -1;
		} else {
			scoreCompare = 0;
		}
	}

	/**
	 * Refreshes the totals, marks the match finished so that onStop does not submit again, and
	 * sends them with the oral test ratio as a percentage, for example 0.85 as 85.
	 */
	private void submitResult(boolean retryable) {
		this.retryable = retryable;
		if (pkResult == null) {
			finish();
		} else {
			summarizeResult();
			challengeState = ChallengeState.FINISH;
			executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST, resultEntity, PracticeMode.ChallengeSelf,
					Integer.valueOf((int) (ScoreUtil.getOralTestRatio() * 100.0f))), this);
		}
	}

	/**
	 * Opens the result page with both totals and the comparison, then finishes this screen after 2
	 * s.
	 */
	private void openResultPage() {
		SpokenChallengeSelfResultActivity.start(this, lessonEntity, pkResult.total_score, resultEntity.last_score, scoreCompare);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}

	@Override
	public void onPause() {
		// Clears every pending post and message on the handler, including startPkTask and any
		// scheduled advances, and stops playback.
		handler.removeCallbacksAndMessages(null);
		audioPlayer.stop();
		super.onPause();
	}

	@Override
	public void onStop() {
		// Leaving mid-match submits without retry, so a failed submit goes straight to the result
		// page.
		if (!challengeState.equals(ChallengeState.FINISH)) {// 如果未提交，则离开页面时自动提交
			submitResult(false);
		}
		recordHelper.reset();
		super.onStop();
	}

	private void playSound(int id) {
		soundPool.play(id, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	@Override
	protected void onDestroy() {
		soundPool.release();
		AppStateHelper.getInstance().setDelayFlag(false);
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		audioPlayer.release();
		if (countDownDialog != null) {
			countDownDialog.dismiss();
		}
		if (recordHelper != null) {
			recordHelper.release();
		}
		super.onDestroy();
	}

	/**
	 * Rows are a padding row, then one row per sentence, then another padding row, so getCount is
	 * the sentence count plus 2 and sentence rows run from position 1 to getCount() - 2.
	 */
	public class TalkAdapter extends BaseAdapter {
		private ObjectAnimator fadeAnimator;
		private String lastAvatarUrl;
		private final int TYPE_PADDING = 2;
		private final int TYPE_LEFT = 0;
		private final int TYPE_RIGHT = 1;
		/**
		 * Scratch state for getItemViewType, rebuilt from scratch on every call.
		 */
		private int sideToggle = 0;

		@Override
		public Object getItem(int position) {
			return getSentence(position);
		}

		/**
		 * Valid only for sentence rows; padding positions 0 and getCount() - 1 have no sentence.
		 */
		public LessonSentenceEntity getSentence(int position) {
			return sentences.get(position - 1);
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getCount() {
			return sentences == null ? 0 : sentences.size() + 2;
		}

		@Override
		public int getItemViewType(int pos) {
			// The side flips each time the avatar differs from the previous sentence's, recomputed
			// from the first sentence on every call. For avatars A, A, B, A, positions 1 to 4 give
			// LEFT, LEFT, RIGHT, LEFT.
			int type = TYPE_LEFT;
			if (pos == 0 || pos == getCount() - 1) {
				type = TYPE_PADDING;
			} else if (pos == 1) {
				type = TYPE_LEFT;
			} else {
				lastAvatarUrl = sentences.get(0).avatar_url;
				sideToggle = 0;
				for (int i = 2; i <= pos; i++) {
					if (!sentences.get(i - 1).avatar_url.equals(lastAvatarUrl)) {
						lastAvatarUrl = sentences.get(i - 1).avatar_url;
						sideToggle++;
						sideToggle %= 2;
					}
				}
				type = sideToggle;
			}
			return type;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			TalkHolder holder;
			int type = getItemViewType(position);
			switch (type) {
			case TYPE_LEFT:
				if (convertView == null) {
					convertView = SpokenChallengeSelfActivity.this.getLayoutInflater().inflate(R.layout.spoken_emigrated_left_item, parent,
							false);
					convertView.setTag(new TalkHolder(convertView));
				}
				holder = (TalkHolder) convertView.getTag();
				holder.text.setTextColor(getResources().getColor(R.color.common_txt_black));
				holder.arc.setProgressColor(getResources().getColor(R.color.common_txt_orange));
				holder.arc.setLineWidthDP(2);
				if (holder != null) {
					holder.text.setText(sentences.get(position - 1).english_text);
					// The avatar follows the round: left rows show the rival in round one and the
					// user in round two, and right rows the reverse.
					if (userTurn) {
						setPkAvatar(holder, position);
					} else {
						setUserAvatar(holder);
					}
				}
				convertView.setId(position);
				break;
			case TYPE_RIGHT:
				if (convertView == null) {
					convertView = SpokenChallengeSelfActivity.this.getLayoutInflater().inflate(R.layout.spoken_emigrated_right_item, parent,
							false);
					convertView.setTag(new TalkHolder(convertView));
				}
				holder = (TalkHolder) convertView.getTag();
				holder.text.setTextColor(getResources().getColor(R.color.common_txt_black));
				holder.arc.setProgressColor(getResources().getColor(R.color.common_txt_orange));
				holder.arc.setLineWidthDP(2);
				if (holder != null) {
					holder.text.setText(sentences.get(position - 1).english_text);
					if (userTurn) {
						setUserAvatar(holder);
					} else {
						setPkAvatar(holder, position);
					}
				}
				convertView.setId(position);
				break;
			case TYPE_PADDING:
				if (convertView == null) {
					convertView = new View(SpokenChallengeSelfActivity.this);
					// Padding rows are as tall as the list, which lets the first and last sentence
					// rows be scrolled up to the top.
					convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getHeight()));
				}
				convertView.setId(position);
				break;
			default:
				break;
			}
			// Every returned row starts at alpha 0, and advanceToNextSentence fades rows in;
			// making the row visible undoes the INVISIBLE that an advance set on recycled views.
			fadeAnimator = ObjectAnimator.ofFloat(convertView, "alpha", new float[] { 0.0f, 0.0f });
			fadeAnimator.setDuration(1L);
			fadeAnimator.start();
			convertView.setVisibility(View.VISIBLE);
			return convertView;
		}

		/**
		 * Resets the row's arc and shows the record's avatar, falling back to a fixed resource URI
		 * when it is empty.
		 */
		private void setPkAvatar(TalkHolder holder, int pos) {
			holder.arc.setStyle(0);
			holder.arc.setProgress(0.0f, false);
			if (!DisplayUtils.isEmpty(pkResult.be_pk_avatar_url)) {
				holder.avatar.setImageURI(ImageLoader.toUri(pkResult.be_pk_avatar_url));
			} else {
				holder.avatar.setImageURI(Uri.parse("res:///2130837888"));
			}
		}

		/**
		 * Same as setPkAvatar, but with the signed-in user's avatar.
		 */
		private void setUserAvatar(TalkHolder holder) {
			holder.arc.setStyle(0);
			holder.arc.setProgress(0.0f, false);
			if (!DisplayUtils.isEmpty(OwnApplicationLike.getUserInfo().avatar_url)) {
				holder.avatar.setImageURI(ImageLoader.toUri(OwnApplicationLike.getUserInfo().avatar_url));
			} else {
				holder.avatar.setImageURI(Uri.parse("res:///2130837888"));
			}
		}

		/**
		 * Caches the arc, text and avatar views of a sentence row; it is stored as the row's tag,
		 * which the handler and playSentence read from list child 0.
		 */
		public class TalkHolder {

			public TalkHolder(View v) {
				arc = (ProgressArc) v.findViewById(R.id.pa_icon);
				text = (TextView) v.findViewById(R.id.tv_talk);
				avatar = (SimpleDraweeView) v.findViewById(R.id.sv_user_icon);
			}

			ProgressArc arc;
			TextView text;
			SimpleDraweeView avatar;
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		hideLoadingDialog();
		if (response.isSuccess()) {
			switch (request.getType()) {
			case ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST:
				// The completion sound plays only when the user beat or tied the record.
				if (scoreCompare == 1 || scoreCompare == -1) {
					playSound(completeSoundId);
				}
				de.greenrobot.event.EventBus.getDefault().post(new PkEvent(PkEvent.PkEventType.EMIGRATED));
				openResultPage();
				break;
			default:
				break;
			}
		} else {
			toast(response.getMessage());
			switch (request.getType()) {
			case ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST:
				if (!retryable) {
					openResultPage();
				} else {
					if (submitDialog == null) {
						showSubmitFailDialog();
					}
					submitDialog.show();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A network failure on submit is handled the same way as an error response, apart from the
	 * toast.
	 */
	@Override
	public void onFailure(Request request, String msg) {
		hideLoadingDialog();
		switch (request.getType()) {
		case ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST:
			if (!retryable) {
				openResultPage();
			} else {
				if (submitDialog == null) {
					showSubmitFailDialog();
				}
				submitDialog.show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Built once and reused; confirming resends the same resultEntity, and cancelling gives up and
	 * opens the result page.
	 */
	private void showSubmitFailDialog() {
		submitDialog = new ConfirmDialog(context);
		submitDialog.setTitle("提交挑战结果失败，是否重试？");
		submitDialog.setMessage("不提交不会计入记录哦！");
		submitDialog.setPositiveButton(getString(R.string.sys_dialog_confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_LESSON_RESULT_REQUEST, resultEntity, PracticeMode.ChallengeSelf,
						Integer.valueOf((int) (ScoreUtil.getOralTestRatio() * 100.0f))), SpokenChallengeSelfActivity.this);
				submitDialog.dismiss();
			}
		});
		submitDialog.setNegativeButton(getString(R.string.sys_dialog_cancle), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openResultPage();
				submitDialog.dismiss();
			}
		});
	}

	public void onEventMainThread(final LoadStateEvent evt) {
		// Only acts while an audio download task exists for this record and the match has not
		// started.
		DownloadTask task = DownloadTask.find((long) pkResult.pk_id);
		if (task != null && (challengeState.equals(ChallengeState.PREPARE) || challengeState.equals(ChallengeState.FINDING))) {
			if (!task.getState().equals(LoadStateEvent.LoadState.LOADING)) {
				if (task.getState().equals(LoadStateEvent.LoadState.FAILURE)) {
					final ConfirmDialog confirmDialog = new ConfirmDialog(this);
					confirmDialog.setMessage("最高分音频音频加载失败，是否跳过加载？");
					// Skipping drops the download task and starts the match straight away, so
					// playSentence falls back to the standard audio or to timed score credit.
					confirmDialog.setNegativeButton("跳过加载", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
							DownloadTask.remove(pkResult.pk_id);
							startPkAnimation();
						}
					});
					confirmDialog.setPositiveButton("重新加载", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
							downloadPkAudio();
						}
					});
					confirmDialog.show();
				} else if (!task.getState().equals(LoadStateEvent.LoadState.PAUSE)
						&& task.getState().equals(LoadStateEvent.LoadState.SUCCESS)) {
					// On success the task is removed and the match starts after 3 s, unless
					// onPause or the skip dialog removes the post first.
					DownloadTask.remove(pkResult.pk_id);
					handler.postDelayed(startPkTask, 3000);
				}
			}
		}
	}

	/**
	 * With no audio URLs the screen closes. Otherwise the record directory is emptied, and URL i
	 * is paired with sentence i's id, stopping at whichever list is shorter, before the download
	 * starts and reports its progress through load state events.
	 */
	private void downloadPkAudio() {
		if (pkResult.audio_url == null || pkResult.audio_url.length == 0) {
			toast("未获取到Pk音频");
			finish();
		} else {
			FileUtils.deletePath(AppConfig.getPkRecordDir());
			ArrayList<ResourceFileEn> files = new ArrayList<ResourceFileEn>();
			for (int i = 0; i < pkResult.audio_url.length; i++) {
				if (sentences.size() <= i) {
					break;
				}
				ResourceFileEn entity = new ResourceFileEn();
				entity.id = sentences.get(i).sentence_id;
				entity.type = -10001;
				entity.url = pkResult.audio_url[i];
				files.add(entity);
			}
			DownloadManager.getInstance(pkResult.pk_id).startDownload(files, this);
		}
	}
}
