/*
 * Shows the user's collected questions in a paged, auto-loading list and keeps that list in step
 * with EventBus events. The first page is requested when the view is first built, and later pages
 * are requested when the list asks for more. Each successful response advances pageIndex, parses
 * each item's stored answer JSON, and passes the page through QuestionPaperHelper before it is
 * appended. Every appended batch is also recorded in groupedQuestions, which the add event scans
 * to skip a question already shown and which removals prune. Tapping a row opens
 * QuestionCollectionActivity with the whole list and the paging state, and pages announced through
 * QuestionPageEvent are appended as if fetched here.
 */
package com.pelbelor.fep.aphone.fragment.feedback;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.activity.feedback.QuestionCollectionActivity;
import com.pelbelor.fep.aphone.dialog.WrongCollectionDialog;
import com.pelbelor.fep.aphone.event.QuestionChangeEvent;
import com.pelbelor.fep.aphone.event.QuestionListEvent;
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

/**
 * 收藏的题目
 */
public class CollectQuesFragment extends BaseFragment implements PullableListView.OnLoadListener, RequestCallback {
	/** 获取题目个数 */
	public static final int PAGE_SIZE = 20;

	/**
	 * Covers the list until the first page arrives; when the first request fails while nothing is
	 * listed, it shows the error tip with a retry action.
	 */
	@ViewInject(R.id.rl_loading)
	RequestLoadingView loadingView;
	@ViewInject(R.id.plv_questions)
	PullableListView listView;

	/**
	 * Index of the next page to request. It starts at 0, goes up by one on each successful list
	 * response and can be overwritten by a QuestionPageEvent, so after two successful pages it is
	 * 2.
	 */
	private int pageIndex = 0;
	/**
	 * True only when the last page came back full: 20 items gives true, 13 gives false.
	 */
	private boolean hasMore;

	/**
	 * Kept across view re-creation so the already loaded list is reused instead of being inflated
	 * and requested again.
	 */
	private View rootView;
	/** 收藏的原始错题列表，用户显示适配器以及传递给其他的Activity */
	private ArrayList<QInfoEntity> questions = new ArrayList<>();
	/** 题目分组，每组最多10道，用于防止重复添加 */
	private ArrayList<ArrayList<QInfoEntity>> groupedQuestions = new ArrayList<>();

	private CollectQuesAdapter adapter;

	public static CollectQuesFragment newInstance() {
		CollectQuesFragment f = new CollectQuesFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		// Registered from attach to detach, so events are received even while this fragment's view
		// is not shown.
		EventBus.getDefault().register(this);
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// rootView is null only on the first call. Later calls detach the cached view from its old
		// parent first, because a View that still has a parent cannot be added to another one.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_collect_ques, container, false);
			ViewUtils.inject(this, rootView);

			// Runs after ViewUtils.inject, because listView and loadingView are only set by the
			// injection.
			initComponentEvent();
			initComponentValue();
		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}

