/*
 * Spoken-word question: shows a picture and a word, plays the word's audio when the word is
 * tapped, and lets the learner record up to three attempts that VoiceRecordController scores. Each
 * score fills one face image in resultLayout and is kept in answerScores at position currentIndex,
 * which starts at -1 and is advanced before each attempt is scored. A score of 6000 or more, or
 * the end of the third attempt, sets canSubmit and answerRight and posts a QUESTION_CHECK_ANSWER
 * event. bindQuestion injects the views and then runs init and loadData; showUserAnswer replays
 * saved scores through the same updateScore path.
 */
package com.pelbelor.fep.aphone.ui.question;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.e.oraleval.core.EvalException;
import com.e.oraleval.core.SpeechEvaluator;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.event.QuestionActionEvent.QuestionActionType;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.RecorderVisulizerView;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.ScoreUtil;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController;
import com.pelbelor.fep.aphone.util.control.VoiceRecordController.RecordCallback;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import java.util.Arrays;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.JsonHp;

/**
 * 口语题：播放单词音频，录音评分
 */
public class SpeakQuestionView extends QuestionView {

	/**
	 * Constructors only inflate the layout; the annotated fields stay null until bindQuestion
	 * injects them.
	 */
	public SpeakQuestionView(Context context)
	{
		super(context);
		initViews(context);
	}

