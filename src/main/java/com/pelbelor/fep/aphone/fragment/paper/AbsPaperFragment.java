/*
 * Base fragment for a paper of questions shown one per pager page, where subclasses supply the
 * questions, the paper, the schema, the view array and the navigation hooks. While attached it is
 * registered on EventBus, and onEventMainThread routes question action events to the three
 * abstract handlers. Answers are first copied from any created QuestionView into its question
 * entity, then flattened into one list in which a multi question (classify 2 with sub questions)
 * contributes one entry per sub question. isAllAnswered compares that flattened list against the
 * expected count. The inner adapter reads the subclass data once, then creates each page's view
 * lazily and caches it in the shared view array.
 */
package com.pelbelor.fep.aphone.fragment.paper;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import de.greenrobot.event.EventBus;

import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.entity.question.QStateEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.event.QuestionActionEvent;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;

public abstract class AbsPaperFragment extends BaseFragment {

	interface PaperCallback {

		void onCallback();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registering here and unregistering in onDetach means events reach this fragment only
		// while it is attached; EventBus delivers them to onEventMainThread on the main thread.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The expected count follows the same flattening as getUserAnswers, so the two sides line up:
	 * one plain question plus a multi question with 3 sub questions expects 4. Because
	 * getUserAnswers syncs first, answers typed into created views are counted.
	 */
	public boolean isAllAnswered() {
		List<QInfoEntity> questionEntities = getQuestions();
		int checkAnswer = 0;
		for (QInfoEntity qInfoEntity : questionEntities) {
			// A classify 2 question with an empty sub question list counts as one, just as
			// getUserAnswers adds a single entry for it.
			if (qInfoEntity.classify == 2 && qInfoEntity.subQuestionList.size() > 0) {
				// 多题按小题计数
				for (int i = 0; i < qInfoEntity.subQuestionList.size(); i++) {
					checkAnswer++;
				}
			}
			else {
				checkAnswer++;
			}
		}

		int answered = 0;
		for (QUserAnswerEntity userAnswer : getUserAnswers()) {
			// Null entries and answers whose string form is empty are not counted as answered.
			if (userAnswer != null && userAnswer.answer != null && !TextUtils.isEmpty(userAnswer.answer.toString())) {
				answered++;
			}
		}

		if (checkAnswer == answered)
			return true;
		else
			return false;

	}

	/**
	 * Pages the pager has not built yet have a null view slot, so their entity keeps its stored
	 * answer. The view array must be at least as long as the question list.
	 */
	private void syncUserAnswers() {
		List<QInfoEntity> questionEntities = getQuestions();
		QuestionView[] questionViews = getQuestionViews();
		QUserAnswerEntity userAnswerEntity;
		for (int i = 0; i < questionEntities.size(); i++) {
			if (questionViews[i] != null) {
				userAnswerEntity = questionEntities.get(i).getUserAnswer();
				userAnswerEntity.answer = questionViews[i].getUserAnswerString();
				userAnswerEntity.can_submit = questionViews[i].canSubmit();
				userAnswerEntity.degree = questionViews[i].getDegree();
				// The boolean result is stored as 1 for correct and 0 otherwise.
				userAnswerEntity.if_right = questionViews[i].isCorrect() ? 1 : 0;

				questionEntities.get(i).setUserAnswer(userAnswerEntity);
			}
		}
	}

	/**
	 * The list follows question order, and sub questions follow their list order, so indexes match
	 * the count built in isAllAnswered.
	 */
	public List<QUserAnswerEntity> getUserAnswers() {
		syncUserAnswers();
		List<QInfoEntity> questionEntities = getQuestions();
		List<QUserAnswerEntity> userAnswers = new ArrayList<QUserAnswerEntity>();
		QUserAnswerEntity userAnswer;
		for (QInfoEntity qInfoEntity : questionEntities) {
			if (qInfoEntity.classify == 2 && qInfoEntity.subQuestionList.size() > 0) {
				// 多题取各小题的答案
				for (int i = 0; i < qInfoEntity.subQuestionList.size(); i++) {
					userAnswers.add(qInfoEntity.subQuestionList.get(i).getUserAnswer());
				}
			}
			else {
				userAnswer = qInfoEntity.getUserAnswer();
				userAnswers.add(userAnswer);
			}
		}

		return userAnswers;
	}

	public abstract void selectPage(int pageIndex);

	public abstract PaperEntity getPaper();

	public abstract List<QInfoEntity> getQuestions();

	public abstract QSchema getSchema();

	public abstract QuestionView[] getQuestionViews();

	public abstract int getCurrentIndex();

	public abstract int getPageCount();

	public abstract GridView getGridView();

	/**
	 * 下一题
	 */
	public abstract void onNextQuestion();

	/**
	 * 校验答案
	 */
	public abstract void onCheckAnswer();

	/**
	 * 多题的时候，小题完成
	 */
	public abstract void onSubNextDone();

	/**
	 * A later call replaces the earlier callback.
	 */
	public void setCallback(PaperCallback callback) {
		this.callback = callback;
	}

	private PaperCallback callback;

	/**
	 * Any event type not matched below is ignored.
	 */
	public void onEventMainThread(QuestionActionEvent event) {
		switch (event.type) {
			//下一题
			case QUESTION_NEXT:
				onNextQuestion();
				break;
			case QUESTION_CHECK_ANSWER:
				onCheckAnswer();
				break;
			case QUESTION_SUB_NEXT_DONE:
				onSubNextDone();
				break;
			default:
				break;
		}
	}

	/**
	 * The fields are read once in the constructor, so the adapter must be built after the subclass
	 * has its questions and view array ready. A list or array the subclass replaces later is not
	 * seen by this adapter.
	 */
	class QuestionPagerAdapter extends PagerAdapter {
		List<QInfoEntity> questions;
		PaperEntity paper;
		QSchema schema;
		QuestionView[] questionViews;

		public QuestionPagerAdapter() {
			questions = getQuestions();
			paper = getPaper();
			schema = getSchema();
			questionViews = getQuestionViews();
		}

		@Override
		public int getCount() {
			return questions == null ? 0 : questions.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// Each page object is the QuestionView itself.
			return view.equals(o);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached from the container and stays cached in questionViews, so
			// the page comes back with its state when it is scrolled to again.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			QStateEntity state = new QStateEntity();
			state.questionSchema = schema;
			state.isLast = position == questions.size() - 1;
			QuestionView item;
			// When the view array is null or shorter than the position, the call falls back to
			// PagerAdapter's default.
			if (questionViews != null && questionViews.length > position) {
				if (questionViews[position] == null) {
					item = QuestionPaperHelper.createQuestionView(getActivity(), questions.get(position), state);
					// A newly built view is filled with any answer already stored on its question.
					item.showUserAnswer(questions.get(position).getUserAnswer());
					questionViews[position] = item;

					if (getCurrentIndex() == position) {
						//viewpager会默认加载预加载的页面，所以此处需要控制只开启当前页面的播放
						item.playAudio();
					}
					// paper.sub_question_last_index is read at the page position, so it needs one
					// entry per question.
					item.onText(paper.sub_question_last_index.get(position));
				}
				container.addView(questionViews[position]);
				return questionViews[position];
			} else {
				return super.instantiateItem(container, position);
			}
		}
	}
}
