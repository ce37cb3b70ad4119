/*
 * Shows a spoken-lesson leaderboard as a header row for the current user above a list of ranked
 * students, each with a recording that can be played, praised or challenged to a PK. bind stores
 * the billboard, builds a self entry from it, and both the header (bindSelfRow) and the adapter
 * rows render through the shared bindItem. Playback state in playingIndex, playingArc,
 * segmentOffset, totalMs and resumeSegment is shared by the click handler, the row binder, the
 * segment chain in playSegment and the player listener, whose thread redraws the progress arc.
 * Replies to praise and top-result requests return to onSuccess and onFailure.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoFragmentActivity;
import com.pelbelor.fep.aphone.entity.spoken.LessonBillboardEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonBillobardItemEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonPKResultEntity;
import com.pelbelor.fep.aphone.ui.ProgressArc;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlayCompleteListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackState;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.HashUtils;

public class SpokenRankListView extends LinearLayout implements View.OnClickListener, RequestCallback {
	@ViewInject(R.id.lv_list_view)
	private ListView listView;
	@ViewInject(R.id.rl_loading)
	private RequestLoadingView loadingView;

	private LessonEntity lesson;
	private LessonBillboardEntity billboard;
	/**
	 * Inflated once in initViews and reused by every bindSelfRow call, so the self row is always
	 * the list's first position.
	 */
	private View headerView;
	/**
	 * Built in bind from billboard fields with id 0, and bound with index -1, which equals NONE,
	 * so playback code maps that index back to this entry.
	 */
	private LessonBillobardItemEntity selfItem;
	private RankListAdapter adapter;
	private int rankType; // 排行榜类型

	private List<LessonBillobardItemEntity> rankList = new ArrayList<>();

	private final static int NONE = -1;
	/**
	 * Sentinel for "nothing playing"; it differs from NONE (-1) so the self row's index can still
	 * be playing.
	 */
	private int playingIndex = -9999;
	private ProgressArc playingArc; // 播放对象
	/**
	 * Summed length of the segments before the one now playing, added to the player position so
	 * progress spans the whole recording.
	 */
	private int segmentOffset = 0; // 分段播放偏移量
	private int totalMs = 0; // 总时间
	/**
	 * Segment to restart from when a pause landed exactly at a segment's end and playback stopped
	 * between segments.
	 */
	private int resumeSegment = 0; // 恢复播放段数

	private MediaPlayerController player;
	private PlaybackListener playerListener;

	/**
	 * Polls the player every 50 ms while it is active and pushes the combined position onto
	 * playingArc.
	 */
	private Thread playThread; // 进度条跟踪进程
	private SpokenRankListActivity activity;

	public SpokenRankListView(Context context) {
		super(context);
		// The context must be a SpokenRankListActivity; it is used for toasts, requests and lesson
		// loading.
		activity = (SpokenRankListActivity) context;
		initViews();
		initPlayer();
	}

	public SpokenRankListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
		initPlayer();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SpokenRankListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
		initPlayer();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.spoken_rank_list_view, this, true);
		ViewUtils.inject(this);
		loadingView.init(null);
		loadingView.setBackgroundColor(getResources().getColor(R.color.white_xx));
		// The header is added before setAdapter, which older Android versions require for ListView
		// headers.
		listView.addHeaderView(createHeaderView());
		adapter = new RankListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Position 0 is the header, so list positions are shifted by one: position 3 opens
				// rankList.get(2).
				if (i != 0) {
					LessonBillobardItemEntity oneStudent = rankList.get(i - 1);
					StudentInfoFragmentActivity.start(getContext(), oneStudent.uid);
				} else {
					StudentInfoFragmentActivity.start(getContext(), selfItem.uid);
				}
			}
		});
	}

	private void initPlayer() {
		playerListener = new PlaybackListener() {
			@Override
			public void onStop() {
				// Resets the arc that was playing to its idle look and clears playingIndex so no
				// recycled row rebinds as playing.
				if (playingArc != null) {
					playingArc.setStyle(NONE);
					playingArc.setProgress(0, false);
					playingArc.setForegroundResource(R.drawable.forum_btn_play);
					playingArc = null;
				}
				playingIndex = -9999;
			}

			@Override
			public void onStart() {
				if (playingArc != null) {
					// Only switches to the pause icon if the arc still belongs to the playing row;
					// a recycled view may carry a different index tag.
					if (Integer.valueOf(((Integer) playingArc.getTag())) == playingIndex) {
						playingArc.setForegroundResource(R.drawable.forum_btn_pause);
						playingArc.setStyle(0);
					}
				}
				playThread = new Thread() {
					@Override
					public void run() {
						while (player.isActive()) {
							if (playingArc != null) {
								// Example: segments of 3000 and 2000 ms, playing the second at 500
								// ms, gives (3000 + 500) / 5000 = 0.7.
								playingArc.setProgress(
										(segmentOffset + player.getCurrentPosition()) * 1f / totalMs, false);
							}
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
					}
				};
				playThread.start();
			}

			@Override
			public void onPause() {
				if (playingArc != null) {
					playingArc.setForegroundResource(R.drawable.forum_btn_play);
				}
			}

			@Override
			public void onComplete() {
				if (playThread != null) {
					playThread.interrupt();
				}
			}
		};

		player = MediaPlayerController.getInstance();
	}

	public void bind(LessonBillboardEntity entity, LessonEntity _lesson, int type) {
		lesson = _lesson;
		billboard = entity;
		rankType = type;
		// Falls back to an empty list so the adapter's getCount and row lookups work when the
		// server sends no rank list.
		rankList = billboard.rank_list != null ? billboard.rank_list : new ArrayList<LessonBillobardItemEntity>();
		selfItem = new LessonBillobardItemEntity();

		selfItem.id = 0;
		selfItem.uid = billboard.uid;
		selfItem.lesson_id = lesson.lesson_id;
		selfItem.uid = billboard.uid;
		selfItem.user_name = billboard.user_name;
		selfItem.school_name = OwnApplicationLike.getUserInfo().school_name;
		selfItem.image_url = billboard.avatar_url;
		selfItem.audio_url = billboard.audio_url;
		selfItem.audio_span_time = billboard.audio_span_time;
		selfItem.test_time_str = billboard.test_time_str;
		selfItem.praise_count = billboard.praise_count;
		selfItem.pk_count = billboard.pk_count;
		// Gold comes from the logged-in user's info rather than the billboard.
		selfItem.gold_value = OwnApplicationLike.getUserInfo().memberInfo.gold;
		selfItem.score = billboard.score;
		selfItem.sort = billboard.sort;
		bindSelfRow();

		if (billboard.rank_list != null) {
			adapter.notifyDataSetChanged();
		}
		// Shows the empty-state message when rankList has no entries.
		loadingView.updateEmptyState(rankList, "暂无排行榜信息");
	}

	/**
	 * Shared by list rows (index = adapter position) and the header (index -1); the index is
	 * stored on the play button for onClick and startPlayback.
	 */
	public void bindItem(RankItemHolder holder, LessonBillobardItemEntity entity, int index) {
		// Ranks 1 to 3 show a medal image and hide the number; any other rank, including 0, shows
		// the number as text.
		if (entity.sort == 1) {
			holder.medalView.setVisibility(View.VISIBLE);
			holder.medalView.setImageResource(R.drawable.spoken_gold_medal);
			holder.rankingView.setVisibility(View.GONE);
		} else if (entity.sort == 2) {
			holder.medalView.setVisibility(View.VISIBLE);
			holder.medalView.setImageResource(R.drawable.spoken_silver_medal);
			holder.rankingView.setVisibility(View.GONE);
		} else if (entity.sort == 3) {
			holder.medalView.setVisibility(View.VISIBLE);
			holder.medalView.setImageResource(R.drawable.spoken_bronze_medal);
			holder.rankingView.setVisibility(View.GONE);
		} else {
			holder.medalView.setVisibility(View.GONE);
			holder.rankingView.setVisibility(View.VISIBLE);
			holder.rankingView.setText(String.valueOf(entity.sort));
		}
		holder.playButton.setOnClickListener(this);
		holder.praiseView.setOnClickListener(this);
		holder.pkView.setOnClickListener(this);
		holder.playButton.setTag(index);
		holder.pkView.setTag(entity);
		holder.praiseView.setTag(entity);
		if (DisplayUtils.isEmpty(entity.image_url)) {
			holder.iconView.setImageURI(ImageLoader.getResourceUri(R.drawable.default_head));
		} else {
			holder.iconView.setImageURI(ImageLoader.toUri(entity.image_url));
		}
		holder.playButton.setForegroundResource(R.drawable.forum_btn_play);
		holder.playButton.setIntervalDP(0);
		holder.playButton.setLineWidthDP(2);
		holder.nameView.setText(entity.user_name);
		holder.dateView.setText(entity.test_time_str);
		// 学校名字
		holder.schoolView.setText(entity.school_name);
		if (TextUtils.isEmpty(entity.school_name)) {
			holder.schoolView.setVisibility(View.GONE);
		} else {
			holder.schoolView.setVisibility(View.VISIBLE);
		}
		if (holder.coinView != null) {
			// Stored values are in hundredths, so integer division drops the rest: 250 shows as 2.
			holder.coinView.setText(String.valueOf(entity.gold_value / 100));
		}
		// Same scaling: a score of 8650 shows "86分".
		holder.scoreView.setText(entity.score / 100 + "分");
		holder.pkView.setText(formatCount(entity.pk_count));
		holder.praiseView.setText(formatCount(entity.praise_count));
		holder.praiseView.setSelected(entity.if_has_praise == 1);

		holder.playButton.setTag(index);
		// 播放控制
		if (index == playingIndex) {
			playingArc = holder.playButton;
			holder.playButton.setStyle(0);
			playingArc.setProgress((segmentOffset + player.getCurrentPosition()) * 1f / totalMs, false);
			if (player.isActive()) {
				holder.playButton.setForegroundResource(R.drawable.forum_btn_pause);
			}
		} else {
			// Every other row is reset, since a recycled view may still carry the playing style.
			holder.playButton.setStyle(NONE);
			holder.playButton.setForegroundResource(R.drawable.forum_btn_play);
		}
	}

	/**
	 * Counts above 1000 get one decimal and a K: 1500 gives "1.5K", while 1000 stays "1000".
	 */
	private String formatCount(int count) {
		if (count > 1000) {
			return String.format("%.1fK", count / 1000f);
		}
		return String.valueOf(count);
	}

	public View createHeaderView() {
		headerView = LayoutInflater.from(getContext()).inflate(R.layout.spoken_rank_list_header, listView, false);
		return headerView;
	}

	/**
	 * Binds the header with the shared row code, then changes it: praise is disabled on one's own
	 * row, but PK stays clickable.
	 */
	private void bindSelfRow() {
		RankItemHolder holder = new RankItemHolder();
		ViewUtils.inject(holder, headerView);

		bindItem(holder, selfItem, -1);
		holder.praiseView.setOnClickListener(null);
		holder.praiseView.setClickable(false);
		holder.pkView.setOnClickListener(this);
		holder.pkView.setClickable(true);
		// Rank 0 hides both the medal and the number.
		if (selfItem.sort == 0) {
			holder.medalView.setVisibility(View.INVISIBLE);
			holder.rankingView.setVisibility(View.INVISIBLE);
		} else {
			// Ranks above 10000 are shown as "9999+" in place of the number bindItem wrote.
			if (selfItem.sort > 10000) {
				holder.rankingView.setText("9999+");
			}
		}

		// 判断是否参加过口语考试
		if (lesson.star == 0 || billboard.oral_test_id == 0) {
			holder.medalView.setVisibility(View.INVISIBLE);
			holder.rankingView.setVisibility(View.INVISIBLE);
			holder.dateView.setVisibility(View.GONE);
			headerView.findViewById(R.id.ll_operator).setVisibility(View.GONE);
			holder.playButton.setVisibility(View.GONE);
			headerView.findViewById(R.id.bt_billboard_start).setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.bt_billboard_start).setOnClickListener(this);
		} else {
			headerView.findViewById(R.id.ll_operator).setVisibility(View.VISIBLE);
			holder.playButton.setVisibility(View.VISIBLE);
			headerView.findViewById(R.id.bt_billboard_start).setVisibility(View.GONE);
			// Tapping the header requests the user's top result for this lesson; the reply opens
			// the detail screen in onSuccess.
			headerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.executeLoadingCanStop(RequestFactory.create(ApiRegistry.LESSON_TOP_RESULT_REQUEST, lesson.lesson_id), SpokenRankListView.this);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Praise requests send 3 as the type when rankType is 1, otherwise 4.
		int type = 4;
		switch (v.getId()) {
		// 口语练习作品图标
		case R.id.ib_billboard_icon:
			Integer idx = (Integer) v.getTag();
			// Tapping the playing row pauses or resumes it; tapping any other row starts that row
			// from its first segment.
			if (playingIndex == idx) {
				togglePlayback((ProgressArc) v);
			} else {
				startPlayback((ProgressArc) v);
			}
			break;
		// 给其他同学点赞
		case R.id.tv_billboard_prise:
			LessonBillobardItemEntity rowData = (LessonBillobardItemEntity) v.getTag();
			// 已点赞取消点赞
			if (rowData.if_has_praise == 1) {
				// The count and selected state change at once, before the request; onSuccess and
				// onFailure show no message for praise requests.
				rowData.praise_count--;
				rowData.if_has_praise = 0;
				v.setSelected(false);
				activity.execute(
						RequestFactory.create(ApiRegistry.USER_PRAISE_REQUEST, rowData.uid, 2, rankType == 1 ? 3 : type, rowData.lesson_id), this);
			} else {
				rowData.praise_count++;
				rowData.if_has_praise = 1;
				v.setSelected(true);
				activity.execute(
						RequestFactory.create(ApiRegistry.USER_PRAISE_REQUEST, rowData.uid, 1, rankType == 1 ? 3 : type, rowData.lesson_id), this);
			}
			((TextView) v).setText(formatCount(rowData.praise_count));
			break;
		// 向其他同学发起口语PK
		case R.id.tv_billboard_pk:
			// 停止播放口语作品
			player.stop();
			LessonBillobardItemEntity rowData2 = (LessonBillobardItemEntity) v.getTag();
			if (canPk(rowData2)) {
				// 给自己发起口语PK
				if (rowData2.uid == OwnApplicationLike.getUserId()) {
					activity.helper.loadLesson(this.lesson, 4);
					break;
				}

				activity.helper.loadLessonFrom(this.lesson, 3, rowData2.uid);
			}
			break;
		// 开始过关
		case R.id.bt_billboard_start:
			player.stop();
			// 关卡没解锁
			if (lesson.isLock) {
				DisplayUtils.showToast(activity, "还没有闯关到这里哦，你必须先解锁之前的关卡！");
				return;
			}
			activity.helper.loadLesson(this.lesson, 2);
			break;
		}

	}

	/**
	 * 判断是否能向其他同学发起口语PK
	 */
	public boolean canPk(LessonBillobardItemEntity entity) {
		// Shows a toast for each refusal. The lesson must have a star, and another student with
		// if_can_pk 0 is refused, while one's own row passes that check.
		boolean flag = false;
		// 没有解锁该关卡
		if (this.lesson.star == 0) {
			DisplayUtils.showToast(activity, "你必须先解锁本关卡，解锁后再来和他PK吧！");
		} else if (entity.if_can_pk == 0 && entity.uid != OwnApplicationLike.getUserId()) {
			DisplayUtils.showToast(activity, "对方今天已经输了10场，今天需要休战，找别人PK吧");
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 放音频
	 */
	private void startPlayback(ProgressArc arc) {
		// Stops whatever was playing before playingIndex and totalMs are replaced.
		stopPlayback();

		Integer idx = (Integer) arc.getTag();
		// The header's play button carries NONE, so it plays selfItem; list buttons index rankList
		// directly.
		LessonBillobardItemEntity row = idx == NONE ? selfItem : rankList.get(idx);

		if (row != null) {
			playingIndex = idx;
			totalMs = 0;
			List<Integer> segments = row.audio_span_time;
			// totalMs is the sum of all segment lengths; it is the denominator for every progress
			// update.
			for (int i = 0; i < segments.size(); i++) {
				totalMs += segments.get(i);
			}
			playSegment(arc, row.audio_url, segments, 0);
		}
	}

	public void stopPlayback() {
		player.stop();
	}

	// 播放或者暂停
	private void togglePlayback(ProgressArc arc) {
		// An active player is only paused; that pause may fall on a segment boundary, which
		// playSegment records in resumeSegment.
		if (player.isActive()) {
			player.pause();
			return;
		}
		Integer idx = (Integer) arc.getTag();
		LessonBillobardItemEntity row = idx == NONE ? selfItem : rankList.get(idx);
		// MEDIA_FINISHED means a segment ended while paused and the next one was never started, so
		// playback restarts from resumeSegment rather than resuming.
		if (player.getState().equals(PlaybackState.MEDIA_FINISHED)) {
			playSegment(playingArc, row.audio_url, row.audio_span_time, resumeSegment);
		} else {
			player.resume();
		}
	}

	/**
	 * Plays segment index of the recording and, on completion, chains to the next. fileLists and
	 * timeList are parallel, one entry per segment.
	 */
	private void playSegment(final ProgressArc arc, final List<String> fileLists, final List<Integer> timeList,
			final int index) {
		// 全局播放
		player.setListener(playerListener);

		// playingArc is set again on each segment so the listener and progress thread use this
		// arc.
		playingArc = arc;
		if (Integer.valueOf(((Integer) playingArc.getTag())) == playingIndex) {
			playingArc.setForegroundResource(R.drawable.forum_btn_pause);
		}

		// 之前各段的总时长
		segmentOffset = 0;
		// Example: lengths 3000, 2000 and 4000 with index 2 give an offset of 5000.
		if (index > 0) {
			for (int i = 0; i < index; i++) {
				segmentOffset += timeList.get(i);
			}
		}

		// Every segment but the last chains to the next one when it completes.
		if (index < (fileLists.size() - 1)) {
			player.playStream(fileLists.get(index), new PlayCompleteListener() {
				@Override
				public void onComplete() {
					// If the user paused right as the segment ended, the next index is stored
					// instead, for togglePlayback to pick up.
					if (!player.getState().equals(PlaybackState.MEDIA_PAUSED)) {
						playSegment(arc, fileLists, timeList, index + 1);
					} else {
						resumeSegment = index + 1;
					}
				}
			}, timeList.get(index));
		} else {
			player.playStream(fileLists.get(index), new PlayCompleteListener() {
				@Override
				public void onComplete() {
					// The last segment's completion returns the arc to idle and clears
					// playingIndex.
					if (playingArc != null) {
						playingArc.setStyle(NONE);
						playingArc.setForegroundResource(R.drawable.forum_btn_play);
						playingArc.setProgress(0, false);
					}
					playingIndex = -9999;
				}
			}, timeList.get(index));
		}
	}

	/**
	 * Stops and then releases the shared player instance.
	 */
	public void releasePlayer() {
		player.stop();
		player.release();
	}

	// 由用户id和序号生成key
	public String buildCacheKey(int idx) {
		String key = "";
		try {
			// Hashes "<userId>_<idx>"; a hashing exception is printed and the initial value is
			// returned.
			key = HashUtils.hash(OwnApplicationLike.getUserId() + "_" + idx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Holds the views of one row; filled by ViewUtils.inject for both the header and the item
	 * layout.
	 */
	private class RankItemHolder {

		@ViewInject(R.id.iv_billboard_medal)
		private ImageView medalView;
		@ViewInject(R.id.tv_billboard_ranking)
		private TextView rankingView;
		@ViewInject(R.id.sdv_billboard_icon)
		private SimpleDraweeView iconView;
		@ViewInject(R.id.ib_billboard_icon)
		private ProgressArc playButton;
		@ViewInject(R.id.tv_billboard_name)
		private TextView nameView;
		@ViewInject(R.id.tv_billboard_school)
		private TextView schoolView;
		@ViewInject(R.id.tv_billboard_date)
		private TextView dateView;
		@ViewInject(R.id.tv_billboard_score)
		private TextView scoreView;
		@ViewInject(R.id.tv_billboard_prise)
		private TextView praiseView;
		@ViewInject(R.id.tv_billboard_pk)
		private TextView pkView;
		@ViewInject(R.id.tv_billboard_coin)
		private TextView coinView;
	}

	/**
	 * Adapts rankList for the ListView; the header is separate, so counts and positions here
	 * exclude it.
	 */
	class RankListAdapter extends BaseAdapter {

		@Override
		public Object getItem(int i) {
			return getEntry(i);
		}

		@Override
		public int getCount() {
			return rankList.size();
		}

		public LessonBillobardItemEntity getEntry(int i) {
			return rankList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			RankItemHolder holder;
			// New views get a holder injected and stored in their tag; recycled views reuse that
			// holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.spoken_rank_list_view_item, viewGroup,
						false);
				holder = new RankItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (RankItemHolder) convertView.getTag();
			}
			LessonBillobardItemEntity entity = getEntry(i);

			bindItem(holder, entity, i);

			return convertView;
		}
	}

	@Override
	public void onSuccess(Request _req, Response _res) {
		activity.hideLoadingDialog();
		if (_res.isSuccess()) {
			switch (_req.getType()) {
			// 跳转到考试结果详情页
			case ApiRegistry.LESSON_TOP_RESULT_REQUEST:
				LessonPKResultEntity result = (LessonPKResultEntity) _res.getData();
				SpokenPkResultDetailActivity.start(activity, result, false);
				break;
			default:
				break;
			}
		} else {
			activity.hideLoadingDialog();
			// Praise errors are dropped silently; other errors show the server message.
			if (_req.getType() == ApiRegistry.USER_PRAISE_REQUEST) {
				return;
			}
			DisplayUtils.showToast(activity, _res.getMessage());
		}
	}

	@Override
	public void onFailure(Request _req, String _failMsg) {
		activity.hideLoadingDialog();
		// As in onSuccess, praise failures show no toast; other failures show the failure message.
		if (_req.getType() == ApiRegistry.USER_PRAISE_REQUEST) {
			return;
		}
		DisplayUtils.showToast(activity, _failMsg);
	}
}
