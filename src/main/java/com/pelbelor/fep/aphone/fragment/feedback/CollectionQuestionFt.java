/*
 * Lists the collected questions of one CollectionType in a paged, auto-loading list. The type is
 * read from the arguments in onCreate, and its code is sent with every page request. Each
 * successful response advances pageIndex, parses each item's answer JSON, passes the page through
 * QuestionPaperHelper and appends the result to questions. Tapping a row sets waitingPageEvent and
 * opens QuestionCollectionActivity with the list and paging state. While that flag is set,
 * QuestionPageEvent pages are appended here, and onResume clears it. A delete event removes the
 * question from the list.
 */
package com.pelbelor.fep.aphone.fragment.feedback;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.activity.feedback.QuestionCollectionActivity;
import com.pelbelor.fep.aphone.event.QuestionChangeEvent;
import com.pelbelor.fep.aphone.event.QuestionPageEvent;
import com.pelbelor.fep.aphone.entity.question.QDetailEntity;
import com.pelbelor.fep.aphone.entity.question.QInfoEntity;
import com.pelbelor.fep.aphone.entity.question.QUserAnswerEntity;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.paper.QuestionPaperHelper;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.refresh.autoload.PullableListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.base.BaseFragment;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

public class CollectionQuestionFt extends BaseFragment implements PullableListView.OnLoadListener, RequestCallback {

	/**
	 * 获取题目的个数
	 */
	public static final int PAGE_SIZE = 20;

	@ViewInject(R.id.pullable_list_view)
	private PullableListView listView;

	@ViewInject(R.id.rl_loading)
	RequestLoadingView loadingView;

	/**
	 * Index of the next page to request. It goes up on each successful response and is replaced by
	 * accepted QuestionPageEvents.
	 */
	private int pageIndex = 0;
	private boolean hasMore;
	/** 是否由本页面打开了试题查看页面 */
	private boolean waitingPageEvent;

	private View rootView;
	private ArrayList<QInfoEntity> questions = new ArrayList<>();

	private CollectionType type;

	private CollectionQuestionAdapter adapter;

	/**
	 * The type is stored under the "type" key, and onCreate reads it back from there.
	 */
	public static CollectionQuestionFt newInstance(CollectionType type) {
		CollectionQuestionFt f = new CollectionQuestionFt();
		Bundle bundle = new Bundle();
		bundle.putSerializable("type", type);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = (CollectionType) getArguments().getSerializable("type");
	}

