/*
 * Shows the user's wrong questions as a paged list. Each page of PAGE_SIZE questions comes from a
 * server request; the stored answers are parsed, parent questions are fetched through
 * QuestionPaperHelper, and the result is appended to a flat questions list and to display groups.
 * WrongAdapter draws each group as a header row followed by its question rows. Tapping a header
 * opens study of that group, and tapping a question opens it at its index in the flat list.
 * EventBus events tagged 2 append pages loaded elsewhere or remove deleted questions from both
 * lists, which share the same entity objects.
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
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.activity.feedback.QuestionWrongActivity;
import com.pelbelor.fep.aphone.activity.feedback.StudyWrongQuestionActivity;
import com.pelbelor.fep.aphone.dialog.WrongCollectionDialog;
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
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

/**
 * 错题本
 */
public class WrongQuesFragment extends BaseFragment implements PullableListView.OnLoadListener, RequestCallback {

	/**
	 * Page size sent with each list request. A response with exactly this many items (20) means
	 * more pages may exist, so a page of 13 items turns load-more off.
	 */
	public static final int PAGE_SIZE = 20;

	/**
	 * Bound by ViewUtils.inject in onCreateView, so it is null until the view is first created.
	 * Used for the loading spinner, the retry tip and the empty state.
	 */
	@ViewInject(R.id.rl_loading)
	RequestLoadingView loadingView;

	@ViewInject(R.id.plv_questions)
	PullableListView listView;

	/**
	 * Page number sent with the next list request. It starts at 0, goes up by one on every
	 * successful list response, and is overwritten by a QuestionPageEvent.
	 */
	private int pageIndex = 0;

	private boolean hasMore;

    /**
     * Cached across view recreation so the list, adapter and loaded data survive. Because of this,
     * the request in initComponentValue runs once per fragment instance.
     */
    private View rootView;

	private WrongAdapter adapter;


	/**
	 * Flat list of every loaded question in arrival order; its indexes are what
	 * QuestionWrongActivity receives. It holds the same entity objects as groups.
	 */
	private ArrayList<QInfoEntity> questions = new ArrayList<>();

	/**
	 * Display groups, each shown as one header row followed by its questions. removeQuestion drops
	 * any group it leaves empty.
	 */
	private ArrayList<ArrayList<QInfoEntity>> groups= new ArrayList<>();

	/**
	 * Creates the fragment with an empty argument Bundle.
	 */
	public static WrongQuesFragment newInstance() {
		Bundle arguments = new Bundle();
		WrongQuesFragment fragment = new WrongQuesFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		// Registering here and unregistering in onDetach keeps the event handlers active for the
		// whole time the fragment is attached, even while its view is destroyed.
		EventBus.getDefault().register(this);
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates and binds the view. Later calls reuse the cached view, detaching
        // it from its old parent first, because a view can have only one parent and adding it
        // again would throw.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_wrong_ques, container, false);
            ViewUtils.inject(this, rootView);
            initComponentEvent();
            initComponentValue();
        }else{
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
		return rootView;
	}

