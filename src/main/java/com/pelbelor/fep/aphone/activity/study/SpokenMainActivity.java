/*
 * Lets the user pick a spoken lesson by paging through one SpokenLessonFragment per lesson for a
 * grade, volume and textbook type, with every lesson after the current one locked. Lessons come
 * first from LessonDao. With an empty cache it shows a loading view and requests the list; with a
 * cache it requests the list or the PK rank data only when IntervalUtil reports the matching call
 * as expired. Responses are saved to DAOs, refresh the pager, and post a rank-change event to the
 * fragments. An EMIGRATED PkEvent reloads lessons from the DAO and marks the pager for a refresh
 * on resume.
 */
package com.pelbelor.fep.aphone.activity.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.dao.LessonCountRankDao;
import com.pelbelor.fep.aphone.dao.LessonDao;
import com.pelbelor.fep.aphone.dao.LessonPkResultDao;
import com.pelbelor.fep.aphone.event.PkEvent;
import com.pelbelor.fep.aphone.event.PkEvent.PkEventType;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.fragment.study.SpokenLessonFragment;
import com.pelbelor.fep.aphone.ui.DepthPageTransformer;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.RequestLoadingView.OnRetryListener;
import com.pelbelor.fep.aphone.ui.TouchOutsideLinearView;
import com.pelbelor.fep.aphone.util.IntervalUtil;
import com.pelbelor.fep.aphone.util.LessonLauncher;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

public class SpokenMainActivity extends ForegroundStatActivity implements RequestCallback
{
	/**
	 * Created in onCreate and released and nulled in onDestroy.
	 */
	public LessonLauncher helper;

	@ViewInject(R.id.ib_back)
	private TextView backButton;

	@ViewInject(R.id.tv_pk_record)
	private TextView pkRecordButton;

	@ViewInject(R.id.vp_spoken_list)
	private ViewPager viewPager;

	@ViewInject(R.id.linearWithViewPage)
	private TouchOutsideLinearView touchLayout;

	@ViewInject(R.id.rl_loading)
	private RequestLoadingView loadingView;

	private LessonPagerAdapter pagerAdapter;

	private List<LessonEntity> lessons;
	/**是否完成一个关卡，为了返回后能立刻刷新*/
	private boolean needsRefresh;
	/**默认课程ID，跳转到对应的课程*/
	private int defaultCourseId;
	/*年级*/
	private int gradeId;
	/*学期*/
	private int volumeId;
	/*教材版本*/
	private int bookType;

	public static void start(Context context)
	{
		context.startActivity(new Intent(context, SpokenMainActivity.class));
	}

