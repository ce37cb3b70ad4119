/*
 * Practice version of the paper fragment: it takes the paper and its question list through
 * fragment arguments and allocates one empty view slot per question for the base adapter to fill.
 * It always reports the practice schema, and its index, page count and grid values are fixed
 * constants. The navigation and event hooks have empty bodies.
 */
package com.pelbelor.fep.aphone.fragment.paper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lidroid.xutils.ViewUtils;
import com.pelbelor.fep.aphone.entity.question.PaperEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QSchema;
import com.pelbelor.fep.aphone.ui.question.QuestionView;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

public class ExercisePaperFragment extends AbsPaperFragment {
	private static final String PAPER_KEY = "PAPER";
	private static final String QUESTION_LIST_KEY = "QUESTION_LIST";
	private PaperEntity paper;
	private List<QInfoEntity> questions;
	private QuestionView[] questionViews;

	/**
	 * Both objects go into the arguments bundle as Serializable values, so they are restored when
	 * the system recreates the fragment. The list is typed as ArrayList because the List interface
	 * is not Serializable.
	 */
	public static ExercisePaperFragment newInstance(@NonNull PaperEntity paper, @NonNull ArrayList<QInfoEntity> qInfoEntities) {
		ExercisePaperFragment fragment = new ExercisePaperFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(PAPER_KEY, paper);
		bundle.putSerializable(QUESTION_LIST_KEY, qInfoEntities);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			paper = (PaperEntity) getArguments().getSerializable(PAPER_KEY);
			// The cast is unchecked; the stored value is the ArrayList placed by newInstance.
			questions = (List<QInfoEntity>) getArguments().getSerializable(QUESTION_LIST_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_paper, container, false);
		// Injection runs before the init methods so that any injected views already exist when
		// they are used.
		ViewUtils.inject(this, root);
		initComponentValue();
		initComponentEvent();
		return root;
	}

	@Override
	public void initComponentValue() {
		// Every slot starts null, so the base adapter creates views lazily and syncUserAnswers
		// skips pages not yet built. questions must be non-null, which holds when the fragment was
		// made through newInstance.
		questionViews = new QuestionView[questions.size()];
	}

	@Override
	public void initComponentEvent() {

	}

	@Override
	public PaperEntity getPaper() {
		return paper;
	}

	@Override
	public List<QInfoEntity> getQuestions() {
		return questions;
	}

	@Override
	public QSchema getSchema() {
		return QSchema.Schema_Practise;
	}

	@Override
	public QuestionView[] getQuestionViews() {
		return questionViews;
	}

	@Override
	public int getCurrentIndex() {
		// With a fixed 0, the base adapter starts audio only when it builds the first page's view.
		return 0;
	}

	@Override
	public void selectPage(int pageIndex) {

	}

	@Override
	public int getPageCount() {
		return 0;
	}

	@Override
	public GridView getGridView() {
		return null;
	}

	@Override
	public void onNextQuestion() {

	}

	@Override
	public void onCheckAnswer() {

	}

	@Override
	public void onSubNextDone() {

	}
}
