/*
 * Runs a sentence-by-sentence video dubbing screen: it downloads any missing video, audio and
 * subtitle files, then binds and starts a DubbingService whose binder records dub tasks and later
 * mixes the final video. Once the service connects, the sentence list comes either from locally
 * saved dubs or from the parsed subtitle file, and a paging recycler shows it one sentence at a
 * time. Each time a sentence is bound, onItemBound rewires the shared per-sentence state (current
 * holder, entity, index, progress arcs, record controller) and limits the video to that sentence's
 * time span. Evaluation callbacks write scores into the sentence's DubEntity and hand a
 * DubTaskEntity to the binder. Preview checks every sentence, aggregates the scores, asks the
 * binder to mix, and opens the completion screen.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.adapter.DubbingScoreAdapter;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.dao.DubDao;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.DubbingExitDialog;
import com.pelbelor.fep.aphone.dialog.TranslateDialog;
import com.pelbelor.fep.aphone.event.TextEvent;
import com.pelbelor.fep.aphone.event.FlagEvent;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.TranslateResultEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.course.MaterialEntity;
import com.pelbelor.fep.aphone.entity.dubbing.DubEntity;
import com.pelbelor.fep.aphone.entity.dubbing.DubTaskEntity;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubResultEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.request.course.TranslateRequest;
import com.pelbelor.fep.aphone.service.DubbingBinder;
import com.pelbelor.fep.aphone.service.DubbingService;
import com.pelbelor.fep.aphone.ui.DubbingRecyclerView;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RecorderVisulizerView;
import com.pelbelor.fep.aphone.ui.normal.RoundProgressBar;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.DownloadTask;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ScoreLevelHelper;
import com.pelbelor.fep.aphone.util.WordScoreHighlighter;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.fep.aphone.util.c.RecordController;
import com.pelbelor.fep.aphone.util.control.HomeworkTimerController;
import com.pelbelor.gjyy.aphone.R;

import fm.jiecao.jcvideoplayer_lib.JCMediaManager;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerSimple;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.Response;
import zhl.common.utils.HashUtils;
import zhl.common.utils.Logger;

/**
 * The activity is its own adapter action listener, page-scroll listener and translate-request
 * callback, so sentence binding, paging and translation results all land on this one object and
 * share its fields.
 */