	public static void startWithCourse(Context context, int gradeId, int volumId, int bookType, int mDefaultCourseId)
	{
		Intent intent = new Intent(context, SpokenMainActivity.class);
		intent.putExtra("gradeId", gradeId);
		intent.putExtra("volumId", volumId);
		intent.putExtra("bookType", bookType);
		intent.putExtra("mDefaultCourseId", mDefaultCourseId);
		// A context that is not a BaseActivity gets FLAG_ACTIVITY_NEW_TASK, which Android requires
		// when an activity is started from outside an activity.
		if (!(context instanceof BaseActivity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spoken_level_main_activity);
		ViewUtils.inject(this);
		EventBus.getDefault().register(this);
		helper = new LessonLauncher(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent()
	{
		backButton.setOnClickListener(this);
		pkRecordButton.setOnClickListener(this);
		//viewpager左右边距
		int marginSize = (int) (DisplayUtils.getScreenWidth(this) * 0.08);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
		params.leftMargin = marginSize;
		params.rightMargin = marginSize;
		viewPager.setLayoutParams(params);
	}

	@Override
	public void initComponentValue()
	{
		LessonPkResultDao.uploadPending();

		gradeId = getIntent().getIntExtra("gradeId", OwnApplicationLike.getUserInfo().grade_id);
		volumeId = getIntent().getIntExtra("volumId", OwnApplicationLike.getUserInfo().volume);
		bookType = getIntent().getIntExtra("bookType", OwnApplicationLike.getUserInfo().book_type);

		// If any of the three values is 0 or -1, all three are replaced with the user's profile
		// values, so a partly valid set is never mixed.
		if (gradeId == -1 || gradeId == 0 || volumeId == -1 || volumeId == 0 || bookType == -1 || bookType == 0)
		{
			gradeId = OwnApplicationLike.getUserInfo().grade_id;
			volumeId = OwnApplicationLike.getUserInfo().volume;
			bookType = OwnApplicationLike.getUserInfo().book_type;
		}

		// -1 means there is no specific lesson to jump to.
		defaultCourseId = getIntent().getIntExtra("mDefaultCourseId", -1);

		loadingView.init(new OnRetryListener() {
			@Override
			public void onRetry()
			{
				//重试
				loadingView.showLoading("正在加载课程，请稍候...");
				execute(RequestFactory.create(ApiRegistry.LESSON_LIST_REQUEST, gradeId, volumeId, bookType), SpokenMainActivity.this);
			}
		});

		lessons = LessonDao.getInstance().getLessons(gradeId, volumeId, bookType, 12);
		if (lessons == null || lessons.size() == 0 )
		{
			lessons = new ArrayList<LessonEntity>();
			loadingView.showLoading("正在加载课程，请稍候...");
			execute(RequestFactory.create(ApiRegistry.LESSON_LIST_REQUEST, gradeId, volumeId, bookType), this);
		}
		else
		{
			// The cache key is gradeId*10 + volumeId + bookType*1000: grade 3, volume 2 and book
			// type 5 give 5032. onSuccess marks the same key under the same ids 105 (list) and 140
			// (rank).
			if (IntervalUtil.isApiExpiredFor(105, gradeId * 10 + volumeId + bookType * 1000))
			{
				execute(RequestFactory.create(ApiRegistry.LESSON_LIST_REQUEST, gradeId, volumeId, bookType), this);
			}
			else if (IntervalUtil.isApiExpiredWithin(140, gradeId * 10 + volumeId + bookType * 1000, 600))
			{
				if (lessons.size() > 0)
				{
					execute(RequestFactory.create(ApiRegistry.LESSON_PK_RANK_REQUEST, lessonIds(lessons)), this);
				}
			}
		}
		
		touchLayout.setView(viewPager);
		
		pagerAdapter = new LessonPagerAdapter(getSupportFragmentManager());
		//左右最多缓存3页
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setPageTransformer(true, new DepthPageTransformer());
		selectCurrentLesson(true);
	}


	/** 选择当前的课 */
	private void selectCurrentLesson(boolean needShow)
	{
		// current is the first lesson with no stars, or the last lesson when every lesson has
		// stars. Stars [2,1,0,0] give current 2, and lesson index 3 is locked. An empty list
		// leaves current at 0 and changes nothing.
		int current = 0;

		// 第一个未得星的课，全部得星时为最后一课
		for (int i = 0; i < lessons.size(); i++)
		{
			current = i;
			if (lessons.get(i).star == 0)
			{
				break;
			}
		}
		for (int i = 0; i < lessons.size(); i++)
		{
			// 标志当前课
			lessons.get(i).sort = i;
			if (i > current)
			{
				lessons.get(i).isLock = true;
			}
			else
			{
				lessons.get(i).isLock = false;
			}
		}
		// The pager scrolls to current first, and a lesson matching defaultCourseId then overrides
		// that position.
		if (needShow)
		{
			viewPager.setCurrentItem(current, true);
			//跳课
			if (defaultCourseId != -1)
			{
				for (int i = 0; i < lessons.size(); i++)
				{
					if (lessons.get(i).lesson_id == defaultCourseId)
					{
						viewPager.setCurrentItem(i, true);
						break;
					}
				}
			}
		}
	}

	/** 获取课ID列表 */
	private int[] lessonIds(List<LessonEntity> summary)
	{
		int[] ids;
		if (summary != null)
		{
			ids = new int[summary.size()];
			for (int i = 0; i < summary.size(); i++)
			{
				ids[i] = summary.get(i).lesson_id;
			}
		}
		else
		{
			ids = new int[0];
		}
		return ids;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		//页面刷新
		if (pagerAdapter != null && lessons != null && needsRefresh)
		{
			pagerAdapter.notifyDataSetChanged();
			needsRefresh = false;
		}
	}

	@Override
	protected void onDestroy()
	{
		EventBus.getDefault().unregister(this);
		if (helper != null)
		{
			helper.release();
		}
		helper = null;
		super.onDestroy();
	}

	private class LessonPagerAdapter extends FragmentPagerAdapter
	{

		public LessonPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		@Override
		public void notifyDataSetChanged() 
		{
			try 
			{
				super.notifyDataSetChanged();
			} catch (IllegalStateException e) 
			{
				e.printStackTrace();
			}
		}
		@Override
		public int getCount()
		{
			return lessons.size();
		}
		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so
			// instantiateItem rebinds current lesson data.
			return POSITION_NONE;
		}
		
		@Override
		public Fragment getItem(int position)
		{
			return getFragment(position);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
			// FragmentPagerAdapter may hand back an existing fragment, so the current lesson is
			// bound and the PK info refreshed on every instantiation.
			SpokenLessonFragment fragment = (SpokenLessonFragment) super.instantiateItem(container, position);
			fragment.bindLesson(lessons.get(position));
			fragment.refreshPkInfo();
			return fragment;
		}

		public SpokenLessonFragment getFragment(int position)
		{
			SpokenLessonFragment mFragment = SpokenLessonFragment.newInstance(lessons.get(position));
			return mFragment;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ib_back:
				finish();
			break;
			//跳转到PK记录列表
			case R.id.tv_pk_record:
				SpokenPkRecordActivity.start(SpokenMainActivity.this);
			break;
			default:
			break;
		}
	}

	@Override
	public void onSuccess(Request request, Response response)
	{
        boolean flag = response.isSuccess();
        if (flag)
        {
            switch (request.getType())
            {
                case ApiRegistry.LESSON_LIST_REQUEST:
                {
                    List<LessonEntity> tempList = (List<LessonEntity>) response.getData();
                    // With nothing shown yet, the fetched list is adopted and saved. Locks are
                    // computed, the pages are built by notify, and selection runs again to scroll
                    // once pages exist. The empty-state check runs 700 ms later.
                    if (lessons.size() == 0)
                    {
                        lessons = tempList;
                        LessonDao.getInstance().saveLessons(lessons, gradeId, volumeId, bookType, 12);
                        selectCurrentLesson(false);
                        pagerAdapter.notifyDataSetChanged();
                        selectCurrentLesson(true);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                loadingView.updateEmptyState(lessons, "暂无课程");
                            }
                        }, 700);
                    }
                    else
                    {
                        // Lessons are already on screen, so the fresh list is only saved and
                        // appears the next time the DAO is read.
                        LessonDao.getInstance().saveLessons(tempList, gradeId, volumeId, bookType, 12);
                    }
                    IntervalUtil.markApiCalledFor(105, gradeId * 10 + volumeId + bookType * 1000);
                    if (!tempList.isEmpty())
                    {
                        // The rank request uses the fetched lesson ids and is skipped for an empty
                        // list.
                        execute(RequestFactory.create(ApiRegistry.LESSON_PK_RANK_REQUEST, lessonIds(tempList)), this);
                    }
                    break;
                }
                case ApiRegistry.LESSON_PK_RANK_REQUEST:
                {
                    // Rank rows are saved before the event is posted, so fragments reload fresh
                    // data.
                    IntervalUtil.markApiCalledFor(140, gradeId * 10 + volumeId + bookType * 1000);
                    LessonCountRankDao.getInstance().saveOrUpdateAll((List) response.getData());
                    EventBus.getDefault().post(SpokenLessonFragment.RankListChangeEvent.RANK_LIST_CHANGE);
                }
            }
        }
        else
        {
            // Error text is shown only when there is nothing to display; with cached lessons a
            // failure is silent apart from hiding the dialog.
            if (lessons.size() == 0)
            {
                loadingView.showTip(response.getMessage());
            }
        }
		hideLoadingDialog();
	}

	@Override
	public void onFailure(Request request, String failureDescription)
	{
		if (lessons.size() == 0)
		{
			loadingView.showTip(failureDescription);
		}
		hideLoadingDialog();
	}

	/**
	 * 切换页面
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrollStateChanged(int arg0)
		{

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
			// The decor view is redrawn on every scroll frame while the pager moves.
			getWindow().getDecorView().invalidate();
		}

		@Override
		public void onPageSelected(int arg0)
		{
		}
	}

	/**
	 * EventBus观察方法
	 */
	public void onEventMainThread(PkEvent pkEvent)
	{
		// After an EMIGRATED event, lessons are reread and their locks recomputed without moving
		// the current page.
		if (pkEvent.type.equals(PkEventType.EMIGRATED))
		{
			//页面标记
			needsRefresh = true;
			//重新取lessons
			lessons = LessonDao.getInstance().getLessons(gradeId, volumeId, bookType, 12);
			selectCurrentLesson(false);
			if (pagerAdapter != null && lessons != null)
			{
				pagerAdapter.notifyDataSetChanged();
			}
		}
	}
}