		return rootView;
	}

	@Override
	public void initComponentEvent() {
		listView.setOnLoadListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				QInfoEntity question = (QInfoEntity) adapter.getItem(position);
				// The adapter reads questions directly, so indexOf gives the tapped row's index.
				// pageIndex and hasMore are passed along so the opened activity can continue
				// paging from where this list stopped.
				QuestionCollectionActivity.launchWithQuestions(getActivity(), questions.indexOf(question), questions, pageIndex, hasMore);
			}
		});
	}

	@Override
	public void initComponentValue() {
		// addQuestions calls notifyDataSetChanged on the adapter, so it relies on initAdapter
		// having set the adapter.
		requestFirstPage();
		initAdapter();
	}

	private void initAdapter() {
		adapter = new CollectQuesAdapter();
		// Gives the load-more footer the same gray as the loading view's background.
		listView.getFooterView().setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
		listView.setAdapter(adapter);
	}

	private void requestFirstPage() {
		loadingView.setBackgroundResource(R.color.question_gray_bg);
		// A retry sends the same request again with the current pageIndex, which is still 0 if no
		// page has succeeded yet, because the index only advances on success.
		loadingView.init(new RequestLoadingView.OnRetryListener() {
			@Override
			public void onRetry() {
				loadingView.showLoadingDefault();
				execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST,
						0, pageIndex, PAGE_SIZE), CollectQuesFragment.this);
			}
		});
		loadingView.showLoadingDefault();
		execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST,
				0, pageIndex, PAGE_SIZE), this);
	}

	@Override
	public void onLoad(PullableListView view) {
		// Called by the list when it wants more rows; it requests the page at pageIndex.
		execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST,
				0, pageIndex, PAGE_SIZE), this);
	}

	@Override
	public void onSuccess(Request request, Response response) {
		hideLoadingDialog();

		if (response.isSuccess()) {
			switch (request.getType()) {
				case ApiRegistry.FEEDBACK_QUESTION_LIST_REQUEST:
					// Advanced before the data is checked, so a successful response whose data is
					// null still moves on to the next page.
					pageIndex++;
					List<QInfoEntity> list = (List<QInfoEntity>) response.getData();
					if (list != null) {
						for (QInfoEntity item : list) {
							try {
								// user_answer holds JSON text that is parsed into a
								// QUserAnswerEntity. An item that fails to parse only has the
								// error logged and keeps whatever answer it had before.
								item.setUserAnswer(JsonHp.getGson().fromJson(item.user_answer, QUserAnswerEntity.class));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						// A short page ends paging. For example, 20 items keeps load-more on,
						// while 13 items turns it off.
						hasMore = list.size() == PAGE_SIZE;

						listView.finishLoading(0);
						listView.setCanLoadMore(hasMore);

						// The page reaches questions only through this callback, using the list
						// that QuestionPaperHelper hands back. The empty state is updated after
						// the append, so it reflects the full list.
						QuestionPaperHelper.fetchParentQuestions((BaseActivity) getActivity(), list, new QuestionPaperHelper.QuestionListCallback() {
							@Override
							public void onQuestionsLoaded(List<QInfoEntity> list) {
								addQuestions(list);
								loadingView.updateEmptyState(questions, "您还没有收藏题目哦");
							}
						});
					}
					break;
			}
		} else {
			// Once rows are shown, a failure only ends the footer load. On an empty list, the
			// loading view shows the server message instead.
			if (questions.size() != 0) {
				listView.finishLoading(1);
			} else {
				loadingView.showTip(response.getMessage());
			}
		}
	}

	/**
	 * Batches longer than 10 are split into the first 10 and the rest, so a page of 20 becomes two
	 * groups of 10. A batch of 1 to 10 items is stored as the same list object and must be an
	 * ArrayList for the cast. An empty batch adds no group but still refreshes the adapter.
	 */
	private void addQuestions(List<QInfoEntity> list) {
		if (list.size() > 10) {
			groupedQuestions.add(new ArrayList<>(list.subList(0, 10)));
			groupedQuestions.add(new ArrayList<>(list.subList(10, list.size())));
		} else {
			if (list.size() != 0)
				groupedQuestions.add((ArrayList<QInfoEntity>) list);
		}
		// Every item goes into questions regardless of how it was grouped, so questions and
		// groupedQuestions hold the same entity objects.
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

	/** 试题加载完一页的事件 */
	public void onEventMainThread(QuestionPageEvent event) {
		// Only events with total 1 are taken. Their page and finished values replace the paging
		// state, so the next onLoad continues after the pages that were loaded elsewhere.
		if (event.total == 1) {
			pageIndex = event.page;
			hasMore = event.finished;
			listView.setCanLoadMore(hasMore);
			addQuestions(event.questions);
		}
	}

	/** 取消试题收藏的事件 */
	public void onEventMainThread(QuestionListEvent event) {
		// Index 1 matches the 1 that onClick below passes to WrongCollectionDialog. Every listed
		// question is removed first, then the adapter is refreshed once.
		if (1 == event.index) {
			for (int i = 0; i < event.questions.size(); i++) {
				removeQuestion(event.questions.get(i));
			}
			adapter.notifyDataSetChanged();
			if (adapter.getCount() == 0) {
				loadingView.updateEmptyState(questions, "您还没有收藏的题目哦");
			}
		}
	}

	/** 增加收藏试题的事件 */
	public void onEventMainThread(QuestionChangeEvent event) {
		// Because the groups mirror questions, this equals scan across all groups skips a question
		// that is already listed. A new question is appended at the end as a one-item group.
		if (event.type == QuestionChangeEvent.QuestionChangeType.Question_Add) {
			QInfoEntity newQuestion = event.question;
			// 这里要注意重复添加的情形，需要防止
			for (ArrayList<QInfoEntity> group : groupedQuestions) {
				for (QInfoEntity question : group) {
					if (question.equals(newQuestion)) {
						return;
					}
				}
			}
			List<QInfoEntity> group = new ArrayList<>();
			group.add(newQuestion);
			addQuestions(group);
		}
	}

	/**
	 * A question without parent_guid is removed from questions and from the first group that
	 * contains it, and that group is dropped if it is left empty. Otherwise the entity is treated
	 * as a sub question and searched for in the subQuestionList of classify 2 entries.
	 */
	private void removeQuestion(QInfoEntity entity) {
		if (TextUtils.isEmpty(entity.parent_guid)) {
			questions.remove(entity);

			for (Iterator<ArrayList<QInfoEntity>> groupIterator = groupedQuestions.iterator(); groupIterator.hasNext(); ) {
				List<QInfoEntity> group = groupIterator.next();
				if (group.remove(entity)) {
					if (group.size() == 0) {
						groupIterator.remove();
					}
					break;
				}
			}
		} else {
			for (Iterator<ArrayList<QInfoEntity>> groupIterator = groupedQuestions.iterator(); groupIterator.hasNext(); ) {
				List<QInfoEntity> group = groupIterator.next();
				for (Iterator<QInfoEntity> iterator = group.iterator(); iterator.hasNext(); ) {
					QInfoEntity question = iterator.next();
					// Only classify 2 entries are searched for sub questions. Any such entry met
					// on the way with a null or empty subQuestionList is dropped from its group.
					if (question.classify != 2) {
						continue;
					}
					if (question.subQuestionList == null || question.subQuestionList.size() == 0) {
						iterator.remove();
						continue;
					}
					// If removing the sub question leaves its parent with no sub questions, the
					// parent is dropped too. The break ends only the scan of this group, so the
					// remaining groups are still visited and emptied groups are pruned.
					if (question.subQuestionList.remove(entity)) {
						if (question.subQuestionList.size() == 0) {
							iterator.remove();
						}
						break;
					}
				}
				if (group.size() == 0) {
					groupIterator.remove();
				}
			}
			// The groups and questions share the same parent objects, so the subQuestionList
			// change above is already visible here. This pass drops from questions any classify 2
			// parent that has no sub questions left.
			for (Iterator<QInfoEntity> iterator = questions.iterator(); iterator.hasNext(); ) {
				QInfoEntity ques = iterator.next();
				if (ques.classify == 2) {
					if (ques.subQuestionList == null || ques.subQuestionList.size() == 0) {
						iterator.remove();
					}
				}
			}
		}
	}

	/**
	 * Reads questions directly, so a row position is an index into questions. It also serves as
	 * the click listener for each row's delete icon.
	 */
	private class CollectQuesAdapter extends BaseAdapter implements View.OnClickListener {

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
			CollectQuesViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).
						inflate(R.layout.collection_wrong_question_body, parent, false);

				holder = new CollectQuesViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CollectQuesViewHolder) convertView.getTag();
			}

			bindView(position, holder);

			return convertView;
		}

		/**
		 * Most views are set both visible and hidden across the branches, because recycled rows
		 * would otherwise keep the previous question's state.
		 */
		private void bindView(int position, CollectQuesViewHolder holder) {
			QInfoEntity question = (QInfoEntity) getItem(position);
			QDetailEntity qDetail = question.getQuestionDetail();

			if (qDetail != null && qDetail.trunk != null) {
				if (qDetail.trunk.isHtmlText()) {
					holder.trunkText.setVisibility(View.GONE);
					holder.webView.setVisibility(View.VISIBLE);
					// 加载HTML文本
					holder.webView.loadData(qDetail.trunk.content, "text/html;charset=UTF-8", null);
				} else {
					holder.trunkText.setVisibility(View.VISIBLE);
					holder.webView.setVisibility(View.GONE);
					holder.trunkText.setText(qDetail.trunk.content);
					// 可能会没有语音
					if (TextUtils.isEmpty(qDetail.trunk.audio_url)) {
						holder.trunkText.setCompoundDrawables(null, null, null, null);
					} else {
						holder.trunkText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.question_horn_gray, 0, 0, 0);
					}
				}

				// 可能会没有语音
				if (TextUtils.isEmpty(qDetail.trunk.audio_url)) {
					holder.trunkText.setCompoundDrawables(null, null, null, null);
				} else {
					holder.trunkText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wrong_sound, 0, 0, 0);
				}

				if (!TextUtils.isEmpty(qDetail.trunk.img_url)) {
					ImageLoader.display(holder.image, ImageLoader.toUri(qDetail.trunk.img_url));
					holder.image.setVisibility(View.VISIBLE);
				} else {
					holder.image.setVisibility(View.GONE);
				}
			}

			if (!TextUtils.isEmpty(question.tag)) {
				holder.positionText.setVisibility(View.VISIBLE);
				holder.positionText.setText(question.tag);
			} else {
				holder.positionText.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(question.add_time)) {
				// A value shaped yyyy-MM-dd is shown as yyyy/MM/dd. When there is no time,
				// INVISIBLE is used rather than GONE, so the view keeps its space in the row.
				holder.timeText.setText(question.add_time.replace("-", "/"));
				holder.timeText.setVisibility(View.VISIBLE);
			} else {
				holder.timeText.setVisibility(View.INVISIBLE);
			}

			// The source label appears only when getQuesTypeName returns a non-empty name for
			// source_type.
			if (!TextUtils.isEmpty(QInfoEntity.getQuesTypeName(question.source_type))) {
				String sourceText = "来自:" + QInfoEntity.getQuesTypeName(question.source_type);
				holder.sourceText.setText(sourceText);
				holder.sourceText.setVisibility(View.VISIBLE);
			} else {
				holder.sourceText.setVisibility(View.GONE);
			}

			// The question is stored in the tag so the shared listener can tell which row's icon
			// was tapped.
			holder.deleteIcon.setTag(question);
			holder.deleteIcon.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			QInfoEntity question;
			switch (v.getId()) {
				case R.id.iv_collect_delete:
					question = (QInfoEntity) v.getTag();
					// Opens the dialog with index 1, the value that the QuestionListEvent handler
					// above accepts.
					WrongCollectionDialog dialog = WrongCollectionDialog.newInstance(question, 1);
					dialog.showDialog(getActivity());
					break;
				default:
					break;
			}
		}

		public class CollectQuesViewHolder {
			@ViewInject(R.id.tv_question_trunk)
			TextView trunkText;
			@ViewInject(R.id.tv_time)
			TextView timeText;
			@ViewInject(R.id.tv_position)
			TextView positionText;
			@ViewInject(R.id.iv_collect_delete)
			ImageView deleteIcon;
			@ViewInject(R.id.sdv_question_image)
			SimpleDraweeView image;
			@ViewInject(R.id.wb_trunk)
			WebView webView;
			@ViewInject(R.id.tv_collect_source)
			TextView sourceText;

			CollectQuesViewHolder(View view) {
				ViewUtils.inject(this, view);
			}
		}
	}
}
