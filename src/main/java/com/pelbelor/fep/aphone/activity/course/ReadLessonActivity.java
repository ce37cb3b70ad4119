/*
 * Runs a practice screen where the learner reads a lesson aloud one sentence at a time, with an
 * optional model recording for each sentence. The sentences are loaded from the local DAO using
 * the lesson id of the resource passed in the launch Intent. Each recording is evaluated through
 * VoiceRecordController, and the result's JSON, audio URL and score are stored on that sentence.
 * Those results then drive the word colouring, the playback arcs and whether the next button is
 * enabled. After the last sentence, the average score is submitted either as a resource record or
 * as homework. currentIndex, the two playing flags and progressThread are shared by the playback,
 * recording and progress code, and all of them assume currentIndex points at a loaded sentence.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import com.e.oraleval.core.SpeechEvaluator.ErrorType;
import com.e.oraleval.core.SpeechEvaluator.EvalMode;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.dao.LessonSentenceDao;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.entity.LessonHomeworkResultEntity;
import com.pelbelor.fep.aphone.entity.PCLine;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.PCWord;
import com.pelbelor.fep.aphone.entity.course.CourseGoldEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.event.CourseResourceEvent;
import com.pelbelor.fep.aphone.event.SyncEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RecorderVisulizerView;
import com.pelbelor.fep.aphone.util.OralTextUtils.TextColor;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ScoreLevelHelper;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.ScoreUtil.ScoreType;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController.RecordCallback;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlayCompleteListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.gjyy.aphone.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 课文朗读（课文练习）
 */
public class ReadLessonActivity extends ForegroundStatActivity implements RequestCallback{
	@ViewInject(R.id.tv_title)
	TextView tvTitle;
	@ViewInject(R.id.tv_back)
	TextView tvBack;
	@ViewInject(R.id.rl_title)
	RelativeLayout rlTitle;
	
	@ViewInject(R.id.tv_lesson_sentence)
	TextView tvLessonSentence;
	@ViewInject(R.id.tv_lesson_next_sentence)
	TextView tvNextSentence;
	@ViewInject(R.id.tv_mic_tip)
	TextView tvMicTip;
	
	@ViewInject(R.id.bt_next)
	Button btNext;
	@ViewInject(R.id.rv_recorder)
	RecorderVisulizerView rvRecorder;
	@ViewInject(R.id.pa_progress_record)
	ProgressArc progressRecord;
	@ViewInject(R.id.pa_progress_audio)
	ProgressArc progressAudio;
	
	/**
	 * Completion callback handed to every play call; it clears both playing flags and resets the
	 * arcs on the UI thread, because completion may be reported off the main thread.
	 */
	private PlayCompleteListener playerCallback;
	/**
	 * Both slide animations are built on first use and cached, so their distances use the view
	 * widths measured at that first switch.
	 */
	private TranslateAnimation enterAnimation;
	private TranslateAnimation exitAnimation;
	private MediaPlayerController mediaPlayer;
	private VoiceRecordController recorderController;
	private PlaybackListener playerListener;
	
	/**
	 * Holds only the most recently started progress updater, so interrupting it stops at most one
	 * loop.
	 */
	private Thread progressThread;
	/**
	 * Tells the shared player listener which arc to update; at most one of the two flags is set by
	 * the play methods.
	 */
	public boolean playingSentence = false;
	public boolean playingRecord = false;
	
	private ArrayList<LessonSentenceEntity> sentences = new ArrayList<LessonSentenceEntity>();
	private int lessonId;
	public CourseResourceEntity resource;
	/**
	 * Stays -1 until sentences load; resetProgress and updateNextButton index the list with it, so
	 * they must not run before it is set.
	 */
	private int currentIndex = -1;
	// 是否标记（高亮）单词
	private boolean colorWords = true;
	// 是否标记空格符
	private boolean markBlanks = false;
	// 录音图片
	private int recordIdleIcon = R.drawable.media_start_green2;
	private int recordDisabledIcon  = R.drawable.media_start_green3;
	private int recordPausingIcon = R.drawable.media_pause_green2;
	// 播放音频图片
	private int audioIdleIcon = R.drawable.media_start_green;
	private int audioPausingIcon = R.drawable.media_pause_green;
	/**
	 * Average score kept so the homework success dialog can copy it onto the resource.
	 */
	private int finalScore;
	//计时器
	private  HomeworkTimerController studyTimer=new HomeworkTimerController();
	