	@Override
	public void onAttach(Context context) {
		EventBus.getDefault().register(this);
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		waitingPageEvent = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is null only on the first call. Later calls detach the cached view from its old
		// parent so it can be attached again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.collection_question_ft, container, false);
			ViewUtils.inject(this, rootView);

			initComponentEvent();
			initComponentValue();
		} else {
			if (rootView.getParent() != null)
				((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void initComponentEvent() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				QInfoEntity question = (QInfoEntity) adapter.getItem(position);
				waitingPageEvent = true;
				// Set before launching, so the page events sent while the activity is open are
				// accepted.
				QuestionCollectionActivity.launchWithQuestions(getActivity(), questions.indexOf(question), questions, pageIndex, hasMore);
			}
		});
	}

	@Override
	public void initComponentValue() {

		// 获取数据显示加载
		loadingView.init(new RequestLoadingView.OnRetryListener() {
			@Override
			public void onRetry() {
				execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST,
						type.code, pageIndex, PAGE_SIZE), CollectionQuestionFt.this);
			}
		});
		loadingView.setBackgroundResource(R.color.question_gray_bg);
		loadingView.showLoading("正在加载数，请稍候");
		// The request is sent before the adapter is created, while addQuestions depends on the
		// adapter already being set when the response is appended.
		execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST,
				type.code, pageIndex, PAGE_SIZE), this);

		listView.setOnLoadListener(this);
		adapter = new CollectionQuestionAdapter();
		listView.getFooterView().setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
		listView.setAdapter(adapter);
	}

	@Override
	public void onLoad(PullableListView view) {
		execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST,
				type.code, pageIndex, PAGE_SIZE), this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		hideLoadingDialog();
		if (response.isSuccess()) {
			switch (request.getType()) {
				case ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST:
					// Advances even when the response carries null data.
					pageIndex++;
					List<QInfoEntity> list = (List<QInfoEntity>) response.getData();
					if (list != null) {
						for (QInfoEntity item : list) {
							try {
								item.setUserAnswer(JsonHp.getGson().fromJson(item.user_answer, QUserAnswerEntity.class));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// A page shorter than 20 items turns load-more off.
						hasMore = list.size() == PAGE_SIZE;

						listView.finishLoading(0);
						listView.setCanLoadMore(hasMore);

						// Only the list returned by QuestionPaperHelper is appended. The empty
						// state is checked after that append.
						QuestionPaperHelper.fetchParentQuestions((BaseActivity) getActivity(), list, new QuestionPaperHelper.QuestionListCallback() {
							@Override
							public void onQuestionsLoaded(List<QInfoEntity> list) {
								addQuestions(list);
								loadingView.updateEmptyState(questions, "您还没有收藏的题目哦");
							}
						});
					}
					break;
			}
		} else {
			// When rows are shown, only the footer load is ended; an empty list shows the error
			// message instead.
			if (questions.size() != 0) {
				listView.finishLoading(1);
			} else {
				loadingView.showTip(response.getMessage());
			}
		}
	}

	/**
	 * Unlike the grouped version, this only appends the batch and refreshes the adapter.
	 */
	private void addQuestions(List<QInfoEntity> list) {
		questions.addAll(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFailure(Request request, String message) {
		if (questions.size() != 0) {
			listView.finishLoading(1);
		} else {
			loadingView.showTip(message);
		}
		hideLoadingDialog();
	}

	public void onEventMainThread(QuestionPageEvent event) {
		if (!waitingPageEvent) {
			return;
		}
		// Takes the paging state from the event, so the next onLoad continues after the pages
		// loaded by the opened activity.
		pageIndex = event.page;
		hasMore = event.finished;
		listView.setCanLoadMore(hasMore);
		addQuestions(event.questions);
	}

	/** 试题收藏删除的事件 */
	public void onEventMainThread(QuestionChangeEvent event) {
		// Only deletions are handled; added questions are not put into this list.
		if (event.type == QuestionChangeEvent.QuestionChangeType.Question_Delete) {
			removeQuestion(event.question);
			adapter.notifyDataSetChanged();
			if (adapter.getCount() == 0) {
				loadingView.updateEmptyState(questions, "您还没有收藏的题目哦");
			}
		}
	}

	/**
	 * A sub question is looked for in the subQuestionList of classify 2 entries, and the search
	 * stops at the first parent that held it. That parent is dropped if it is left empty, and
	 * classify 2 entries without sub questions that are met earlier are dropped. A question
	 * without parent_guid is removed from questions by equals.
	 */
	private void removeQuestion(QInfoEntity entity) {
		if (!TextUtils.isEmpty(entity.parent_guid)) {
			for (Iterator<QInfoEntity> iterator = questions.iterator(); iterator.hasNext(); ) {
				QInfoEntity question = iterator.next();
				if (question.classify == 2) {
					if (question.subQuestionList != null && question.subQuestionList.size() != 0) {
						if (question.subQuestionList.remove(entity)) {
							if (question.subQuestionList.size() == 0) {
								iterator.remove();
							}
							break;
						}
					} else {
						iterator.remove();
					}
				}
			}
		} else {
			questions.remove(entity);
		}
	}

	private class CollectionQuestionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return questions.size();
		}

		@Override
		public Object getItem(int position) {
			return questions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CollectionQuestionViewHolder holder;

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).
						inflate(R.layout.collection_question_body, parent, false);
				holder = new CollectionQuestionViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CollectionQuestionViewHolder) convertView.getTag();
			}

			bindView(position, holder);
			return convertView;
		}

		private void bindView(int position, CollectionQuestionViewHolder holder) {
			QInfoEntity question = (QInfoEntity) getItem(position);
			QDetailEntity qDetail = question.getQuestionDetail();

			if (qDetail.trunk.isHtmlText()) {
				holder.trunkText.setVisibility(View.GONE);
				holder.webView.setVisibility(View.VISIBLE);
				// 加载HTML文本
				holder.webView.loadData(qDetail.trunk.content, "text/html;charset=UTF-8", null);
			} else {
				holder.trunkText.setVisibility(View.VISIBLE);
				holder.webView.setVisibility(View.GONE);
				// The trunk text is trimmed before it is shown.
				holder.trunkText.setText(qDetail.trunk.content.trim());
				// 可能会没有语音
				if (TextUtils.isEmpty(qDetail.trunk.audio_url)) {
					holder.trunkText.setCompoundDrawables(null, null, null, null);
				} else {
					holder.trunkText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.question_horn_gray, 0, 0, 0);
				}
			}

			if (!TextUtils.isEmpty(qDetail.trunk.img_url)) {
				ImageLoader.display(holder.image, ImageLoader.toUri(qDetail.trunk.img_url));
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.image.setVisibility(View.GONE);
			}

			holder.positionText.setText(question.tag);
			if (!TextUtils.isEmpty(question.add_time)) {
				holder.timeText.setText(question.add_time.replace("-", "/"));
			}
		}

		public class CollectionQuestionViewHolder {
			@ViewInject(R.id.tv_question_trunk)
			TextView trunkText;
			@ViewInject(R.id.tv_time)
			TextView timeText;
			@ViewInject(R.id.tv_position)
			TextView positionText;
			@ViewInject(R.id.sdv_question_image)
			SimpleDraweeView image;
			@ViewInject(R.id.wb_trunk)
			WebView webView;

			CollectionQuestionViewHolder(View view) {
				ViewUtils.inject(this, view);
			}
		}
	}

	/**
	 * Each constant carries the code sent as the type argument of the list request. The
	 * declaration order does not follow the codes, so ordinal() cannot stand in for code.
	 */
	public enum CollectionType {

		HOMEWORK(2),
		WORD(1),
		PAPER(4),
		JUNIOR(6),
		OUTWARD(5);

		int code;

		private CollectionType(int code) {
			this.code = code;
		}
	}
}
