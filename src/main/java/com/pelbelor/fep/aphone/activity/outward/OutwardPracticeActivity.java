/*
 * Runs one practice round over a group of questions. It joins the group's GUIDs into a
 * comma-separated string and requests the question list. The reply is regrouped into parent
 * questions, each carrying its sub-questions in the group's order, and each parent is shown as one
 * page of a pager that cannot be swiped. Navigation comes from QuestionActionEvent messages on the
 * EventBus. A "next" on a top-level question moves to the next page or, on the last page, becomes
 * a submit. A submit copies each built view's answer into its question entity, passes the list to
 * LessonPlayer and asks it to start the next step. questionViews is filled lazily by the adapter
 * and shared by navigation, result display and answer collection, and the EventBus registration
 * made in onCreate is undone in onDestroy.
 */
package com.pelbelor.fep.aphone.activity.outward;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.ExerciseType;
import com.pelbelor.fep.aphone.entity.outward.OutwardPeriodGroupEntity;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.question.QResultView;
import com.pelbelor.fep.aphone.ui.question.QViewPager;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.util.LessonPlayer;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class OutwardPracticeActivity extends ForegroundStatActivity implements
		RequestCallback {

	/**
	 * Intent extra keys: start writes them and initComponentValue reads them back.
	 */
	private static final String GROUP_KEY = "group";

	private static final String SOURCE_TYPE_KEY = "source_type";

	@ViewInject(R.id.pb)
	private ProgressBar progressBar;

	@ViewInject(R.id.vp_pager)
	private QViewPager viewPager;

	@ViewInject(R.id.question_result_view)
	private QResultView resultView;

	@ViewInject(R.id.tv_back)
	private View backView;

	@ViewInject(R.id.rl_loading)
	private RequestLoadingView loadingView;

	private QSchema schema = QSchema.Schema_Practise;

	/**
	 * One cached view per group entry, sized from guid_list; questions can end up shorter if some
	 * parents are not returned, and slots stay null until the adapter instantiates that page.
	 */
	private QuestionView[] questionViews = null;
	private List<QInfoEntity> questions = new ArrayList<QInfoEntity>();

	public PaperEntity paper;// 临时的试卷记录,方便记录

	/**
	 * Set by the first back press and cleared by a runnable 2000 ms later; a second press inside
	 * that window really exits.
	 */
	private boolean exitPending;
	private int currentIndex;

	private SoundPool soundPool;
	private int rightSoundId;
	private int wrongSoundId;

	private OutwardPeriodGroupEntity groupEntity;
	private String questionGuids;

	public static void start(Context context, OutwardPeriodGroupEntity group,
			int type) {
		Intent intent = new Intent(context, OutwardPracticeActivity.class);
		intent.putExtra(GROUP_KEY, group);
		intent.putExtra(SOURCE_TYPE_KEY, type);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ow_practise_activity);
		EventBus.getDefault().register(this);
		ViewUtils.inject(this);

		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		backView.setOnClickListener(this);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				MediaPlayerController.getInstance().stop();
				goToPage(position, true, false);
			}

			@Override
			public void onPageScrolled(int position, float percent,
					int positionOffSetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	@Override
	public void initComponentValue() {
		groupEntity = (OutwardPeriodGroupEntity) getIntent()
				.getSerializableExtra(GROUP_KEY);
		// A missing extra defaults to 2; 2 selects Outward_practice and 3 selects Outward_junior,
		// while any other value leaves paper_type as PaperEntity sets it.
		int sourceType = getIntent().getIntExtra(SOURCE_TYPE_KEY, 2);

		paper = new PaperEntity();
		if (sourceType == 2) {
			paper.paper_type = ExerciseType.Outward_practice;
		} else if (sourceType == 3) {
			paper.paper_type = ExerciseType.Outward_junior;
		}
		paper.business_id = groupEntity.period_id;
		loadQuestions();
		resultView.setVisibility(View.GONE);

		progressBar.setVisibility(View.INVISIBLE);
		progressBar.setMax(groupEntity.guid_list.size());
		questionViews = new QuestionView[groupEntity.guid_list.size()];

		// Swiping is off, so pages change only through goToPage when question events arrive.
		viewPager.setCanScroll(false);

		// 初始化声音
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		rightSoundId = soundPool.load(this, R.raw.right_sound, 1);
		wrongSoundId = soundPool.load(this, R.raw.wrong_sound, 1);
	}

	private void loadQuestions() {
		// Builds the request argument: for each group entry its parent GUID, then its child GUIDs,
		// each followed by a comma, then the final comma is cut. For example, entries P1:[a,b] and
		// P2:[] give "P1,a,b,P2". This assumes guid_list has at least one entry.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < groupEntity.guid_list.size(); i++) {
			OutwardPeriodGroupEntity.QuestionGuid qg = groupEntity.guid_list
					.get(i);
			sb.append(qg.parent_question_guid);
			sb.append(",");
			for (int j = 0; j < qg.question_guid.length; j++) {
				sb.append(qg.question_guid[j]);
				sb.append(",");
			}
		}
		sb.replace(sb.length() - 1, sb.length(), "");
		questionGuids = sb.toString();

		// Retry re-shows the loading text and resends the same request, using the questionGuids
		// string stored above.
		loadingView.init(new RequestLoadingView.OnRetryListener() {
			@Override
			public void onRetry() {
				loadingView.showLoading("正在加载题目信息，请稍候...");
				Request request = RequestFactory.create(ApiRegistry.QUESTION_LIST, questionGuids);
				OutwardPracticeActivity.this.execute(request,
						OutwardPracticeActivity.this);
			}
		});

		loadingView.showLoading("正在加载题目信息，请稍候...");
		loadingView.setBackgroundColor(getResources().getColor(
				R.color.question_gray_bg));

		Request request = RequestFactory.create(ApiRegistry.QUESTION_LIST, questionGuids);
		execute(request, this);
	}

	/**
	 * Clamps the index to the last question, hides the result panel and records the index in
	 * paper. It sets the progress to the 1-based position, so going to index 3 shows 4. isChanged
	 * is computed before clamping, against the previous currentIndex.
	 */
	private void goToPage(int i, boolean isSetCurrentItem, boolean isSmooth) {
		boolean isChanged = i != currentIndex;
		if (i >= questions.size()) {
			i = questions.size() - 1;
		}
		resultView.setVisibility(View.GONE);
		currentIndex = i;
		paper.last_question_index = currentIndex;
		progressBar.setProgress(i + 1);
		// The max is the number of group entries, so the final drawable appears once the position
		// reaches that count.
		if (progressBar.getProgress() == progressBar.getMax()) {
			progressBar
					.setProgressDrawable(getResources()
							.getDrawable(
									R.drawable.question_practise_progress_bg3));
		}
		// When called from onPageSelected the pager has already moved, so isSetCurrentItem is true
		// and setCurrentItem is skipped to avoid selecting the page again.
		if (!isSetCurrentItem) {
			if (isSmooth) {
				viewPager.setCurrentItem(i, true);
			} else {
				viewPager.setCurrentItem(i, false);
			}
		}

		// Audio plays only when the page actually changed and its view exists; a view built later
		// plays its own audio in instantiateItem if it is the current page.
		if (isChanged && questionViews != null
				&& questionViews[currentIndex] != null) {
			questionViews[currentIndex].playAudio();
		}
	}

	/**
	 * Pages never instantiated keep whatever user answer their entity already held; if_right is
	 * stored as 1 or 0 from isCorrect.
	 */
	private void collectUserAnswers() {
		for (int i = 0; i < questions.size(); i++) {
			if (questionViews[i] == null) {
				continue;
			}
			QUserAnswerEntity userAnswer = questions.get(i).getUserAnswer();
			userAnswer.answer = questionViews[i].getUserAnswerString();
			userAnswer.can_submit = questionViews[i].canSubmit();
			userAnswer.degree = questionViews[i].getDegree();
			userAnswer.if_right = questionViews[i].isCorrect() ? 1 : 0;
			questions.get(i).setUserAnswer(userAnswer);
		}
		LessonPlayer.getInstance().addQuestions(questions);
	}

	// ==========================================================
	// 一些辅助方法
	// ==========================================================

	private void showResult(int i) {
		// Shows the panel for the given page's current sub-question, then plays the right or wrong
		// sample according to isCorrect.
		if (resultView != null) {
			resultView.setVisibility(View.VISIBLE);
			resultView.setData(
					questionViews[i].getCurrentSubQuestionView(), this,
					this.paper);
			playSound(questionViews[i].isCorrect() ? rightSoundId
					: wrongSoundId);
			resultView.hideResultPanel();
		}
	}

	private void playSound(int id) {
		soundPool.play(id, 1, 1, 0, 0, 1);
	}

	// ==========================================================
	// View事件
	// ==========================================================
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				finish();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (!exitPending) {
			exitPending = true;
			toast("再按一次退出做题");
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					exitPending = false;
				}
			}, 2000);
		} else {
			super.onBackPressed();
		}
	}

	// ==========================================================
	// Event事件
	// ==========================================================
	@SuppressWarnings("unused")
	public void onEventMainThread(QuestionActionEvent event) {
		// Only events whose state parentId is "-1", meaning a top-level question, advance or
		// submit; other next and submit events are ignored here.
		switch (event.type) {
			case QUESTION_NEXT:
				// 如果当前一道大题
				if (((QStateEntity) event.data).parentId.equals("-1")) {
					if (currentIndex < viewPager.getAdapter().getCount() - 1) {
						// 跳转到下个题
						goToPage(currentIndex + 1, false, true);
					} else {
						// 执行提交操作
						event.type = QuestionActionEvent.QuestionActionType.QUESTION_SUBMIT;
						// The same event object is re-dispatched with its type changed, so the
						// submit branch reads the same state data and its parentId check passes.
						onEventMainThread(event);
					}
				}
				break;

			case QUESTION_CHECK_ANSWER:
				showResult(currentIndex);// 展示结果
				break;

			case QUESTION_SUBMIT:
				// 题目做完了，可以退出当前的循环了
				QStateEntity state = (QStateEntity) event.data;

				if (state.parentId.equals("-1")) {
					collectUserAnswers();
					LessonPlayer.getInstance().startNext(this);
				}
				break;
			case QUESTION_SUB_NEXT_DONE:
				// 隐藏结果面板
				resultView.setVisibility(View.GONE);
				break;
		}
	}

	// ==========================================================
	// 生命周期
	// ==========================================================
	@Override
	public void onPause() {
		// Audio is stopped on both pause and stop so nothing keeps playing once the screen is
		// left.
		MediaPlayerController.getInstance().stop();
		super.onPause();
	}

	@Override
	public void onStop() {
		MediaPlayerController.getInstance().stop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the sound pool and the shared media controller, and unregisters from the
		// EventBus to match onCreate.
		super.onDestroy();
		soundPool.release();
		MediaPlayerController.getInstance().release();
		EventBus.getDefault().unregister(this);
	}

	// ==========================================================
	// 网络相关回调
	// ==========================================================
	@Override
	public void onSuccess(Request w_request, Response w_response) {
		// On success the returned list is regrouped, the adapter is attached and page 0 is
		// selected. Because currentIndex is already 0, goToPage plays no audio here;
		// instantiateItem plays it for position 0 instead.
		if (w_response.isSuccess()) {
			switch (w_request.getType()) {
				case ApiRegistry.QUESTION_LIST:
					progressBar.setVisibility(View.VISIBLE);
					filterQuestions((List<QInfoEntity>) w_response.getData());
					viewPager.setAdapter(new PracticePagerAdapter());
					goToPage(0, false, false);
					// Shows the empty-state text when regrouping produced no questions.
					loadingView.updateEmptyState(questions, "暂无练习题");
					break;
			}
		} else {
			switch (w_request.getType()) {
				case ApiRegistry.QUESTION_LIST:
					loadingView.showTip(w_response.getMessage());
					break;

				default:
					break;
			}
		}
	}

	/**
	 * 过滤题目，不按期刊的原来顺序显示
	 *
	 * @param data
	 */
	private void filterQuestions(List<QInfoEntity> data) {
		// For each group entry in order, finds the returned entity whose GUID equals the parent
		// GUID, appends it to questions and removes it from data. It then moves every remaining
		// entity whose GUID is in that entry's child list into the parent's subQuestionList. For
		// example, data [a,P1,b,P2] with P1:[a,b] and P2:[] yields [P1(a,b), P2]. Sub-questions
		// keep the data's order, an entry whose parent is missing is skipped, and unmatched
		// entities are dropped.
		if (null == data || data.size() == 0) {
			return;
		}
		for (int i = 0; i < groupEntity.guid_list.size(); i++) {
			String mainGuid = groupEntity.guid_list.get(i).parent_question_guid;
			Iterator<QInfoEntity> iterator = data.iterator();
			QInfoEntity tempQ;
			while (iterator.hasNext()) {
				tempQ = iterator.next();
				if (tempQ.question_guid.equals(mainGuid)) {
					questions.add(tempQ);
					iterator.remove();
					List<String> guidList = Arrays
							.asList(groupEntity.guid_list.get(i).question_guid);
					if (guidList.size() != 0) {
						Iterator<QInfoEntity> iterator2 = data.iterator();
						while (iterator2.hasNext()) {
							QInfoEntity tempQ2 = iterator2.next();
							if (guidList.contains(tempQ2.question_guid)) {
								tempQ.subQuestionList.add(tempQ2);
								iterator2.remove();
							}
						}
					}
					// Only the first entity matching the parent GUID is used.
					break;
				}
			}
		}
	}

	@Override
	public void onFailure(Request w_request, String w_errorReason) {
		// Shows the error both in the loading view, where retry is offered, and as a toast.
		hideLoadingDialog();
		loadingView.showTip(w_errorReason);
		toast(w_errorReason);
	}

	// ==========================================================
	// 题目数据填充
	// ==========================================================
	private class PracticePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0.equals(arg1);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Every page gets the practice schema, and isLast is false for all of them.
			QStateEntity state = new QStateEntity();
			state.questionSchema = schema;
			state.isLast = false;
			// destroyItem only detaches the view, so a page scrolled back into range reuses the
			// cached view along with its entered answers.
			if (questionViews[position] == null) {
				QuestionView sView = QuestionPaperHelper.createQuestionView(
						context, questions.get(position), state);
				sView.showUserAnswer(questions.get(position).getUserAnswer());
				questionViews[position] = sView;
				if (currentIndex == position) {
					sView.playAudio();
				}
			}
			container.addView(questionViews[position]);
			return questionViews[position];
		}
	}
}