	/**
	 * Passes the resource as the serializable "RESOURCE" extra, which initComponentValue reads
	 * back.
	 */
	public static void  start(Activity activity,CourseResourceEntity resource){
		Intent intent=new Intent(activity, ReadLessonActivity.class);
		intent.putExtra("RESOURCE", resource);
		activity.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_lesson_activity);
		ViewUtils.inject(this);
		// Listeners and the player are wired before initComponentValue, because loading can end in
		// resetProgress and updateNextButton, which touch the arcs and button.
		initComponentEvent();
		initComponentValue();
	}
	@Override
	public void onStop() {
		super.onStop();
		// Resets the recorder whenever the screen stops being visible, so a press in progress does
		// not carry over.
		recorderController.reset();
	}
	
	@Override
	public void initComponentEvent() {
		initPlayer();
		initProgressViews();
		initClickListeners();
	}

	private void initPlayer(){
		mediaPlayer = MediaPlayerController.getInstance();
		// Listener on the shared player singleton; onStart and onPause pick the arc to update from
		// the playing flags, so those flags must be set before playback starts.
		playerListener = new PlaybackListener() {
			@Override
			public void onComplete() {
				resetProgress();
			}
			
			@Override
			public void onStart() {
				if (playingSentence) { 
					progressAudio.setForegroundResource(audioPausingIcon);
					startProgressThread(progressAudio);
				} else if (playingRecord) {
					progressRecord.setForegroundResource(recordPausingIcon);
					startProgressThread(progressRecord);
				}
			}
			
			@Override
			public void onPause() {
				if (playingSentence) {
					progressAudio.setForegroundResource(audioIdleIcon);
				} else if (playingRecord) {
					progressRecord.setForegroundResource(recordIdleIcon);
				}
			}
			
			@Override
			public void onStop() {
				resetProgress();
			}
		};
		mediaPlayer.setListener(playerListener);
		
		// playingSentence and playingRecord are cleared here, which lets the next tap on either
		// arc start playback fresh instead of toggling pause.
		playerCallback = new PlayCompleteListener() {
			@Override
			public void onComplete() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playingSentence = false;
						playingRecord = false;
						resetProgress();
					}
				});
			}
		};
	}
	
	
	private void initProgressViews(){
		progressRecord.setForegroundResource(recordIdleIcon);
		progressRecord.setLineWidthDP(2);
		progressRecord.setIntervalPX(0);
		progressRecord.setProgressColor(getResources().getColor(R.color.common_light_green));
		progressRecord.setStyle(0);
		progressAudio.setForegroundResource(audioIdleIcon);
		progressAudio.setLineWidthDP(2);
		// The audio arc gets a negative interval while the record arc gets zero, which is the only
		// styling difference between the two arcs.
		progressAudio.setIntervalPX(-2);
		progressAudio.setProgressColor(getResources().getColor(R.color.common_light_green));
		progressAudio.setStyle(0);
	}
	private void initClickListeners() {
		tvBack.setOnClickListener(this);
		progressAudio.setOnClickListener(this);
		progressRecord.setOnClickListener(this);
		btNext.setOnClickListener(this);
	}

	@Override
	public void initComponentValue() {
		recorderController = new VoiceRecordController(this, rvRecorder);
		recorderController.setNormalBackground(R.drawable.recorder_white_normal);
		recorderController.setPressedBackground(R.drawable.recorder_white_press);
		recorderController.setListener(new RecordCallback() {
			@Override
			public void onPressDown() {
				// Any playback is stopped and the progress loop interrupted before recording, so
				// the player and the arcs do not run during capture.
				if (mediaPlayer != null) {
					mediaPlayer.stop();
				}
				if (progressThread != null) {
					progressThread.interrupt();
				}
				playingSentence = false;
				playingRecord = false;
				// Aborts the press when no valid current sentence exists; startRecording would
				// otherwise index the list out of range.
				if (sentences == null
						|| sentences.size() <= 0
						|| currentIndex < 0
						|| currentIndex >= sentences.size()
						|| sentences.get(currentIndex) == null) {
					toast(getResources()
							.getString(R.string.record_fail_check_retry));
					recorderController.abort();
				}
			}
			
			@Override
			public void onLongPressTip() {
				startRecording();
			}
			
			@Override
			public void onRecordStart() {
				tvMicTip.setText("正在录音");
			}
			
			@Override
			public void onCancelled(int audio_span_time) {
				// The index is checked because the callback may arrive when the list is empty or
				// the index is out of range.
				if (currentIndex >= 0 && currentIndex < sentences.size()) {
					sentences.get(currentIndex).last_audio_span_time = audio_span_time;
				}
				tvMicTip.setText("按住开始录音");
			}

			@Override
			public void onEvaluated(SpeechEvaluator eval, EvalException error, EvalMode mode, ErrorType errorType,
									Object object, int audio_span_time) {
				if (error != null) {
					// Error codes -1001 and -1002 open the record-permission dialog with its
					// finish flag; any other error, and a callback with no error, fall through to
					// the retry dialog.
					if (error.errorCode == -1001 || error.errorCode == -1002) {
						AppDialogs.showRecordPermissionDialogAndFinish(ReadLessonActivity.this, true);
					} else {
						tvMicTip.setText("按住开始录音");
						onRecordFailed(object);
					}
				} else {
					if (currentIndex >= 0 && currentIndex < sentences.size()) {
						sentences.get(currentIndex).last_audio_span_time = audio_span_time;
					}
					tvMicTip.setText("按住开始录音");
					onRecordFailed(object);
				}
			}
			
			@Override
			public void onResult(String yunJson, String audioQiniuUrl, ErrorType errorType, Object object, int audio_span_time) {
				// object is the sentence index given to startRecord; saveRecordResult uses it to
				// find the sentence, while this line uses currentIndex.
				sentences.get(currentIndex).last_audio_span_time = audio_span_time;
				tvMicTip.setText("按住开始录音");
				saveRecordResult(yunJson, audioQiniuUrl, object);
			}
			
			@Override
			public void onDialogDismissed() {
				// Recomputes the next button after the score dialog closes, so a new passing score
				// enables it.
				updateNextButton();
			}
			
		});
		
		// Creates the practice recording directory up front, so the recorder has somewhere to
		// write.
		File dir=new File(AppConfig.getPracticeRecordDir());
		if(!dir.exists()){
			dir.mkdirs();
		}
		
		resource=(CourseResourceEntity)getIntent().getSerializableExtra("RESOURCE");
		if(resource!=null){
			// Only the first content entry supplies the lesson id. When no resource arrives,
			// lessonId keeps its default of 0, which still passes the -1 check below.
			lessonId=resource.content.get(0).lesson_id;
		}

		if(lessonId!=-1){
			ArrayList<LessonSentenceEntity> temp = (ArrayList) LessonSentenceDao.getInstance().findByLessonId(lessonId);
			if(temp==null||temp.size()==0){
			}else{
				this.sentences.addAll(temp);
			}
		}
		// With no sentences the activity toasts and finishes, and currentIndex stays -1.
		if(sentences==null||sentences.size()==0){
			toast("缺少资源,请稍候再试");
			finish();
		}else{
			// Clears the previous session's URL, score and local path on every sentence. Because
			// the URL is now empty, resetProgress disables the record arc until a new attempt is
			// evaluated.
			for (int j = 0; j < sentences.size(); j++) {
				sentences.get(j).last_audio_url = "";
				sentences.get(j).last_score = 0;
				sentences.get(j).last_audio_path = "";
			}
			tvLessonSentence.setText(sentences.get(0).english_text);
			tvNextSentence.setVisibility(View.INVISIBLE);
			currentIndex = 0;
			resetProgress();
			updateNextButton();
			studyTimer.start();
			// Shows the recorder guide overlay on the window's decor view, keyed
			// "READ_LESSON_GUIDE".
			GuideHelper.showRecorderWhiteGuide(this, (ViewGroup) getWindow().getDecorView(), "READ_LESSON_GUIDE" , 92);
		}
	}

	
	
	@Override
	protected void onResume() {
		// Detaches the player listener on resume; every play method sets it again before starting,
		// so arc callbacks happen only for playback started here.
		mediaPlayer.setListener(null);
		studyTimer.resume();
		super.onResume();
	}
	@Override
	public void onPause() {
		// Stopping playback and the timer on pause keeps audio from running in the background and
		// excludes paused time from spend_time.
		mediaPlayer.stop();
		studyTimer.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mediaPlayer.release();
		studyTimer.release();
		EventBus.getDefault().unregister(ReadLessonActivity.this);
		if (recorderController != null) {
			recorderController.release();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
			case R.id.pa_progress_record:
				onRecordClick(v);
				break;
			case R.id.pa_progress_audio:
				onAudioClick(v);
				break;
			case R.id.bt_next:
				// Until the last sentence, the button advances; on reaching the last sentence its
				// label changes to the submit wording, and the next press takes the submit branch.
				if (currentIndex < sentences.size() - 1) {
					mediaPlayer.stop();
					goNextSentence();
					resetProgress();
					updateNextButton();
					if (currentIndex == sentences.size() - 1) {
						((Button) v).setText("继续");
					}
				} else {
					// The final score is the plain average of last_score over all sentences. For
					// example, 8000, 6000 and 7000 give 21000 / 3 = 7000, and the star level is
					// computed from 7000 / 100f = 70.0.
					int score = 0;
					for (int j = 0; j < sentences.size(); j++) {
						score +=  sentences.get(j).last_score;
					}
					score = score / sentences.size();
					finalScore = score;
					int star = ScoreLevelHelper.levelFor((float)score / (float) 100, ScoreLevelHelper.ExerciseType.PracticeSentence);
					// A homework_id of 0 means the score is sent as a resource record; any other
					// value goes through the homework submission.
					if(resource.homework_id==0){
						executeLoadingCanStop(RequestFactory.create(ApiRegistry.SUBMIT_RESOURCES_RECORD, resource.module_id, score, star, resource.index), this);
					}else{
						submitHomework(finalScore, star);
					}
				}
				break;

			default:
				break;
		}
	}
	private void submitHomework(int finalScore, int star) {
		LessonHomeworkResultEntity entity=new LessonHomeworkResultEntity();
		// Builds three parallel arrays, one slot per sentence in list order, holding the uploaded
		// URL, the span time as text and the evaluation JSON.
		entity.audio_span_times = new String[sentences.size()];
		entity.audio_urls = new String[sentences.size()];
		entity.result_jsons=new String[sentences.size()];
		for(int i=0;i<sentences.size();i++){
			entity.audio_urls[i] = sentences.get(i).last_audio_url;
			entity.audio_span_times[i] = String.valueOf(sentences.get(i).last_audio_span_time);
			entity.result_jsons[i]=sentences.get(i).last_yun_json;
		}
		entity.score=finalScore;
		entity.star=star;
		entity.lesson_id=lessonId;
		entity.homework_id = resource.homework_id;
		entity.course_module_type=resource.source;
		entity.course_module_id = resource.module_id;
		entity.course_catalog_id = resource.catalog_id;
		entity.homework_item_type = resource.homework_item_type;
		// Stops the timer before reading it, so the submitted seconds cover only active time on
		// this screen.
		studyTimer.stop();
		entity.spend_time=studyTimer.getElapsedSeconds();
		showLoadingDialog();
		execute(RequestFactory.create(ApiRegistry.LESSON_HOMEWORK_REQUEST, entity),this);
	}
	// 切换句子
	private void goNextSentence() {
		// Moves the index first: the incoming view shows the new sentence, and the enter
		// animation's end handler copies it into the main view.
		currentIndex += 1;
		tvNextSentence.setText(sentences.get(currentIndex).english_text);
		if (enterAnimation == null) createEnterAnimation();
		tvNextSentence.startAnimation(enterAnimation);
		if (exitAnimation == null) createExitAnimation();
		tvLessonSentence.startAnimation(exitAnimation);
	}
	
	// 离开动画（向左滑出）
	private void createExitAnimation() {
		// In RELATIVE_TO_SELF units the end X is screen width divided by the view width. For
		// example, 1080 / 540 = 2.0 means 1080 px to the left, which fully clears the screen.
		exitAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -(CommonUtils.getScreenWidth(this)*1.0f / tvLessonSentence.getWidth()),
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		exitAnimation.setDuration(300);
	}
	// 进入动画（向左滑）
	private void createEnterAnimation() {
		// Starts the same screen-width distance to the right of the view's slot and ends in place.
		enterAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, CommonUtils.getScreenWidth(this)*1.0f / tvNextSentence.getWidth(),
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		enterAnimation.setDuration(300);
		enterAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The incoming view is only visible while it slides in. At the end it is hidden
				// again and the main view takes the new text, so just one view holds the sentence
				// at rest.
				tvNextSentence.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				tvNextSentence.setVisibility(View.INVISIBLE);
				tvLessonSentence.setText(sentences.get(currentIndex).english_text);
			}
		});
	}
	
	// 开始录音
	private void startRecording() {
		LessonSentenceEntity entity = sentences.get(currentIndex);
		// currentIndex is passed as the tag returned as object in the evaluation callbacks. The
		// coefficient is scaled from a percentage, for example 80 becomes 0.8.
		recorderController.startRecord(currentIndex,
				entity.english_text,
				entity.remark_text,
				resource.oral_coefficient * 1.f / 100);
		tvMicTip.setText("正在准备录音");
	}
	
	/****简化点击事件****/
	// 播放音频
	private void onAudioClick(View view) {
		// The first tap starts the standard audio; while playingSentence is set, taps pause and
		// resume instead.
		if(!playingSentence){
			playStandardAudio(sentences.get(currentIndex));
		} else {
			toggleArcPlayback((ProgressArc) view);
		}
	}
	
	// 播放录音
	private void onRecordClick(View view) {
		if(playingRecord){
			toggleArcPlayback((ProgressArc) view);
		} else {
			playRecordOrAudio(view);
		}
	}
	
	// 播放录音（优先播放刚录好的音频，若无，则播放云端语音）
	private void playRecordOrAudio(View view) {
		// Prefers an existing local recording file. Otherwise it streams the uploaded URL with its
		// recorded span time. saveRecordResult clears the local path, so an evaluated attempt is
		// played from the URL.
		String recordPath = getRecordPath(sentences.get(currentIndex));
		if (recordPath == null
				|| recordPath.isEmpty()
				|| !new File(recordPath).exists()) {
			String url = (sentences.get(currentIndex)).last_audio_url;
			playAudioFile((ProgressArc)view, url, (sentences.get(currentIndex)).last_audio_span_time);
		} else {
			playRecordFile(recordPath);
		}
	}
	/****简化点击事件****/

	/****相关播放方法****/
	// 播放本地录音
	private void playRecordFile(final String path) {
		if (progressThread != null) {
			progressThread.interrupt();
		}
		resetProgress();
		mediaPlayer.setListener(playerListener);
		playingRecord = true;
		// If something is still playing, it is stopped and the new file starts 50 ms later on this
		// thread's Handler, leaving the player time to settle after stop.
		if (mediaPlayer.isActive()) {
			mediaPlayer.stop();
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					mediaPlayer.playFile(path, playerCallback);
				}
			}, 50);
		} else {
			mediaPlayer.playFile(path, playerCallback);
		}
	}
	
	// 播放标准音频
	private void playStandardAudio(LessonSentenceEntity contentEntity) {
		String audioStandardPath = AppConfig.getAudioPath(contentEntity.standard_audio_id);
		if (progressThread != null) {
			progressThread.interrupt();
		}
		resetProgress();
		playingSentence = true;
		playingRecord = false;
		mediaPlayer.setListener(playerListener);
		// Stops any active playback and starts at once, without the 50 ms delay used by the other
		// play methods.
		if (mediaPlayer.isActive()) {
			mediaPlayer.stop();
		}
		mediaPlayer.playFile(audioStandardPath, playerCallback);
	}
	
	// 播放网络音频
	private void playAudioFile(final ProgressArc progress, final String path, final int last_audio_span_time) {
		if (progressThread != null) {
			progressThread.interrupt();
		}
		resetProgress();
		mediaPlayer.setListener(playerListener);
		// The arc passed in decides which playing flag is set, so the listener animates the
		// matching arc.
		if (progress.equals(progressAudio)) {
			playingSentence = true;
			playingRecord = false;
		} else if (progress.equals(progressRecord)) {
			playingRecord = true;
			playingSentence = false;
		}
		if (mediaPlayer.isActive()) {
			mediaPlayer.stop();
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					mediaPlayer.playStream(path, playerCallback, last_audio_span_time);
				}
			}, 50);
		} else {
			mediaPlayer.playStream(path, playerCallback, last_audio_span_time);
		}
	}
	
	// 获取录音
	private String getRecordPath(LessonSentenceEntity entity) {
		return entity.last_audio_path;
	}
	// 播放/暂停 音频或录音
	private void toggleArcPlayback(final ProgressArc progress) {
		// If the player is active this pauses and freezes the arc at position / duration;
		// otherwise it resumes and starts a new progress loop for that arc.
		if (mediaPlayer.isActive()) {
			mediaPlayer.pause();
			if (progress.equals(progressRecord)) {
				progress.setForegroundResource(recordIdleIcon);
			} else if (progress.equals(progressAudio)) {
				progress.setForegroundResource(audioIdleIcon);
			}
			progress.setProgress((float) mediaPlayer.getCurrentPosition()
					/ mediaPlayer.getDuration(), false);

		} else {
			mediaPlayer.resume();
			if (progress.equals(progressAudio)) {
				progress.setForegroundResource(audioPausingIcon);
			} else if (progress.equals(progressRecord)) {
				progress.setForegroundResource(recordPausingIcon);
			}
			startProgressThread(progress);
		}
	}
	/****相关播放方法****/
	
	
	/**** 进度条重置、启动方法****/
	// 该方法用来重置两个进度条
	private void resetProgress() {
		// The record arc is enabled only when the current sentence has an uploaded URL. Both arcs
		// return to zero and the audio arc to its idle icon.
		if(TextUtils.isEmpty(sentences.get(currentIndex).last_audio_url)){
			progressRecord.setForegroundResource(recordDisabledIcon);
			progressRecord.setEnabled(false);
		}else{
			progressRecord.setEnabled(true);
			progressRecord.setForegroundResource(recordIdleIcon);
		}
		progressRecord.setProgress(0.0f, false);
		progressAudio.setProgress(0.0f, false);
		progressAudio.setForegroundResource(audioIdleIcon);
	}

	// 启动该线程将不断更新录音或音频播放进度条
	private void startProgressThread(final ProgressArc progress) {
		progressThread = new Thread() {
			@Override
			public void run() {
				// Posts a progress update to the UI thread every 50 ms while the player is active.
				// An interrupt during the sleep resets both arcs and ends the loop.
				while (mediaPlayer.isActive()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setProgress((float) mediaPlayer
									.getCurrentPosition()
									/ mediaPlayer.getDuration(), true);
						}
					});
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								resetProgress();
							}
						});
						break;
					}
				}
			}
		};
		progressThread.start();
	}
	
	
	// 解析 remark_text 中以 [1]、[2] 标记的单词
	private void parseMarks(String remark_text, ArrayList<String> emphasis,
							ArrayList<String> blanks) {
		// Splits on single spaces, and only tokens containing "[" are examined. For example, "I
		// [1]like it[2]" adds "like" to emphasis and "it" to blanks. A token carrying both marks
		// goes into both lists.
		String[] words = remark_text.split(" ");
		for (int i = 0; i < words.length; i++) {
			if (words[i].contains("[")) {
				String word = words[i].replace("[1]", "").replace("[2]", "");
				if (words[i].contains("[1]")) {
					emphasis.add(word);
				}
				if (words[i].contains("[2]")) {
					blanks.add(word);
				}
			}
		}
	}
	
	private void showResultText(int index, PCResult result, TextView tv) {
		ArrayList<String> emphasis = new ArrayList<String>();
		ArrayList<String> blanks = new ArrayList<String>();
		parseMarks(sentences.get(index).remark_text, emphasis, blanks);
		
		String songci_text = sentences.get(index).english_text;
		StringBuilder tText = new StringBuilder(songci_text);
		// When blanks are marked, the character right after each blank word becomes "~", searching
		// forward from the previous hit. For example, in "like it now" the blank "it" found at 5
		// turns index 7 into "~". markBlanks is false by default, so this is skipped.
		if (markBlanks && blanks.size() != 0) {
			int k = -1;
			for (int g = 0; g < blanks.size(); g++) {
				k = tText.indexOf(blanks.get(g), k + 1);
				tText.replace(k + blanks.get(g).length(), k + blanks.get(g).length() + 1, "~");
			}
		}
		
		SpannableString ss = new SpannableString(tText.toString());
		// Without a usable result, the whole sentence is shown in red and no per-word colouring is
		// applied.
		if (result == null || result.lines == null || result.lines.isEmpty() || result.lines.get(0).words == null) {
			tv.setText(Html.fromHtml("<font color='#E60013'>" + songci_text +"</font>"));
			return;
		}
		List<PCWord> temp = new ArrayList<PCWord>();
		for (PCLine line : result.lines) {
			temp.addAll(line.words);
		}
		Iterator<PCWord> iterator = temp.iterator();
		// Words whose type is 4 are dropped before matching against the sentence text.
		while (iterator.hasNext()) {
			if (iterator.next().type == 4) {
				iterator.remove();
			}
		}
		PCWord thisWord;
		int fromIndex = 0;
		int wordLength = 0;
		int fp = -1;
		int lp = -1;
		for (int j = 0; j < temp.size(); j++) {
			thisWord = temp.get(j);
			if (!markBlanks) {
				thisWord.text = thisWord.text.replace("~", " ");
			}
			// Each word is searched from the end of the previous match, so repeated words colour
			// in order. An unmatched word is skipped without moving fromIndex.
			fp = tText.indexOf(thisWord.text,fromIndex);
			if(fp==-1){
				continue;
			}
			wordLength = thisWord.text.length();
			lp = fp + wordLength;
			if (lp + 1 <= tText.length()) {
				lp += 1;
			}
			fromIndex=lp;
			if (colorWords) {
				// Word score level 2 is coloured green, level 0 red, and any other level black.
				if (ScoreUtil.getScoreLevel((float) thisWord.score, ScoreType.PracticeWord) == 2) {
					ss.setSpan(new ForegroundColorSpan(TextColor.GREEN.argbValue), fp, lp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (ScoreUtil.getScoreLevel((float) thisWord.score, ScoreType.PracticeWord) == 0) {
					ss.setSpan(new ForegroundColorSpan(TextColor.RED.argbValue), fp, lp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					ss.setSpan(new ForegroundColorSpan(TextColor.BLACK.argbValue), fp, lp, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		tv.setText(ss);
	}
	
	// 当前句子得分低于60分时，下一个按钮不可用
	private void updateNextButton() {
		// Called at load, after each sentence change and after the score dialog closes, so it
		// always reflects the current sentence's latest score.
		if (sentences.get(currentIndex).last_score / 100 < 60) {
			btNext.setEnabled(false);
		} else {
			btNext.setEnabled(true);
		}
	}
	
	//成功完成作业时的逻辑
	private void showSubmitSuccessDialog(){
		final ConfirmDialog dialog=new ConfirmDialog(this);
		dialog.setMessage("恭喜你，"+resource.title+"作业已提交成功！");
		dialog.setCancelable(false);
		dialog.setPositiveButton("确定",
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The score is copied onto the resource only when the learner confirms, and
					// then posted so listeners can update the course before the screen finishes.
					resource.score=finalScore;
					//把成绩更新到课程
					EventBus.getDefault().post(new CourseResourceEvent(resource));
					finish();
					dialog.dismiss();
				}
		});
		dialog.show();
	}
	
	@Override
	public void onSuccess(Request request, Response response) {
		if (response.isSuccess()) {
			switch (request.getType()) {
			case ApiRegistry.LESSON_HOMEWORK_REQUEST:
				hideLoadingDialog();
				showSubmitSuccessDialog();
				break;
			case ApiRegistry.SUBMIT_RESOURCES_RECORD:
				hideLoadingDialog();
				CourseGoldEntity etity=(CourseGoldEntity)response.getData();
				// Keeps the larger of the returned gold and the gold already on the resource
				// before handing it to the study guide screen.
				resource.get_gold = Math.max(etity.gold,resource.get_gold);
				StudyGuideActivity.launchFromResource(ReadLessonActivity.this, resource, false);
				finish();
				break;
			default:
				break;
			}
		}else{
			// A failed homework submission with code 2 also posts a SyncEvent; every failure hides
			// the loading dialog and shows the server message.
			if (request.getType() == ApiRegistry.LESSON_HOMEWORK_REQUEST && response.getCode() == 2) {
				EventBus.getDefault().post(new SyncEvent());
			}
			hideLoadingDialog();
			toast(response.getMessage());
		}
	}

	@Override
	public void onFailure(Request request, String msg) {
		hideLoadingDialog();
		toast(msg);
	}
	
	//评测完成时，解析评测结果、计算分数并保存
	private void saveRecordResult(String yunJson, String audioUrl,Object object){
		PCResult evalResult = new PCResult();
		try {
			// When parsing throws, evalResult keeps the empty instance created above.
			evalResult = Response.getGson().fromJson(yunJson, PCResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LessonSentenceEntity items =sentences.get((Integer)object);
		items.last_yun_json = yunJson;
		items.last_audio_url = audioUrl;
		// The local path is cleared so replay streams the uploaded audio. The DAO update runs
		// while last_score is still 0, before the average below is added.
		items.last_audio_path = "";
		items.last_score = 0;
		
		LessonSentenceDao.getInstance().updateBySentenceId(items);
		if (evalResult.lines != null && !evalResult.lines.isEmpty()) {
			for(int i = 0; i < evalResult.lines.size(); i++) {
				// Each line score is scaled by 100 and then averaged over the lines. For example,
				// lines of 0.8 and 0.6 give (80 + 60) / 2 = 70.
				items.last_score += evalResult.lines.get(i).score * 100.0;
			}
			items.last_score /= evalResult.lines.size();
		}
		// The request is executed without this activity as callback, so its outcome does not reach
		// onSuccess or onFailure here.
		execute(RequestFactory.create(ApiRegistry.SUBMIT_SIMPLE_ORAL_RESULT, items,resource.oral_coefficient,resource.module_id));
	
		showResultText(currentIndex, evalResult, tvLessonSentence);
		resetProgress();
		recorderController.showScore(items.last_score / 100);
	}
	
	//不识别时逻辑
	private void onRecordFailed(Object object) {
		showRecordFailDialog(object);
	}

	private void showRecordFailDialog(final Object object) {
		final ConfirmDialog dialog = new ConfirmDialog(ReadLessonActivity.this);
		dialog.setMessage("录音失败，是否重试？");
		dialog.setCancelable(false);
		dialog.setPositiveButton("重试", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry only closes the dialog; the learner records again by pressing the
				// recorder.
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton("继续", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue clears the tagged sentence's stored result. resetProgress then disables
				// the record arc, and that sentence's score of 0 counts toward the final average.
				sentences.get((Integer)object).last_yun_json = "";
				sentences.get((Integer)object).last_audio_url = "";
				sentences.get((Integer)object).last_score = 0;
				sentences.get((Integer)object).last_audio_path = "";
				resetProgress();
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	

}