public class DubbingActivity extends BaseActivity implements DubbingScoreAdapter.DubbingActionListener, DubbingRecyclerView.OnPageScrollListener, RequestCallback {
	/**
	 * Read from the "RESOURCE" extra; its homework_id and is_course_dub decide between free
	 * practice (homework_id 0 and not a course dub) and graded modes throughout the class.
	 */
	public CourseResourceEntity resource;
	@ViewInject(R.id.recyclerView)
	DubbingRecyclerView recyclerView;
	@ViewInject(R.id.player)
	JCVideoPlayerSimple videoPlayer;
	@ViewInject(R.id.tv_back)
	TextView backButton;
	@ViewInject(R.id.tv_title)
	TextView titleView;
	@ViewInject(R.id.rpb_download)
	RoundProgressBar downloadProgress;
	@ViewInject(R.id.tv_download)
	TextView downloadText;
	/**
	 * These two flags tell the playback listener and stopPlayback which arc the current audio
	 * belongs to: the original sentence audio or the user's dub. playRemote keeps them exclusive.
	 */
	public boolean isOriginalPlaying = false;
	public boolean isDubPlaying = false;
	/**
	 * Gets catalog, module and material ids in initComponentValue, and the aggregated scores,
	 * joined strings and output paths in onPreviewClicked.
	 */
	UserDubResultEntity dubResult = new UserDubResultEntity();
	/**
	 * These four views are taken from the current sentence's holder in onItemBound. They stay null
	 * until the first sentence is bound.
	 */
	RecorderVisulizerView recorderVisualizer;
	ProgressArc recordProgress;
	ProgressArc audioProgress;
	TextView countDownText;
	/**
	 * Upper bound for the download ring; DownloadTask reports progress as a percent on this scale.
	 */
	public static final int DOWNLOAD_MAX_PROGRESS = 100;
	private boolean downloading = false;
	private boolean showPercentText = true;
	/**
	 * Stays -1 until the service connects. After that it follows the bound sentence position and
	 * names the per-sentence mp3/pcm files.
	 */
	private int currentIndex = -1;
	/**
	 * Set when the service connects so that the first onItemBound starts the video with a delayed
	 * playVideo, while later binds only restart it.
	 */
	private boolean firstConnection;
	private MediaPlayerController mediaPlayer;
	private MaterialEntity material;
	private String videoPath;
	private LinearLayoutManager layoutManager;
	private DubbingExitDialog exitDialog;
	/**
	 * Start of the current sentence in milliseconds; every replay, cancel and recording rewinds
	 * the video here.
	 */
	private int startTimeMs;
	/**
	 * Arc foreground drawables: the green2/green3 set belongs to the record arc (green3 when there
	 * is no recording yet), the plain green set to the original-audio arc.
	 */
	private int startGreen2Res = R.drawable.media_start_green2;
	private int startGreen3Res = R.drawable.media_start_green3;
	private int pauseGreen2Res = R.drawable.media_pause_green2;
	private int startGreenRes = R.drawable.media_start_green;
	private int pauseGreenRes = R.drawable.media_pause_green;
	private DubbingBinder dubbingBinder;
	private Intent serviceIntent;
	/**
	 * endTime minus startTime of the current sentence; it caps recording length and is stored with
	 * each dub task.
	 */
	private int sentenceDuration = 0;
	/**
	 * Result of bindService; onDestroy unbinds and stops the service only when this is true.
	 */
	private boolean serviceBound;
	/**
	 * Background poller that drives arc progress. Starting new playback or pressing the record
	 * button interrupts it.
	 */
	private Thread progressThread;
	private PlaybackController.PlaybackListener playbackListener;
	private PlaybackController.PlayCompleteListener completeListener;
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName serviceClass, IBinder binder) {
			dubbingBinder = (DubbingBinder) binder;
			// The service is given the local original audio path and the material id before any
			// sentence is shown.
			dubbingBinder.startDubbing(AppConfig.getAudioPath((long) material.audio_id), material.material_id);
			firstConnection = true;
			try {
				// This path must match the one prepareResources downloads to: the subtitle
				// directory plus the hash of srt_url.
				loadSubtitles(new File( AppConfig.getSrtPath(0) + HashUtils.hash(material.srt_url)));
			} catch (Exception e) {
				e.printStackTrace();
			}


			// The last flag is false only in free practice (homework_id 0 and not a course dub),
			// and true in every homework or course-dub case.
			scoreAdapter = new DubbingScoreAdapter(context, dubEntities, DubbingActivity.this, !(resource.homework_id == 0 && !resource.is_course_dub));
			recyclerView.setAdapter(scoreAdapter);
			scoreAdapter.notifyDataSetChanged();

			currentIndex = 0;
		}

		@Override
		public void onServiceDisconnected(ComponentName serviceClass) {

		}
	};
	/**
	 * Created only in onServiceConnected, so callbacks that use it before the service connects
	 * would find it null.
	 */
	private DubbingScoreAdapter scoreAdapter;
	/**
	 * Set in onStop and consumed in onResume, so the video restarts only after the activity was
	 * actually stopped.
	 */
	private boolean wasStopped;
	private DubEntity currentEntity;
	private RecordController recordController;
	private LinearLayout container;
	/**
	 * Remembers which text view and span highlightText added, so clearHighlight can remove exactly
	 * that span.
	 */
	private TextView highlightedView;
	private BackgroundColorSpan highlightSpan;
	/**
	 * Set by FlagEvent; when true, onDestroy skips saving the sentence list because the saved dubs
	 * were just deleted.
	 */
	private boolean finishFlag;
	/**
	 * Keys run from 0 upward and match recycler positions, whether the list came from DubDao or
	 * from the subtitle parser.
	 */
	private SparseArray<DubEntity> dubEntities;
	private DubbingScoreAdapter.SentenceViewHolder currentHolder;

	/**
	 * Decides in resumeAfterEval whether to replay the new dub or only rewind the video.
	 */
	private boolean lastEvalSuccess;

	/**
	 * Clears the last result of the failed sentence. With an empty last_audio_url, resetArcs then
	 * disables the record arc, and the controller is finished with score 0.
	 */
	private void handleEvalError(Object position) {
		Logger.debug("===============evalError=================");
		lastEvalSuccess = false;
		int currentindex = (int) position;
		DubEntity entity = dubEntities.get(currentindex);
		entity.last_yun_json = "";
		entity.last_audio_url = "";
		entity.last_score = 0;
		entity.last_audio_path = "";
		entity.starCount = 0;
		resetArcs();
		scoreAdapter.updateScoreViews(currentHolder, entity);
		recordController.finishWithScore(0);
	}

	/**
	 * Averages each line of the evaluation JSON after scaling it to 0–100. For example, lines
	 * scoring 0.8 and 0.6 add up to 140, which divided by 2 gives a last_score of 70. Fluency,
	 * integrity and pronunciation are averaged the same way.
	 */
	private void handleEvalResult(String result, String audio_url, Object position) {
		PCResult pcResult = new PCResult();
		// If parsing throws, pcResult stays the default instance, so the averaging block below is
		// skipped and the scores stay 0.
		try {
			pcResult = Response.getGson().fromJson(result, PCResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int currentindex = (int) position;
		DubEntity entity = dubEntities.get(currentindex);
		entity.last_yun_json = result;
		entity.last_audio_url = audio_url;
		entity.last_audio_path = "";
		entity.last_score = 0;
		entity.fluency = 0;
		entity.integrity = 0;
		entity.pronunciation = 0;
		if (pcResult.lines != null && !pcResult.lines.isEmpty()) {
			for (int i = 0; i < pcResult.lines.size(); i++) {
				entity.last_score += pcResult.lines.get(i).score * 100.0;
				entity.fluency += pcResult.lines.get(i).fluency * 100.0;
				entity.integrity += pcResult.lines.get(i).integrity * 100.0;
				entity.pronunciation += pcResult.lines.get(i).pronunciation * 100.0;
			}
			entity.last_score = entity.last_score / pcResult.lines.size();
			entity.fluency = entity.fluency / pcResult.lines.size();
			entity.integrity = entity.integrity / pcResult.lines.size();
			entity.pronunciation = entity.pronunciation / pcResult.lines.size();
		}
		// Stars come from the score as a fraction, so a last_score of 70 is passed as 0.7.
		entity.starCount = ScoreLevelHelper.levelFor(entity.last_score / 100f, ScoreLevelHelper.ExerciseType.Emigrated);

		LessonSentenceEntity sentenceEntitiy = new LessonSentenceEntity();
		sentenceEntitiy.last_yun_json = entity.last_yun_json;
		sentenceEntitiy.last_audio_url = entity.last_audio_url;
		sentenceEntitiy.last_score = entity.last_score;
		sentenceEntitiy.lesson_id = material.lesson_id;
		sentenceEntitiy.last_audio_span_time = sentenceDuration;
		sentenceEntitiy.sentence_id = entity.starCount;
		// Per-sentence output files are named by index inside the material's dubbing directory.
		// Together with the sentence start and length, they let the binder place this clip when
		// mixing.
		DubTaskEntity taskEntity = new DubTaskEntity(AppConfig.getDubbingPath(material.material_id) + currentIndex + ".mp3", AppConfig.getDubbingPath(material.material_id) + currentIndex + ".pcm", startTimeMs, sentenceDuration, audio_url);
		dubbingBinder.addTask(taskEntity);

		resetArcs();
		lastEvalSuccess = true;
		scoreAdapter.updateScoreViews(currentHolder, entity);
		// Per-word highlighting is applied only in homework, in course dubs, or when the
		// evaluation purview is held.
		if (resource.homework_id != 0 ||  resource.is_course_dub || CoursePurview.hasPurview("ZHL_DUB_EVALUATION")) {
			SpannableString redWord = (SpannableString) currentHolder.englishText.getText();
			WordScoreHighlighter.highlightWords(redWord, sentenceEntitiy.last_yun_json, currentHolder.englishText);
		}
		// The score is passed to the controller on a 0–1 scale again.
		recordController.finishWithScore(sentenceEntitiy.last_score / 100);
	}

	/**
	 * Runs after the result dialog closes. On success it restarts the video at the sentence start
	 * and clicks the record arc so the new dub plays back at once. On failure it only rewinds the
	 * video, paused.
	 */
	private void resumeAfterEval() {
		if (lastEvalSuccess) {
			videoPlayer.restart(startTimeMs, true);
			recordProgress.performClick();
		} else {
			videoPlayer.restart(startTimeMs, false);
		}
	}

	/**
	 * Opens the screen only for unlocked resources (lock == 1) or users with the dub purview.
	 * Anyone else gets the membership dialog.
	 */
	public static void start(Context context, CourseResourceEntity resource) {
		if (resource.lock == 1 || CoursePurview.hasPurview("ZHL_DUB")) {
			Intent intent = new Intent(context, DubbingActivity.class);
			intent.putExtra("RESOURCE", resource);
			context.startActivity(intent);
		} else {
			AppDialogs.showMemberRequiredDialog(context, false, "ZHL_DUB");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dubbing);
		// Views must be injected before initComponentEvent uses recyclerView and backButton. The
		// EventBus registration is undone in onDestroy.
		ViewUtils.inject(this);
		EventBus.getDefault().register(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		super.initComponentEvent();
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setPageScrollListener(this);
		backButton.setOnClickListener(this);
		// Option 0 of the exit dialog finishes the activity; any other choice just closes it.
		exitDialog = DubbingExitDialog.newInstance("").setListener(new DubbingExitDialog.OnChoiceListener() {
			@Override
			public void onChoice(int which) {
				if (which == 0) {
					finish();
				}
			}
		});
	}

	/**
	 * The service is both bound and started. onDestroy undoes both, but only when binding
	 * succeeded.
	 */
	private void bindDubbingService() {
		serviceIntent = new Intent(this, DubbingService.class);
		serviceBound = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		startService(serviceIntent);
	}

	@Override
	public void initComponentValue() {
		super.initComponentValue();
		resource = (CourseResourceEntity) getIntent().getSerializableExtra("RESOURCE");
		// A missing resource or an empty content list shows a toast and finishes, before any view
		// setup that needs material.
		if (resource == null) {
			toast("课程在正开发中");
			finish();
			return;
		}

		List<MaterialEntity> materialEntities = resource.content;
		if (materialEntities.size() == 0) {
			toast("课程在正开发中");
			finish();
			return;
		}

		// Only the first material of the resource is dubbed.
		material = materialEntities.get(0);
		titleView.setText(material.material_title);
		videoPath = AppConfig.getVideoPath( material.video_id);
		videoPlayer.setUp(videoPath, JCVideoPlayerStandard.NORMAL_ORIENTATION, "");
		// When the video stops while the user's dub is playing, the record arc is frozen at its
		// current fraction and the shared media player is released.
		videoPlayer.setmPlayerStopListener(new JCVideoPlayerSimple.IPlayerStop() {
			@Override
			public void onPlayerStopListener() {
				if (recordProgress != null && mediaPlayer.isActive() && isDubPlaying) {
					recordProgress.setForegroundResource(startGreen2Res);
					recordProgress.setProgress((mediaPlayer.getCurrentPosition() * 1f) / mediaPlayer.getDuration(), false);
					isDubPlaying = false;
					mediaPlayer.release();
				}
			}
		});
		dubResult.catalog_id = resource.catalog_id;
		dubResult.module_id = resource.module_id;
		dubResult.material_id = material.material_id;
		// A shared singleton; onPause and onDestroy stop and release it for this screen.
		mediaPlayer = MediaPlayerController.getInstance();

		// prepareResources either downloads first or binds the service straight away, so the
		// sentence list only exists after that path completes.
		prepareResources();
		setDownloadMax(DOWNLOAD_MAX_PROGRESS);
	}

	public void playVideo() {
		if (downloading) {
			hideDownloading();
		}
		videoPlayer.startVideo();
	}

	public void showDownloading() {
		downloadProgress.setVisibility(View.VISIBLE);
		downloadText.setVisibility(View.VISIBLE);
		videoPlayer.startButton.setVisibility(View.GONE);
		downloading = true;
	}

	public void hideDownloading() {
		downloadProgress.setVisibility(View.GONE);
		downloadText.setVisibility(View.GONE);
		videoPlayer.startButton.setVisibility(View.VISIBLE);
		downloading = false;
	}

	/**
	 * The label shows the loading text above the current percent, e.g. "45%".
	 */
	public void setDownloadProgress(int progress) {
		if (showPercentText) {
			downloadText.setText(Html.fromHtml("<font color=\"#FFFFFF\">" + "加载中</font>" + "<br/><font color=\"#35d370\">" + String.valueOf(progress) + "%</font>"));
		}
		downloadProgress.setProgress(progress);
	}

	public void setDownloadMax(int max) {
		downloadProgress.setMax(max);
	}

	/**
	 * In free practice, previously saved dubs for this material are restored in DAO order under
	 * keys 0, 1, 2…. Homework, or no saved dubs, always builds a fresh list from the subtitle
	 * file.
	 */
	private void loadSubtitles(File subtitleFile) {
		if (resource != null && resource.homework_id == 0) {
			DubDao dubDao = DubDao.getInstance();
			ArrayList<DubEntity> savedDubs = dubDao.findDubs(material.material_id);
			if (savedDubs != null && savedDubs.size() > 0) {
				dubEntities = new SparseArray<>();
				for (int i = 0; i < savedDubs.size(); i++) {
					dubEntities.put(i, savedDubs.get(i));
				}
			} else {
				dubEntities = FileUtils.parseSubtitles(subtitleFile, material.material_id);
			}
		} else {
			dubEntities = FileUtils.parseSubtitles(subtitleFile, material.material_id);
		}

	}

	/**
	 * Called by the adapter when a sentence becomes current. For example, startTime 12000 and
	 * endTime 15500 give a sentenceDuration of 3500 ms, which then becomes the recording cap.
	 */
	@Override
	public void onItemBound(DubbingScoreAdapter.SentenceViewHolder holder, DubEntity data, int position) {
		this.currentHolder = holder;
		container = holder.container;
		recorderVisualizer = holder.recorderView;
		recordProgress = holder.recordProgress;
		audioProgress = holder.audioProgress;
		countDownText = holder.countDownText;
		currentEntity = data;

		currentIndex = position;
		int[] next = new int[]{dubEntities.get(currentIndex).startTime, dubEntities.get(currentIndex).endTime};
		sentenceDuration = next[1] - next[0];

		// Order matters: the arcs and record controller must exist before initGuide sets the max
		// duration and before resetArcs touches the arcs.
		initPlayback();
		initProgressArcs();
		initRecordController();
		initGuide();

		//Moving to a new sentence -- release any old audio when moving onto the new one
		mediaPlayer.stop();
		resetArcs();
		// The first sentence seeks ahead of time and starts 300 ms later through the handler.
		// Later sentences just restart the video, paused, at their start time.
		if (firstConnection) {
			videoPlayer.seekToInAdvance = next[0];
			firstConnection = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					playVideo();
				}
			}, 300);
		} else {
			videoPlayer.restart(next[0], false);
		}
		startTimeMs = next[0];
		// Limits video playback to this sentence's start–end window.
		videoPlayer.setStartAndEndTime(next);
	}

	/**
	 * Every sentence is checked in order. Free practice needs at least one star, while homework
	 * and course dubs need an uploaded audio url. The first sentence that fails is scrolled to and
	 * selected, and preview stops there.
	 */
	@Override
	public void onPreviewClicked() {
		stopPlayback();
		StringBuffer score_pronunciation = new StringBuffer();
		StringBuffer score_time = new StringBuffer();
		StringBuffer user_audio_url = new StringBuffer();
		int totalScore = 0;
		int totalfluency = 0;
		int totalintegrity = 0;
		int totalpronunciation = 0;
		for (int i = 0; i < dubEntities.size(); i++) {
			DubEntity dubbingEntity = dubEntities.get(i);
			if (dubbingEntity.starCount < 1 && resource.homework_id == 0 && !resource.is_course_dub) {
				toast("此句录音得分较低，请重新录音");
				layoutManager.scrollToPositionWithOffset(i, 0);
				layoutManager.setStackFromEnd(true);
				scoreAdapter.setSelectedPosition(i);
				layoutManager.setStackFromEnd(false);
				return;
			}
			if (resource.homework_id != 0 || resource.is_course_dub) {
				if (TextUtils.isEmpty(dubbingEntity.last_audio_url)) {
					toast("此句音频未录音");
					layoutManager.scrollToPositionWithOffset(i, 0);
					layoutManager.setStackFromEnd(true);
					scoreAdapter.setSelectedPosition(i);
					layoutManager.setStackFromEnd(false);
					return;
				}
			}
			totalScore += dubbingEntity.last_score;
			// Each sentence adds its JSON, length and url followed by a "¥" separator. The
			// substrings below then drop the trailing separator.
			score_pronunciation.append(dubbingEntity.last_yun_json + "¥");
			score_time.append((dubbingEntity.endTime - dubbingEntity.startTime) + "¥");
			user_audio_url.append(dubbingEntity.last_audio_url + "¥");

			totalfluency += dubbingEntity.fluency;
			totalintegrity += dubbingEntity.integrity;
			totalpronunciation += dubbingEntity.pronunciation;

		}
		dubResult.result_jsons = score_pronunciation.substring(0, score_pronunciation.length() - 1);
		dubResult.result_time = score_time.substring(0, score_time.length() - 1);
		dubResult.user_yun_url = user_audio_url.substring(0, user_audio_url.length() - 1);
		// The star level uses the average as a fraction: scores 80, 70 and 90 total 240, and 240 /
		// 300 gives 0.8.
		dubResult.star = ScoreLevelHelper.levelFor(totalScore / (dubEntities.size() * 100f), ScoreLevelHelper.ExerciseType.Emigrated);
		dubResult.score = totalScore / (dubEntities.size() * 100);
		dubResult.fluency = totalfluency / (dubEntities.size() * 100);
		dubResult.integrity = totalintegrity / (dubEntities.size() * 100);
		dubResult.pronunciation = totalpronunciation / (dubEntities.size() * 100);

		// The loading dialog stays up until the mixing callback hides it, on both success and
		// failure.
		showLoadingDialog();
		File dir = new File(AppConfig.getDubbingAndroidDataDir());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		final String videoOut = AppConfig.getDubbingAndroidDataDir() + material.video_id + ".mp4";
		final String audioOut = AppConfig.getDubbingDir() + material.audio_id + ".m4a";
		dubbingBinder.startMixing(videoPath, videoOut, audioOut, new DubbingBinder.DubbingCallback() {
			@Override
			public void onSuccess() {
				hideLoadingDialog();
				dubResult.user_audio_path = audioOut;
				dubResult.user_video_path = videoOut;
				// The timer is stopped and the elapsed seconds are stored on the resource before
				// it is passed to the completion screen.
				homeworkTimer.stop();
				resource.spend_time = homeworkTimer.getElapsedSeconds();

				DubCompletedActivity.launch(DubbingActivity.this, resource, dubResult, dubEntities);
			}

			@Override
			public void onFailure() {
				toast("预览失败请重新点击预览");
				hideLoadingDialog();
			}
		});
	}

	/**
	 * Rebuilt on every sentence bind. onStart and onPause branch on the two playing flags to
	 * decide which arc and video action apply.
	 */
	private void initPlayback() {
		playbackListener = new PlaybackController.PlaybackListener() {
			@Override
			public void onComplete() {
				resetArcs();
				videoPlayer.stop();
			}

			@Override
			public void onStart() {
				if (isOriginalPlaying) {
					audioProgress.setForegroundResource(pauseGreenRes);
					startProgressTicker(audioProgress);
				} else if (isDubPlaying) {
					recordProgress.setForegroundResource(pauseGreen2Res);
					startProgressTicker(recordProgress);
					//Restart the video at the sentence start so it plays along with the dub
					videoPlayer.restart(startTimeMs, true);
					//Make sure the dub audio is not muted
					mediaPlayer.player.setVolume(1.0f, 1.0f);
				}
			}

			@Override
			public void onPause() {
				if (isOriginalPlaying) {
					audioProgress.setForegroundResource(startGreenRes);
				} else if (isDubPlaying) {
					recordProgress.setForegroundResource(startGreen2Res);
					//We're pausing the audio. Stop the video, too.
					videoPlayer.stop();
				}
			}

			@Override
			public void onStop() {
				resetArcs();
			}
		};
		mediaPlayer.setListener(playbackListener);
		completeListener = new PlaybackController.PlayCompleteListener() {
			@Override
			public void onComplete() {
				// The completion callback moves to the UI thread before clearing the flags and
				// touching the arcs and video.
				DubbingActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isOriginalPlaying = false;
						isDubPlaying = false;
						resetArcs();
						videoPlayer.stop();
					}
				});
			}
		};
	}

	private void initProgressArcs() {
		recordProgress.setForegroundResource(startGreen2Res);
		recordProgress.setLineWidthDP(2);
		recordProgress.setIntervalPX(0);
		recordProgress.setProgressColor(getResources().getColor(R.color.common_light_green));
		recordProgress.setStyle(0);
		audioProgress.setForegroundResource(startGreenRes);
		audioProgress.setLineWidthDP(2);
		audioProgress.setIntervalPX(-2);
		audioProgress.setProgressColor(getResources().getColor(R.color.common_light_green));
		audioProgress.setStyle(0);
	}

	/**
	 * The guide is posted so the container is measured first. The space it gets is the screen
	 * height minus a 16:9 video and the container. For example, a width of 1080 gives a 607 px
	 * video, so 1920 − 607 − 400 leaves 913.
	 */
	private void initGuide() {
		recordController.setMaxDuration((long) sentenceDuration);
		container.post(new Runnable() {
			@Override
			public void run() {
				int containerH = container.getMeasuredHeight();
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int screenWidth = metrics.widthPixels;
				int screenHeight = metrics.heightPixels;
				int videoHeight = screenWidth * 9 / 16;
				GuideHelper.showDubGuide(DubbingActivity.this, (ViewGroup) getWindow().getDecorView(), "DUB_GUIDE", screenHeight - videoHeight - containerH);
			}
		});
	}

	/**
	 * A new RecordController is made for every bound sentence, and both arcs route their clicks to
	 * onClick here.
	 */
	private void initRecordController() {
		audioProgress.setOnClickListener(this);
		recordProgress.setOnClickListener(this);
		recordController = new RecordController(this, recorderVisualizer);

		recordController.setListener(new RecordController.RecordListener() {
			@Override
			public void onPressDown() {
				//User interrupted the audio sample with a touch action
				//kill both audio streams and clean up the views
				stopPlayback();
				if (mediaPlayer.isActive()) {
					mediaPlayer.stop();
				}
				if (progressThread != null) {
					progressThread.interrupt();
				}
				isOriginalPlaying = false;
			}

			@Override
			public void onLongPress() {
				startRecordingCurrent();
			}

			@Override
			public void onRecordBegin() {

			}

			@Override
			public void onCancelled(int index) {
				//Shuffle back to where we started the video before the recording sessions started
				videoPlayer.restart(startTimeMs, false);
			}

			@Override
			public void onVolumeChanged(int time) {
				// While recording, paging is blocked and the elapsed time is kept as the
				// sentence's span time. Failure, success dismissal and onStop each unblock it.
				if (recyclerView != null) {
					recyclerView.setCanScroll(false);
				}
				currentEntity.last_audio_span_time = time;
			}

			@Override
			public void onEvaluationFailed(SpeechEvaluator eval, EvalException e, SpeechEvaluator.EvalMode mode) {
				// Error codes -1001 and -1002 show the record-permission dialog and finish the
				// screen. Any other failure unblocks paging and cancels the recording.
				if (e.errorCode == -1001 || e.errorCode == -1002) {
					AppDialogs.showRecordPermissionDialogAndFinish(DubbingActivity.this, true);
				} else {
					if (recyclerView != null) {
						recyclerView.setCanScroll(true);
					}
					recordController.cancelRecording();
				}
			}

			@Override
			public void onEvaluationError(SpeechEvaluator.ErrorType type, Object position) {
				handleEvalError(position);
			}

			@Override
			public void onEvaluationResult(String result, String url, SpeechEvaluator.ErrorType type, Object position) {
				// The video is stopped before the result is processed, so resumeAfterEval can
				// restart it from the sentence start.
				videoPlayer.stop();
				handleEvalResult(result, url, position);
			}

			@Override
			public void onSuccessDialogDismissed() {
				if (recyclerView != null) {
					recyclerView.setCanScroll(true);
				}
				resumeAfterEval();
			}
		});
	}

	/**
	 * Only the back view and the record arc are handled here. The original-audio arc's click goes
	 * no further than the base class.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.tv_back:
				exitDialog.showDialog(this);
				break;
			case R.id.pa_progress_record:
				onRecordClick(v);
				break;

		}
	}

	/**
	 * Back opens the exit dialog instead of finishing, and stops any dub or video playing.
	 */
	@Override
	public void onBackPressed() {
		exitDialog.showDialog(this);
		stopPlayback();
	}





	@Override
	protected void onResume() {
		mediaPlayer.setListener(null);
		homeworkTimer.resume();

		if (wasStopped) {
			videoPlayer.startVideo();
			scoreAdapter.setSuppressScoring(true);
			wasStopped = false;
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stopping audio and pausing the homework timer here keeps time spent away from the screen
		// out of spend_time.
		mediaPlayer.stop();
		homeworkTimer.stop();
		super.onPause();
	}

	@Override
	public void onStop() {
		JCVideoPlayer.releaseAllVideos();
		wasStopped = true;
		if (recordController != null) {
			recordController.cancelRecording();
		}
		if (recyclerView != null) {
			recyclerView.setCanScroll(true);
		}

		super.onStop();
	}

	public void onEventMainThread(CloseEvent event) {
		if (event != null) {
			finish();
		}
	}

	/**
	 * Type 0 highlights the tapped words, pauses the video and requests a translation, which is
	 * answered in onSuccess or onFailure. Type 1 removes the highlight.
	 */
	public void onEventMainThread(TextEvent event) {
		if (event != null) {
			switch (event.getType()) {
				case 0:
					highlightText(event.view, event.startIndex, event.endIndex);
					pauseVideoPlayer();
					executeLoadingCanStop(TranslateRequest.translate(event.text), this);
					break;
				case 1:
					clearHighlight();
					break;
			}
		}
	}

	/**
	 * Relies on an earlier highlightText; both fields are cleared afterwards.
	 */
	private void clearHighlight() {
		SpannableString span = (SpannableString) highlightedView.getText();
		span.removeSpan(highlightSpan);
		highlightedView.setText(span);
		highlightSpan = null;
		highlightedView = null;
	}

	private void highlightText(TextView textView, int start, int end) {
		highlightedView = textView;
		SpannableString span = (SpannableString) textView.getText();
		highlightSpan = new BackgroundColorSpan(getResources().getColor(R.color.common_txt_gray_low));
		span.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(span);
	}

	/**
	 * A true flag deletes the saved dubs and the pcm file for this material, then finishes. The
	 * flag also stops onDestroy from saving them again.
	 */
	public void onEventMainThread(FlagEvent event) {
		finishFlag = event.flag;
		if (finishFlag) {
			DubDao.getInstance().deleteDubsByMaterial(material.material_id);
			FileUtils.deleteFile(AppConfig.getDubbingDir() +  material.video_id + ".pcm");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Sentence progress is saved only in free practice, and only when the list was built and
		// the user did not choose to discard it.
		if (!finishFlag&&dubEntities != null) {
			List<DubEntity> entityList = new ArrayList<>();
			for (int i = 0; i < dubEntities.size(); i++) {
				entityList.add(dubEntities.get(i));
			}
			if (resource != null && resource.homework_id == 0) {
				DubDao dubDao = DubDao.getInstance();
				dubDao.saveOrUpdateAll(entityList);
			}
		}
		homeworkTimer.release();
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		if (recordController != null) {
			recordController.release();
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			stopService(serviceIntent);
		}
		EventBus.getDefault().unregister(this);
		// Removing pending callbacks keeps the delayed first playVideo from running after destroy.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onDestroy();
	}

	/**
	 * The oral coefficient is turned from a percent into a fraction, so 80 becomes 0.8. Recording
	 * starts together with the video rewound to the sentence start.
	 */
	private void startRecordingCurrent() {
		if (currentEntity != null) {
			videoPlayer.restart(startTimeMs, true);
			recordController.startRecording(currentIndex, currentEntity.english_text, resource.oral_coefficient * 1f / 100f, sentenceDuration);
		} else {
			toast(getResources().getString(R.string.record_fail_check_retry));
			recordController.cancelRecording();
		}
	}

	/**
	 * While the dub is playing, a click pauses or resumes it; otherwise it starts dub playback.
	 */
	private void onRecordClick(View view) {
		if (isDubPlaying) {
			pauseOrResume((ProgressArc) view);
		} else {
			togglePlayback(view);
		}
	}

	/**
	 * A recorded local file that still exists is preferred. Otherwise the uploaded url is streamed
	 * with the stored span time.
	 */
	private void togglePlayback(View view) {
		String savedPath = getLocalPath(currentEntity);
		if (savedPath != null && !savedPath.isEmpty() && new File(savedPath).exists()) {
			playLocalFile(savedPath);
		} else {
			playRemote((ProgressArc) view, currentEntity.last_audio_url, currentEntity.last_audio_span_time);
		}
	}

	private void playLocalFile(final String path) {
		if (progressThread != null) {
			progressThread.interrupt();
		}
		resetArcs();
		mediaPlayer.setListener(playbackListener);
		isDubPlaying = true;
		// An active player is stopped first, and the new file starts 50 ms later instead of at
		// once.
		if (mediaPlayer.isActive()) {
			mediaPlayer.stop();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mediaPlayer.playFile(path, completeListener);
				}
			}, 50);
		} else {
			mediaPlayer.playFile(path, completeListener);
		}
	}

	private void playRemote(final ProgressArc currentView, final String url, final int time) {
		if (progressThread != null) {
			progressThread.interrupt();
		}
		resetArcs();
		mediaPlayer.setListener(playbackListener);
		// The clicked arc decides which flag is set, and playbackListener.onStart branches on it.
		if (currentView.equals(audioProgress)) {
			isOriginalPlaying = true;
			isDubPlaying = false;
		} else if (currentView.equals(recordProgress)) {
			isDubPlaying = true;
			isOriginalPlaying = false;
		}
		if (mediaPlayer.isActive()) {
			mediaPlayer.stop();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mediaPlayer.playStream(url, completeListener, time);
				}
			}, 50);
		} else {
			mediaPlayer.playStream(url, completeListener, time);
		}
	}

	private String getLocalPath(DubEntity entity) {
		return entity.last_audio_path;
	}

	/**
	 * If audio is active, it is paused and the arc shows the play icon at the current fraction. If
	 * not, playback starts again from togglePlayback.
	 */
	private void pauseOrResume(ProgressArc currentView) {
		if (mediaPlayer.isActive()) {
			mediaPlayer.pause();
			if (currentView.equals(recordProgress)) {
				currentView.setForegroundResource(startGreen2Res);
			} else if (currentView.equals(audioProgress)) {
				currentView.setForegroundResource(startGreenRes);
			}
			currentView.setProgress((mediaPlayer.getCurrentPosition() * 1f) / mediaPlayer.getDuration(), false);
		} else {
			togglePlayback(currentView);
		}
	}

	private void resetArcs() {
		// With no uploaded dub, the record arc gets the green3 icon and is disabled, so it can't
		// be played back.
		if (TextUtils.isEmpty(currentEntity.last_audio_url)) {
			recordProgress.setForegroundResource(startGreen3Res);
			recordProgress.setEnabled(false);
		} else {
			recordProgress.setEnabled(true);
			recordProgress.setForegroundResource(startGreen2Res);
		}

		recordProgress.setProgress(0, false);
		audioProgress.setProgress(0, false);
		audioProgress.setForegroundResource(startGreenRes);
	}

	/**
	 * Polls every 50 ms while the player is active. For example, position 1500 of duration 3000
	 * draws half the arc. An interrupt resets the arcs on the UI thread and ends the thread.
	 */
	private void startProgressTicker(final ProgressArc arc) {
		progressThread = new Thread() {
			@Override
			public void run() {
				while (mediaPlayer.isActive()) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							arc.setProgress((mediaPlayer.getCurrentPosition() * 1f) / mediaPlayer.getDuration(), true);
						}
					});
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						//Interrupted when playback is cancelled:
						//reset all the arcs and shut down the thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								resetArcs();
							}
						});
						return;
					}
				}
			}
		};
		progressThread.start();
	}

	@Override
	public void onScrollStarted() {
		stopPlayback();
	}

	private void stopPlayback() {
		// Stops only dub playback; original-audio playback is left running. The video is stopped
		// only when its currentState equals 2.
		if (recordProgress != null && mediaPlayer.isActive() && isDubPlaying) {
			recordProgress.setForegroundResource(startGreen2Res);
			recordProgress.setProgress((mediaPlayer.getCurrentPosition() * 1f) / mediaPlayer.getDuration(), false);
			isDubPlaying = false;
			mediaPlayer.release();
		}
		if (videoPlayer.currentState == 2) {
			videoPlayer.stop();
		}
	}

	@Override
	public void onPageSettled(int position) {
		scoreAdapter.setSelectedPosition(position);
	}

	/**
	 * Lists only the files missing on disk: video as type 3, audio as type 2, subtitles as type 4.
	 * If anything is missing it downloads first and binds the service on success. If nothing is
	 * missing it binds at once. A paused or failed download finishes the screen.
	 */
	public void prepareResources() {
		List<ResourceFileEn> datas = new ArrayList<>();
		File dubbingDir = new File(AppConfig.getDubbingPath(material.material_id));
		File videoFile = new File(AppConfig.getVideoPath(material.video_id));
		File audioFile = new File(AppConfig.getAudioPath((long) material.audio_id));
		File srtFile = null;
		if (!dubbingDir.exists()) {
			dubbingDir.mkdirs();
		}
		try {
			srtFile = new File(AppConfig.getSrtPath(0) + HashUtils.hash(material.srt_url));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!videoFile.exists()) {
			ResourceFileEn entity = new ResourceFileEn();
			entity.id = material.video_id;
			entity.url = material.video_url;
			entity.size = 0;
			entity.type = 3;
			datas.add(entity);
		}
		if (!audioFile.exists()) {
			ResourceFileEn entity = new ResourceFileEn();
			entity.id = material.audio_id;
			entity.url = material.audio_url;
			entity.size = 0;
			entity.type = 2;
			datas.add(entity);
		}
		if (srtFile!=null&&!srtFile.exists()) {
			ResourceFileEn entity = new ResourceFileEn();
			entity.id = 0;
			entity.url = material.srt_url;
			entity.size = 0;
			entity.type = 4;
			datas.add(entity);
		}
		if (datas.size() != 0) {
			new DownloadTask(material.audio_id, this, datas, new DownloadTask.DownloadListener() {
				@Override
				public void onProgress(int progress) {
					setDownloadProgress(progress);
				}

				@Override
				public void onPrepare() {
					showDownloading();
				}

				@Override
				public void onSuccess() {
					bindDubbingService();
					homeworkTimer.start();
				}

				@Override
				public void onPause() {
					hideDownloading();
					finish();
				}

				@Override
				public void onFailure() {
					toast("资源下载失败，请重试");
					hideDownloading();
					finish();
				}
			}).startDownload();
		} else {
			bindDubbingService();
			homeworkTimer.start();
		}
	}

	private void pauseVideoPlayer() {
		// Pauses the shared media player directly and sets the UI state to 5, but only when
		// currentState equals 2.
		if (videoPlayer.currentState == 2) {
			JCMediaManager.instance().mediaPlayer.pause();
			videoPlayer.setUiWitStateAndScreen(5);
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		hideLoadingDialog();
		// A non-success response only hides the loading dialog and leaves the highlight in place.
		// An empty translation shows a toast and clears it.
		if (response.isSuccess()) {
			TranslateResultEntity resultEntity = (TranslateResultEntity) response.getData();
			if (resultEntity == null || TextUtils.isEmpty(resultEntity.result)) {
				toast("数据有误，请重试！");
				clearHighlight();
			} else {
				TranslateDialog.newInstance(resultEntity).showDialog(this);
			}
		}
	}

	@Override
	public void onFailure(Request request, String msg) {
		hideLoadingDialog();
		toast(msg);
		clearHighlight();
	}

	/**
	 * Used only for the delayed first playVideo; handleMessage adds nothing to the base Handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};


	/**
	 * Started once resources are ready, stopped and resumed around pause and resume, read for
	 * spend_time in preview, and released in onDestroy.
	 */
	private HomeworkTimerController homeworkTimer=new HomeworkTimerController();
}
