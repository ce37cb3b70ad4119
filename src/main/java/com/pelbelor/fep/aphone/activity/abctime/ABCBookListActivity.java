/*
 * Shows ABC reading books grouped by level. A popup list picks the level, and a ViewPager shows
 * one fragment per scene of that level. Levels and each level's scenes are first read from JSON
 * cached in preferences and shown at once, then requested again; each response replaces the list,
 * is cached again and refreshes the views. Member info unlocks every book of the selected level
 * while that level's membership is unexpired. Analytics events record session start, level and
 * scene clicks and, in onDestroy, the time spent.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookLevelEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcBookListEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.event.ModeFlagEvent;
import com.pelbelor.fep.aphone.fragment.abctime.ABCTimeBookListFragment;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTextView;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;

public class ABCBookListActivity extends BaseActivity implements RequestCallback
{

	@ViewInject(R.id.iv_back)
	ImageView backButton;
	@ViewInject(R.id.tv_book_level)
	ABCTimeTextView levelText;
	@ViewInject(R.id.iv_group_up)
	ImageView groupUpIcon;
	@ViewInject(R.id.vp_book_list)
	ViewPager bookViewPager;
	@ViewInject(R.id.ll_book_level)
	LinearLayout levelLayout;
	@ViewInject(R.id.ll_book_level_list)
	LinearLayout levelListLayout;
	@ViewInject(R.id.rv_book_level_list)
	RecyclerView levelRecycler;

	private BookPagerAdapter bookPagerAdapter;
	private RotateAnimation showAnimation;
	private RotateAnimation hideAnimation;

	private LevelAdapter levelAdapter;
	private PopupWindow levelPopup;
	/**
	 * Index into levelList of the selected level. It survives reloads, so a newly loaded levelList
	 * must still have an entry at this index.
	 */
	private int levelIndex;
	/**
	 * Last page selected in the pager; read only by the duration event in onDestroy.
	 */
	private int currentBookIndex;

	private SoundPool soundPool;
	private int clickSoundId;


	/**
	 * Replaced as a whole by cached or server data rather than changed in place, which is why
	 * every replacement is followed by setNewData.
	 */
	private List<ABCTimeBookLevelEntity> levelList = new ArrayList<ABCTimeBookLevelEntity>();
	/**
	 * BookPagerAdapter reads this field on every call, so assigning a new list and then calling
	 * refreshPager is enough to swap the pages.
	 */
	private List<AbcBookListEntity> bookList = new ArrayList<AbcBookListEntity>();

	private long startTime;
	private long durationMs;

	public static void start(Context context)
	{
		context.startActivity(new Intent(context, ABCBookListActivity.class));
	}

	/**
	 * Level this user had open on an earlier visit; loadLevels matches its id to choose the
	 * starting levelIndex.
	 */
	private ABCTimeBookLevelEntity lastLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abcbook_list);

		ViewUtils.inject(this);
		EventBus.getDefault().register(this);
		// Must run before initComponentValue, because loadLevels uses levelAdapter and the pager
		// adapter that it creates.
		initComponentEvent();
		initComponentValue();
		startTime = System.currentTimeMillis() ;
	}

	@Override
	public void initComponentEvent()
	{
		backButton.setOnClickListener(this);
		levelLayout.setOnClickListener(this);

		loadAnimations();
		initPopup();
		initLevelList();
		initPager();

		// Allows up to 10 sounds to play at once on the system stream; the sound is played by the
		// back button.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		clickSoundId = soundPool.load(this, R.raw.back, 1);
	}

	/**
	 * 引导
	 */
	private void showGuide()
	{
		String isFirstABCGuide = AppPrefKeys.getString(this, "ABC_FIRST_GUIDE");

		if (!OwnApplicationLike.NEED_UPDATE.equals(isFirstABCGuide))
		{
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT) ;
			param.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
			// Tapping the guide moves to the second scene, but only when at least two scenes are
			// loaded.
			GuideHelper.showAbcGuideTips(this, (ViewGroup) getWindow().getDecorView(),param,new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (bookList == null || bookList .size() <=1)
					{
						return;
					}
					bookViewPager.setCurrentItem(1,true);
				}
			});
		}
	}

	@Override
	public void initComponentValue()
	{
		// Opens the analytics session that onDestroy closes; the events below are recorded inside
		// it.
		OssUploadHelper.startSession();
		OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_ABC,"1",null,null,null,null,null,null,null));
		restoreLastLevel();
		// Member info is requested before the levels, so its reply may arrive before or after the
		// scenes; the bookList check in onSuccess handles both orders.
		execute(RequestFactory.create(ApiRegistry.GET_USER_MEMBER_INFO_REQUEST), this);
		loadLevels();
		showGuide();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if (soundPool != null)
		{
			soundPool.release();
		}

		durationMs = System.currentTimeMillis() - startTime ;

		// Guards the lookups, so nothing is recorded when no level or scene has loaded, for
		// example when both lists are empty.
		if (levelIndex < levelList.size() && currentBookIndex < bookList.size())
		{
			OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.ABC_DURATION,"1",levelList .get(levelIndex).cat_name ,bookList.get(currentBookIndex) .scene ,
					String.valueOf(durationMs),null , levelList .get(levelIndex).id +"",levelList .get(levelIndex).cat_name ,bookList.get(currentBookIndex) .scene));
		}
		OssUploadHelper.finishSession();
	}

	/**
	 * 恢复上次的级别
	 */
	private void restoreLastLevel()
	{
		// The key includes the user id, so each user keeps a separate last level.
		String lastLevelString = AppPrefKeys.getString(this, "abc_last_cat" + OwnApplicationLike.getUserId());
		if (!TextUtils.isEmpty(lastLevelString))
		{
			lastLevel = JsonHp.getGson().fromJson(lastLevelString, ABCTimeBookLevelEntity.class);
			if (lastLevel != null)
			{
			}
		}
	}

	/**
	 * 保存上次级别
	 *
	 * @param level 当前选中的级别
	 */
	private void saveLastLevel(ABCTimeBookLevelEntity level)
	{
		String lastLevelString = JsonHp.getGson().toJson(level, ABCTimeBookLevelEntity.class);
		AppPrefKeys.putString(this, "abc_last_cat" + OwnApplicationLike.getUserId(), lastLevelString);
	}

	private void loadLevels()
	{
		String levelString = AppPrefKeys.getString(this, "abc_cats");
		if (!TextUtils.isEmpty(levelString))
		{
			levelList = JsonHp.getGson().fromJson(levelString, new TypeToken<List<ABCTimeBookLevelEntity>>()
			{
			}.getType());
			if (levelList != null && levelList.size() > 0)
			{
				levelAdapter.setNewData(levelList);
				levelAdapter.notifyDataSetChanged();

				// If the saved id matches no level, levelIndex keeps its current value, which is 0
				// on the first load.
				if (lastLevel != null)
				{
					for (int i = 0; i < levelList.size(); i++)
					{
						if (lastLevel.id == levelList.get(i).id)
						{
							levelIndex = i;
							break;
						}
					}
				}
				// Shows the cached books for that level straight away, before any request returns.
				loadBooks(levelList.get(levelIndex).id);
			}
		}
		else
		{
			// Nothing is cached yet, so a loading dialog stays up and the label shows "Level 0"
			// until the server replies.
			showLoadingDialog();
			levelText.setText("Level " + 0);
		}
		// Sent even after a cache hit, so the server list always replaces the cached one.
		execute(RequestFactory.create(ApiRegistry.GET_ABC_CATS_REQUEST), this);
	}

	private void saveLevels(List<ABCTimeBookLevelEntity> levels)
	{
		AppPrefKeys.putString(this, "abc_cats", JsonHp.getGson().toJson(levels, new TypeToken<List<ABCTimeBookLevelEntity>>()
		{
		}.getType()));
	}

	/**
	 * 初始化popmenu
	 */
	private void initPopup()
	{
		View poupWindow = LayoutInflater.from(this).inflate(R.layout.abc_book_level_popwindows, null);
		// Fills the @ViewInject fields whose ids are found in the popup layout; initLevelList runs
		// after this, so any such field is already set when it is used there.
		ViewUtils.inject(this, poupWindow);
		levelPopup = new PopupWindow(poupWindow);
		levelPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		levelPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent background, together with outside-touchable and focusable, lets taps
		// outside the popup and the back key dismiss it.
		levelPopup.setBackgroundDrawable(new ColorDrawable(0));
		levelPopup.setOutsideTouchable(true);
		levelPopup.setFocusable(true);
		levelPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				// Rotates the arrow back on every dismissal, including selection, outside taps and
				// back.
				groupUpIcon.startAnimation(hideAnimation);
			}
		});
	}

	private void initLevelList()
	{
		levelAdapter = new LevelAdapter(levelList);
		levelRecycler.setLayoutManager(new LinearLayoutManager(this));
		levelRecycler.setAdapter(levelAdapter);

		levelAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(BaseQuickAdapter adapter, View view, int position)
			{
				// The click is logged even when the same level is chosen again; books are reloaded
				// only when the level actually changes.
				OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_LEVEL,"1" , levelList.get(position).cat_name , null , null , null ,String.valueOf( levelList.get(position).id),levelList.get(position).cat_name,null));
				if (levelIndex != position)
				{
					levelIndex = position;
					loadBooks(levelList.get(position).id);
				}
				levelPopup.dismiss();
			}
		});
	}

	private void initPager()
	{
		bookPagerAdapter = new BookPagerAdapter(getSupportFragmentManager());
		bookViewPager.setAdapter(bookPagerAdapter);
		bookViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{

				currentBookIndex = position ;

				// Assumes the page count matches bookList, which holds because the adapter counts
				// bookList itself.
				OssUploadHelper.saveEvent(new OssEventEntity(OssEvent.CLICK_THEME,"1",bookList.get(position) .scene , null , null , null , levelList.get(levelIndex) . id+"",levelList.get(levelIndex).cat_name ,bookList.get(position) .scene));
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
	}

	private void loadAnimations()
	{
		showAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_up);
		hideAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_down);
	}

	public void onEventMainThread(ModeFlagEvent event)
	{
		// Mode 0 reapplies membership to the books already loaded and caches them; any other mode
		// fetches the scenes of the current level again.
		if (event.mode == 0)
		{
			applyMembership();
			saveBooks(bookList);
			refreshPager();
		}
		else
		{
			execute(RequestFactory.create(ApiRegistry.GET_ABC_SCENE_REQUEST, levelList.get(levelIndex).id), this);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.iv_back:
				soundPool.play(clickSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
				finish();
				break;
			case R.id.ll_book_level:
				groupUpIcon.startAnimation(showAnimation);
				// Drops the popup just below the level header, 10 pixels lower.
				levelPopup.showAsDropDown(levelLayout, 0, 10);
				break;
		}
	}

	@Override
	public void onSuccess(Request request, Response response)
	{
		// Runs before the success check, so the dialog also closes on an unsuccessful response.
		hideLoadingDialog();
		if (response.isSuccess())
		{
			switch (request.getType())
			{
				case ApiRegistry.GET_ABC_CATS_REQUEST:
					levelList = (List<ABCTimeBookLevelEntity>) response.getData();
					levelAdapter.setNewData(levelList);
					levelAdapter.notifyDataSetChanged();
					// On a first visit with no saved level, the first level is stored as the last
					// one.
					if (lastLevel == null)
					{
						saveLastLevel(levelList.get(0));
					}
					saveLevels(levelList);
					// Uses the levelIndex chosen from the cache or kept from earlier, not
					// necessarily 0.
					loadBooks(levelList.get(levelIndex).id);
					break;
				case ApiRegistry.GET_ABC_SCENE_REQUEST:
					bookList = (List<AbcBookListEntity>) response.getData();
					// For example, cat_name "A" and grade "G1" give the label "Level A   G1".
					levelText.setText("Level " + levelList.get(levelIndex).cat_name + "   " + levelList.get(levelIndex).grade);
					saveLastLevel(levelList.get(levelIndex));
					// Unlocks are applied before saveBooks, so the cached copy also has the books
					// unlocked.
					applyMembership();
					saveBooks(bookList);
					refreshPager();
					break;
				case ApiRegistry.GET_USER_MEMBER_INFO_REQUEST:
					UserEntity user = OwnApplicationLike.getUserInfo();
					// Stored on the global user, where applyMembership reads it.
					user.abcMemberInfo = (List<ABCTimeBookLevelEntity>) response.getData();
					OwnApplicationLike.loginUser(user);
					// Only needed if books are already shown; otherwise the later scene response
					// applies membership itself.
					if (bookList.size() > 0) onEventMainThread(new ModeFlagEvent(0));
					break;
			}

		}
	}

	private void applyMembership()
	{
		List<ABCTimeBookLevelEntity> levels = OwnApplicationLike.getUserInfo().abcMemberInfo;
		if (levels == null || levels.size() <= 0)
		{
			return;
		}
		for (int i = 0; i < levels.size(); i++)
		{
			// expire_time is in seconds and the clock in milliseconds; for example, 100 becomes
			// 100000 before the comparison.
			boolean isValid = new Date().getTime() < levels.get(i).expire_time * 1000L;
			// The first valid membership for the current level sets lock to 0 on every book of
			// every scene, and the loop stops there.
			if (levels.get(i).cat_id == levelList.get(levelIndex).id && isValid)
			{
				for (int j = 0; j < bookList.size(); j++)
				{
					for (int k = 0; k < bookList.get(j).book.size(); k++)
					{
						bookList.get(j).book.get(k).lock = 0;
					}
				}
				return;
			}
		}
	}

	@Override
	public void onFailure(Request request, String error)
	{
		hideLoadingDialog();
		// Every failed request just shows its error as a toast.
		switch (request.getType())
		{
			default:
				toast(error);
				break;
		}
	}

	private class LevelAdapter extends BaseQuickAdapter<ABCTimeBookLevelEntity, BaseViewHolder>
	{

		public LevelAdapter(@Nullable List<ABCTimeBookLevelEntity> data)
		{
			super(R.layout.item_abctime_book_level, data);
		}

		@Override
		protected void convert(BaseViewHolder helper, ABCTimeBookLevelEntity item)
		{
			helper.getLayoutPosition();
			helper.setText(R.id.tv_book_level, "Level " + item.cat_name + "   " + item.grade);

		}
	}

	private class BookPagerAdapter extends FragmentStatePagerAdapter
	{

		public BookPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return bookList.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			// Each page is a fresh fragment built from that page's scene entity.
			return ABCTimeBookListFragment.newInstance(bookList.get(position));
		}

		@Override
		public int getItemPosition(Object object)
		{
			// 返回 POSITION_NONE，notifyDataSetChanged 时重建所有页面
			return PagerAdapter.POSITION_NONE;
		}
	}

	public void refreshPager()
	{
		bookPagerAdapter.notifyDataSetChanged();
	}

	public void loadBooks(int catId)
	{
		// Books are cached under one key per level id.
		String bookListString = AppPrefKeys.getString(this, "abc_book_list" + catId);
		if (!TextUtils.isEmpty(bookListString))
		{
			bookList = JsonHp.getGson().fromJson(bookListString, new TypeToken<List<AbcBookListEntity>>()
			{
			}.getType());
			if (bookList != null && bookList.size() > 0)
			{
				// The header is updated only when the cache produced at least one scene.
				levelText.setText("Level " + levelList.get(levelIndex).cat_name + "   " + levelList.get(levelIndex).grade);
				saveLastLevel(levelList.get(levelIndex));
				refreshPager();
			}
		}
		else
		{
			showLoadingDialog();
		}
		// Requests by the current levelIndex rather than catId; every caller sets levelIndex to
		// the matching level before calling this.
		execute(RequestFactory.create(ApiRegistry.GET_ABC_SCENE_REQUEST, levelList.get(levelIndex).id), this);
	}

	public void saveBooks(List<AbcBookListEntity> books)
	{
		String bookListString = JsonHp.getGson().toJson(books, new TypeToken<List<ABCTimeBookEntity>>()
		{
		}.getType());
		// The key uses the current level's id, so this must be called while levelIndex still
		// points to the level these books belong to.
		AppPrefKeys.putString(this, "abc_book_list" + levelList.get(levelIndex).id, bookListString);
	}
}