	public SpeakQuestionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public SpeakQuestionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews(context);
	}

	@ViewInject(R.id.sdv_word_image)
	private SimpleDraweeView wordImage;

	@ViewInject(R.id.tv_word_eng)
	private TextView wordText;

	@ViewInject(R.id.rv_recorder)
	private RecorderVisulizerView recorderView;

	@ViewInject(R.id.btn_next)
	private Button nextButton;

	@ViewInject(R.id.ll_result)
	private LinearLayout resultLayout;

	private QInfoEntity questionInfo;

	private QStateEntity stateEntity;

	private QDetailEntity questionDetail;

	private boolean answerRight;

	private BaseActivity activity;

	private FrameLayout containerView;

	public static QuestionView create(Context context)
	{
		return new SpeakQuestionView(context);
	}

	/**当前正在发音的index **/
	private int currentIndex = -1;

	/**图片显示 所有评分**/
	private int[] answerScores = new int[] { -1, -1, -1 };

	/** 录音评测控制 **/
	private VoiceRecordController recorder;

	/**
	 * The error object is ignored; every non-permission failure leads to the same retry prompt.
	 */
	private void onRecordError(Object exObj)
	{
		showRetryDialog();
	}

	private void showRetryDialog()
	{
		final ConfirmDialog dialog = new ConfirmDialog(activity);
		dialog.setMessage("录音失败，是否重试？");
		dialog.setCancelable(false);
		dialog.setPositiveButton("重试", new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Retry only closes the dialog; no attempt is used up, so the learner records
				// again.
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton("继续", new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Continue uses up an attempt with score 0. From -1 this marks face 0 gray; at the
				// third attempt it closes the question as wrong.
				currentIndex++;
				updateScore(currentIndex, 0);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void onScoreResult(String resultData, Object exObj)
	{
		// The Integer is the attempt index that onResult has already advanced.
		Integer index = (Integer) exObj;
		// The default instance keeps the score at 0 when parsing throws.
		PCResult result = new PCResult();
		try {
			result = JsonHp.getGson().fromJson(resultData, PCResult.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		int score = 0;
		if (result.lines != null && result.lines.size() > 0) {
			// The first line's score is multiplied by 100 and truncated; 60.5 becomes 6050, which
			// passes the 6000 mark in updateScore.
			score = (int) (result.lines.get(0).score * 100.0);
		}
		updateScore(index, score);
	}

	private void initViews(Context context)
	{
		// The context must be a BaseActivity, or this cast throws.
		activity = (BaseActivity) context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View q = inflater.inflate(R.layout.question_speak_view, this, true);
		containerView = (FrameLayout) q.findViewById(R.id.ll_container);
	}

	@Override
	public void bindQuestion(QInfoEntity qInfoEntity, QStateEntity qStateEntity)
	{
		// Injection has to come first, because init and loadData use the injected views.
		ViewUtils.inject(this);
		this.questionInfo = qInfoEntity;
		questionDetail = qInfoEntity.getQuestionDetail();
		this.stateEntity = qStateEntity;
		init();
		loadData();
	}

	@Override
	public void init()
	{
		wordText.setOnClickListener(this);
		nextButton.setEnabled(canSubmit());
		setupButton(nextButton, stateEntity);

		// On stop and on completion the animation is rewound to frame 0 and dropped, so the next
		// playTrunkAudio fetches it again.
		listener = new PlaybackListener()
		{
			@Override
			public void onStop()
			{
				if (null != audioAnimation) {
					audioAnimation.stop();
					audioAnimation.selectDrawable(0); // 切换到开始位置
					audioAnimation = null;
				}
			}

			@Override
			public void onStart()
			{
				if (audioAnimation != null) {
					audioAnimation.start();
				}
			}

			@Override
			public void onPause()
			{
			}

			@Override
			public void onComplete()
			{
				if (null != audioAnimation) { // 播放完成
					audioAnimation.stop();
					audioAnimation.selectDrawable(0); // 切换到开始位置
					audioAnimation = null;
				}
			}
		};

		// Screen height is turned into dp, and 438 plus a 30 margin is subtracted; a 640dp screen
		// gives 172.
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		int top = 388 + 50;
		int margin = 30;
		GuideHelper.showRecorderWhiteTipGuide(activity, containerView, "SPOKEN_PRACTICE_GUIDE", DisplayUtils.px2dip(getContext(), (float) height) - top - margin);
	}

	@Override
	public void setupButton(Button b, QStateEntity qState)
	{
		// Hidden in the exam schema, except on the last question where the submit button is made
		// visible again. The tag holds the action type that onClick posts.
		if (qState.questionSchema == QSchema.Schema_Exam) {
			b.setVisibility(View.GONE);
		} else {
			b.setVisibility(View.VISIBLE);
		}
		if (qState.isLast) {
			if (qState.questionSchema == QSchema.Schema_Show_Result) {
				b.setText("结束");
				b.setTag(QuestionActionType.QUESTION_BROWSE_FINISH);
			} else {
				b.setText("提交");
				b.setTag(QuestionActionType.QUESTION_SUBMIT);
				b.setVisibility(VISIBLE);
			}
		} else {
			if (qState.questionSchema == QSchema.Schema_Show_Result) {
				b.setText("下一题");
			} else {
				b.setText("继续");
			}
			b.setTag(QuestionActionType.QUESTION_NEXT);
		}
		b.setOnClickListener(this);
	}

	@Override
	public void loadData()
	{
		// A new recorder is created on every bind, bound to recorderView.
		recorder = new VoiceRecordController((BaseActivity) getContext(), recorderView);
		recorder.setKeepEnabled(true);
		recorder.setNormalBackground(R.drawable.recorder_white_normal);
		recorder.setPressedBackground(R.drawable.recorder_white_press);
		recorder.setListener(new RecordCallback()
		{
			@Override
			public void onPressDown()
			{
				// Stops word audio so it does not play over the recording.
				stopAudio();
			}

			@Override
			public void onLongPressTip()
			{
				// This callback is where an evaluation recording is started.
				submitRecording();
			}

			@Override
			public void onRecordStart()
			{
			}

			@Override
			public void onCancelled(int permission)
			{
			}

			@Override
			public void onEvaluated(SpeechEvaluator speechEvaluator2, EvalException ex, SpeechEvaluator.EvalMode evalMode, SpeechEvaluator.ErrorType type, Object extra, int id)
			{
				// Error codes -1001 and -1002 go to the record-permission dialog; any other error
				// goes to the retry prompt.
				if (ex != null && (ex.errorCode == -1001 || ex.errorCode == -1002)) {
					AppDialogs.showRecordPermissionDialogAndFinish((Activity) getContext(), true);
				} else {
					onRecordError(extra);
				}
			}

			@Override
			public void onResult(String resultXml, String audioFilePath, SpeechEvaluator.ErrorType type, Object extra, int id)
			{
				// Advancing first puts the first result in slot 0 and the third in slot 2.
				currentIndex++;
				onScoreResult(resultXml, currentIndex);
			}

			@Override
			public void onDialogDismissed()
			{
				// Recording is locked once slot 2 is used or once the question can already be
				// submitted.
				if (currentIndex >= 2 || canSubmit) {
					// 要么最大为2（1.2.3）
					// 要么即使小于2，可以提交的情况下也不要让点击录音按钮。
					recorderView.setEnabled(false);
				} else {
					recorderView.setEnabled(true);
				}
				nextButton.setEnabled(canSubmit);
			}
		});

		ImageLoader.display(wordImage, ImageLoader.toUri(questionDetail.trunk.img_url));
		wordText.setText(questionDetail.trunk.content);
		// Phrases of three or more words get a 30f text size.
		if (questionDetail.trunk.content.split(" ").length >= 3) {
			wordText.setTextSize(30f);
		}
		if (questionInfo != null && questionInfo.getUserAnswer() != null) {
			// A saved if_right that is not 0 means the question counts as correct.
			answerRight = questionInfo.getUserAnswer().if_right != 0;
		}

		resetRecorderBackground();
	}

	private void resetRecorderBackground()
	{
		recorderView.setBackgroudnResource(R.drawable.recorder_white_normal);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.tv_word_eng:
			playTrunkAudio();
			break;
		case R.id.btn_next:
			// The action type comes from the tag set in setupButton.
			EventBus.getDefault().post(new QuestionActionEvent((QuestionActionType) nextButton.getTag(), stateEntity));
			break;
		default:
			break;
		}
	}

	@Override
	public QInfoEntity getQuestionInfo()
	{
		return questionInfo;
	}

	@Override
	public void showUserAnswer(QUserAnswerEntity userAnswerEntity)
	{
		// Saved scores are parsed from a JSON int array and replayed through updateScore, which
		// needs the recorder from loadData. With [4200, 6500, -1], face 0 turns gray, face 1 turns
		// green, and currentIndex ends at 1. If parsing fails, the previous scores stay.
		if (userAnswerEntity != null && !DisplayUtils.isEmpty(userAnswerEntity.answer)) {
			this.canSubmit = userAnswerEntity.can_submit;
			recorderView.setEnabled(!this.canSubmit);
			TypeToken<int[]> token = new TypeToken<int[]>()
			{
			};
			try {
				answerScores = JsonHp.getGson().fromJson(userAnswerEntity.answer.toString(), token.getType());
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < 3; i++) {
				if (answerScores[i] != -1) {
					currentIndex = i;
					updateScore(i, answerScores[i]);
				}
			}
		}

		if (userAnswerEntity != null) {
			// The next button follows can_submit even when no scores were saved.
			nextButton.setEnabled(userAnswerEntity.can_submit);
		}
	}

	@Override
	public void clearState()
	{
	}

	@Override
	public int getDegree()
	{
		return questionInfo.degree_value;
	}

	@Override
	public boolean canSubmit()
	{
		return canSubmit;
	}

	/** 是否可以提交：有一次得分达到6000，或三次录音都已完成 **/
	private boolean canSubmit = false;

	@Override
	public boolean isCorrect()
	{
		return answerRight;
	}

	@Override
	public String getUserAnswerString()
	{
		// Arrays.toString gives text such as "[4200, 6500, -1]", which showUserAnswer parses back
		// with Gson.
		return Arrays.toString(answerScores);
	}

	@Override
	public View getUserAnswerView()
	{
		TextView textView = new com.pelbelor.fep.aphone.ui.normal.TextView(getContext());
		textView.setText("翻译：" + this.questionInfo.answer.trim());
		textView.setTextSize(18);
		return textView;
	}

	@Override
	public void setState(QStateEntity mStateEntity)
	{
		this.stateEntity = mStateEntity;

	}

	public AnimationDrawable audioAnimation;

	public void playTrunkAudio()
	{
		// When there is no URL, or the player is active, nothing happens, so a tap during playback
		// does not restart it.
		if (questionDetail.trunk.audio_url == null || audioPlayer.isActive()) {
			return;
		}

		audioPlayer.stop();
		// Index 2 of getCompoundDrawables is the right-hand drawable, which must be an
		// AnimationDrawable for this cast to work.
		audioAnimation = (AnimationDrawable) wordText.getCompoundDrawables()[2];
		audioPlayer.setListener(listener);
		audioPlayer.playStream(questionDetail.trunk.audio_url, null, 1000);
	}

	private PlaybackListener listener;

	private MediaPlayerController audioPlayer = MediaPlayerController.getInstance();

	@Override
	public void playAudio()
	{
		playTrunkAudio();
	}

	public void stopAudio()
	{
		audioPlayer.stop();
	}

	/** 提交新的语音 **/
	private void submitRecording()
	{
		// A question's oral_coefficient is a percentage, so 85 becomes 0.85; -1 falls back to
		// ScoreUtil's ratio.
		float defaultCoef = ScoreUtil.getOralTestRatio();
		float coef;
		if (questionInfo != null && questionInfo.oral_coefficient != -1) {
			coef = 1.0f * questionInfo.oral_coefficient / 100;
		} else {
			coef = defaultCoef;
		}
		recorder.startRecord(currentIndex, questionDetail.trunk.content, "", coef);
	}

	/**
	 * 更新分数
	 */
	private void updateScore(int currentIndex, int score)
	{
		// The index must be 0 to 2, matching both the array and the face images in resultLayout.
		// The scaled score is shown divided by 100, so 6500 is shown as 65.
		answerScores[currentIndex] = score;
		if (answerScores[currentIndex] >= 6000) {
			((ImageView) resultLayout.getChildAt(currentIndex)).setImageResource(R.drawable.green_smile_face);
			answerRight = true;
			canSubmit = true;
			EventBus.getDefault().post(new QuestionActionEvent(QuestionActionType.QUESTION_CHECK_ANSWER, stateEntity));
		} else {
			((ImageView) resultLayout.getChildAt(currentIndex)).setImageResource(R.drawable.gray_said_face);
			// Below 6000 on the third attempt the question is closed as wrong but can still be
			// submitted.
			if (currentIndex >= 2) {
				this.canSubmit = true;
				answerRight = false;
				// 大于等于2，即最后一次，表示录音结束
				// 同时正确性为错误
				EventBus.getDefault().post(new QuestionActionEvent(QuestionActionType.QUESTION_CHECK_ANSWER, stateEntity));
			}
		}
		recorder.showScore(score / 100);
	}
}