	/**
	 * 初始化各控件对应事件
	 */
	@Override
	public void initComponentEvent() {
		listView.setOnLoadListener(this);
		// A type 0 row is a group header whose item is the whole group list. A type 1 row is a
		// question, opened at its position in the flat list together with the paging state.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter.getItemViewType(position) == 0) {
					List<QInfoEntity> info = (List<QInfoEntity>) adapter.getItem(position);
					StudyWrongQuestionActivity.launch(getActivity(),info);
				} else {
					QInfoEntity info = (QInfoEntity) adapter.getItem(position);
					QuestionWrongActivity.launchAt(getActivity(), questions.indexOf(info), questions, pageIndex, hasMore);
				}
			}
		});

	}

	/**
	 * 请求数据
	 * 初始化adapter
	 */
	@Override
	public void initComponentValue() {
		loadQuestions();
		initAdapter();
	}

	private void loadQuestions() {
		loadingView.setBackgroundResource(R.color.question_gray_bg);
		// Retry resends the request for the current pageIndex. Since pageIndex only advances on
		// success, a failed page is asked for again.
		loadingView.init(new RequestLoadingView.OnRetryListener() {

			@Override
			public void onRetry() {
				loadingView.showLoadingDefault();
				execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST, 0, pageIndex, PAGE_SIZE),
						WrongQuesFragment.this);
			}
		});
		loadingView.showLoadingDefault();
		execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST, 0, pageIndex, PAGE_SIZE),
				this);
	}

	private void initAdapter() {
		adapter = new WrongAdapter();
		// Tints the footer to the same gray as the loading view background.
		listView.getFooterView().setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
		listView.setAdapter(adapter);
	}

	@Override
	public void onLoad(PullableListView view) {
		execute(RequestFactory.create(ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST, 0, pageIndex, PAGE_SIZE),
				this);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
	}

	@Override
	public void onSuccess(Request r, Response response) {
		hideLoadingDialog();
		if (response.isSuccess()) {
			switch (r.getType()) {
				case ApiRegistry.FEEDBACK_QUESTION_LIST_BY_SOURCE_REQUEST:
					// Advanced before parsing so the next onLoad or retry asks for the following
					// page.
					pageIndex++;
					List<QInfoEntity> data = (List<QInfoEntity>) response.getData();
					if (data != null) {
						for (QInfoEntity question : data) {
							// user_answer is JSON text. If one entry fails to parse, that
							// question's answer is left unset and the loop carries on.
							try {
								question.setUserAnswer(Response.getGson().fromJson(question.user_answer,
										QUserAnswerEntity.class));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Decided from the raw page size, before parent questions are fetched.
						hasMore = data.size() == PAGE_SIZE;
						listView.finishLoading(0);
						listView.setCanLoadMore(hasMore);
						// Parent questions are fetched through a callback, and the questions are
						// appended and the empty state refreshed only when that callback runs.
						QuestionPaperHelper.fetchParentQuestions((BaseActivity) getActivity(), data, new QuestionPaperHelper.QuestionListCallback() {
							@Override
							public void onQuestionsLoaded(List<QInfoEntity> questionsFetched) {
								addQuestions(questionsFetched);
								loadingView.updateEmptyState(questions, "您还没有错题哦");
							}
						});
					}
					break;

				default:
					break;
			}
		} else {
			// If data is already shown, the footer is put in its failed state and the list stays.
			// If nothing is shown, the whole-screen tip shows the server message.
			if (questions.size() != 0) {
				listView.finishLoading(1);
			} else {
				loadingView.showTip(response.getMessage());
			}
		}
	}

	/**
	 * Splits a batch into groups. More than ten gives a first group of ten and a second with the
	 * rest, so 25 becomes 10 and 15. One to ten gives a single group, and an empty batch adds no
	 * group. Groups and questions end up holding the same entity objects.
	 */
	private void addQuestions(List<QInfoEntity> data) {
		if (data.size() > 10) {
			groups.add(new ArrayList<QInfoEntity>(data.subList(0, 10)));
			groups.add(new ArrayList<QInfoEntity>(data.subList(10, data.size())));
		} else if (data.size() != 0) {
			// 不超过10条时作为一组
			groups.add((ArrayList<QInfoEntity>) data);
		}

		questions.addAll(data);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFailure(Request r, String error) {
		// Same fallback as an unsuccessful response: footer failure state when rows exist,
		// full-screen tip otherwise.
		if (questions.size() != 0) {
			listView.finishLoading(1);
		} else {
			loadingView.showTip(error);
		}
		hideLoadingDialog();
	}

	/**
	 * Takes pages loaded elsewhere for list 2 and adopts their page number and flag, so the next
	 * scroll load continues after them. The event's finished value is used directly as hasMore.
	 */
	public void onEventMainThread(QuestionPageEvent event) {
		if (event.total != 2) {
			// 非错题本页
			return;
		}

		pageIndex = event.page;
		hasMore = event.finished;
		listView.setCanLoadMore(hasMore);
		addQuestions(event.questions);
	}

	public void onEventMainThread(QuestionListEvent event) {
		// Handles removal for list 2: each listed question is removed, the adapter is refreshed,
		// and the empty message appears once no rows remain.
		if (event.index != 2) {
			// 非错题本事件
			return;
		}

		adapter.notifyDataSetChanged();
		for (int i = 0; i < event.questions.size(); i++) {
			removeQuestion(event.questions.get(i));
		}
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			loadingView.updateEmptyState(questions, "您还没有错题哦");
		}
	}

	/**
	 * A question with no parent_guid is top level. It is removed from questions and from the first
	 * group holding it (matched by equals), and that group is dropped if it becomes empty.
	 */
	private void removeQuestion(QInfoEntity question) {
		if (TextUtils.isEmpty(question.parent_guid)) {
			questions.remove(question);
			for (Iterator<ArrayList<QInfoEntity>> iterator = groups.iterator(); iterator.hasNext();) {
				List<QInfoEntity> group = iterator.next();
				if (group.remove(question)) {
					if (group.size() == 0) {
						iterator.remove();
					}
					break;
				}
			}
		} else {
			// A question with a parent is removed from the subQuestionList of a classify 2 entry.
			// That parent is dropped once its list is empty, and a group is dropped once it has no
			// entries. Classify 2 entries already holding no sub-questions are also dropped as the
			// scan passes them.
			for (Iterator<ArrayList<QInfoEntity>> iterator = groups.iterator(); iterator.hasNext();) {
				List<QInfoEntity> group = iterator.next();
				for (Iterator<QInfoEntity> iterator2 = group.iterator(); iterator2.hasNext();) {
					QInfoEntity q = iterator2.next();
					if (q.classify != 2) {
						continue;
					}

					if (q.subQuestionList == null || q.subQuestionList.size() == 0) {
						iterator2.remove();
						continue;
					}

					if (q.subQuestionList.remove(question)) {
						if (q.subQuestionList.size() == 0) {
							iterator2.remove();
						}
						// This break ends the scan of the current group only; later groups are
						// still visited.
						break;
					}
				}
				if (group.size() == 0) {
					iterator.remove();
				}
			}
			// Groups and questions hold the same parent objects, so the sub-question list was
			// already shortened above. This pass only drops parents left empty.
			for (Iterator<QInfoEntity> iterator = questions.iterator(); iterator.hasNext();) {
				QInfoEntity q = iterator.next();
				if (q.classify != 2) {
					continue;
				}

				if (q.subQuestionList == null || q.subQuestionList.size() == 0) {
					iterator.remove();
				}
			}
		}

	}

	/**
	 * Flattens groups into rows: for each group, one header row and then its questions. With group
	 * sizes 3 and 2 the rows are header, three questions, header, two questions, 7 in total.
	 */
	private class WrongAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public int getCount() {
			int size = 0;
			for (int i = 0; i < groups.size(); i++) {
				size += groups.get(i).size() + 1;
			}
			return size;
		}

		@Override
		public int getViewTypeCount() {

			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Walks a running row count; after group i it equals the index of the next group's
			// header. With sizes 3 and 2, count is 4 after group 0, so position 4 is a header (0)
			// and positions 1 to 3 are questions (1).
			if (position != 0) {
				int count = 0;
				for (int i = 0; i < groups.size(); i++) {
					// 处理的角标用于分割每组数据中间的分割线.
					count += groups.get(i).size() + 1;
					if (count == position) {
						return 0;
					} else if (position < count) {
						return 1;
					}
				}
				return 1;
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			Object object = null;
			// Header rows return a group list. Question rows count back from the group's end: with
			// size 3 and count 4, position 1 gives index 3 - (4 - 1 - 1) - 1 = 0.
			if (position != 0) {

				int count = 0;
				for (int i = 0; i < groups.size(); i++) {
					// 处理的角标用于分割每组数据中间的分割线.
					count += groups.get(i).size() + 1;
					if (count == position) {
						// When count equals position, the row is the next group's header, hence i
						// + 1.
						object = groups.get(i + 1);
						break;
					} else if (position < count) {
						object = groups.get(i).get(groups.get(i).size() - (count - position - 1) - 1);
						break;
					}
				}
			} else {

				object = groups.get(0);
			}
			return object;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Two view types keep recycled views matched to their layout. The same ViewHolder
			// class is injected into both layouts, and only the fields for the row's type are
			// used.
			ViewHolder holder = null;
			if (null == convertView) {
				if (getItemViewType(position) == 0) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.wrong_question_tip, parent,
							false);
					holder = new ViewHolder(convertView);
					convertView.setTag(holder);
				} else {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.collection_wrong_question_body,
							parent, false);
					holder = new ViewHolder(convertView);
					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (getItemViewType(position) == 0) {
				// Header text carries the size of its group. The divider shows only above the
				// first header.
				holder.tipView.setText("点我消灭以下" + ((List<QInfoEntity>) getItem(position)).size() + "道错题");
				if (position == 0) {
					holder.divider.setVisibility(View.VISIBLE);
				} else {
					holder.divider.setVisibility(View.GONE);
				}
			} else if (getItemViewType(position) == 1) {
				bindQuestionView(position, holder);
			}

			return convertView;
		}


		/**
		 * HTML trunks go to the WebView, and plain ones to the TextView with a horn icon when
		 * audio_url is set. Each property sets visibility both ways because recycled rows keep the
		 * previous question's state.
		 */
		private void bindQuestionView(int position, ViewHolder holder) {

			QInfoEntity question = (QInfoEntity) getItem(position);
			QDetailEntity detialEntity = question.getQuestionDetail();

			if (detialEntity != null) {
				if ((detialEntity != null) && (detialEntity.trunk != null)) {
					if (detialEntity.trunk.isHtmlText()) {
						holder.trunkText.setVisibility(View.GONE);
						holder.trunkWebView.setVisibility(View.VISIBLE);
						holder.trunkWebView.loadData(detialEntity.trunk.content, "text/html;charset=UTF-8", null);
					} else {
						holder.trunkText.setVisibility(View.VISIBLE);
						holder.trunkWebView.setVisibility(View.GONE);
						holder.trunkText.setText(detialEntity.trunk.content);
						if (TextUtils.isEmpty(detialEntity.trunk.audio_url)) {
							holder.trunkText.setCompoundDrawables(null, null, null, null);
						} else {
							holder.trunkText.setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.question_horn_gray, 0, 0, 0);
						}
					}

					if (TextUtils.isEmpty(detialEntity.trunk.img_url)) {
						holder.trunkImage.setVisibility(View.GONE);
					} else {
						ImageLoader.display(holder.trunkImage,
								ImageLoader.toUri(detialEntity.trunk.img_url));
						holder.trunkImage.setVisibility(View.VISIBLE);
					}
				}
			}

			if (!TextUtils.isEmpty(question.tag)) {
				holder.positionText.setVisibility(View.VISIBLE);
				holder.positionText.setText(question.tag);
			} else {
				holder.positionText.setVisibility(View.GONE);

			}

			if (!TextUtils.isEmpty(question.add_time)) {
				// Each hyphen in add_time becomes a slash. When add_time is absent the view is
				// INVISIBLE rather than GONE, so it keeps its layout space.
				holder.timeText.setText(question.add_time.replace("-", "/"));
				holder.timeText.setVisibility(View.VISIBLE);
			} else {
				holder.timeText.setVisibility(View.INVISIBLE);
			}

			if (!TextUtils.isEmpty(QInfoEntity.getQuesTypeName(question.source_type))) {
				String sourceStr = "来自:" + QInfoEntity.getQuesTypeName(question.source_type);
				holder.sourceText.setText(sourceStr);
				holder.sourceText.setVisibility(View.VISIBLE);
			} else {
				holder.sourceText.setVisibility(View.GONE);
			}
			// The tag carries the question so the shared click handler knows which one to pass on.
			holder.deleteButton.setTag(question);
			holder.deleteButton.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int i = v.getId();
			switch (i) {
			// 删除
				case R.id.iv_collect_delete:
					// Opens the dialog for the tagged question with the value 2, the same value
					// the event handlers above filter on.
					WrongCollectionDialog.newInstance((QInfoEntity) v.getTag(), 2).showDialog(getActivity());
					break;
				default:
					break;
			}
		}

		/**
		 * Row views bound by ViewUtils.inject from whichever layout the row inflated.
		 */
		public class ViewHolder {

			@ViewInject(R.id.tv_question_tip)
			TextView tipView;

			@ViewInject(R.id.view_splite)
			View divider;

			@ViewInject(R.id.wb_trunk)
			WebView trunkWebView;

			@ViewInject(R.id.tv_question_trunk)
			TextView trunkText;

			@ViewInject(R.id.sdv_question_image)
			SimpleDraweeView trunkImage;

			// 时间
			@ViewInject(R.id.tv_time)
			TextView timeText;

			// 标签
			@ViewInject(R.id.tv_position)
			TextView positionText;

			// 删除
			@ViewInject(R.id.iv_collect_delete)
			ImageView deleteButton;

			// 来源
			@ViewInject(R.id.tv_collect_source)
			TextView sourceText;

			ViewHolder(View view) {
				ViewUtils.inject(this, view);
			}

		}
	}

}
