/*
 * Shows one spoken-practice lesson: its title, remark, one-based order number, star rating and
 * lock state, plus a row of five ranked player slots and a PK participant count taken from
 * LessonCountRankDao. The root view is inflated once and handed back on later onCreateView calls,
 * so the injected fields and the slot views built by addMedalViews stay tied to the same tree. The
 * fragment is registered on EventBus from onCreate to onDestroy, and each RankListChangeEvent
 * reloads the rank record into the slots. The practice, emigrated and PK buttons pass the lesson
 * with modes 1, 2 and 3 to the helper of the hosting SpokenMainActivity, so that activity must be
 * the host.
 */
package com.pelbelor.fep.aphone.fragment.study;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.activity.study.SpokenMainActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenRankListActivity;
import com.pelbelor.fep.aphone.dao.LessonCountRankDao;
import com.pelbelor.fep.aphone.entity.spoken.LessonCountRankEntity;
import com.pelbelor.fep.aphone.entity.spoken.LessonEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseFragment;
import zhl.common.utils.analytics.AnalyticsTracker;
import zhl.common.utils.DisplayUtils;

public class SpokenLessonFragment extends BaseFragment 
{
    @ViewInject(R.id.tv_oral_sort) 
    private TextView sortText;
    
    @ViewInject(R.id.tv_oral_practice) 
    private TextView practiceText;
    
    @ViewInject(R.id.tv_oral_emigrated) 
    private TextView emigratedText;
    
    @ViewInject(R.id.tv_oral_PK) 
    private TextView pkText;
    
    @ViewInject(R.id.tv_oral_title) 
    private TextView titleText;
    
    @ViewInject(R.id.tv_oral_remark) 
    private TextView remarkText;
    
    @ViewInject(R.id.rb_oral_stars) 
    private RatingBar starsBar;
    
    @ViewInject(R.id.ll_oral_buttons) 
    private LinearLayout buttonsLayout;
    
    @ViewInject(R.id.ll_lock) 
    private LinearLayout lockLayout;
    
    @ViewInject(R.id.tv_oral_pk_tip) 
    private TextView pkTipText;

    @ViewInject(R.id.ll_billboard) 
    private LinearLayout billboardLayout;
    
    @ViewInject(R.id.ll_billboard_top) 
    private LinearLayout billboardTopLayout;
    
    /**
     * Read from the arguments in onCreate and replaced by bindLesson; every click and refresh uses
     * the current value.
     */
    private LessonEntity lesson;
    /**
     * The five slot views in rank order, with index 0 carrying the gold medal; refreshPkInfo fills
     * them by the same index as the rank record's name and avatar arrays.
     */
    private List<View> itemViews = new ArrayList<View>();
    /**
     * Kept so that later onCreateView calls reuse the already injected view instead of inflating
     * and wiring a second copy.
     */
    private View rootView;
    
    /**
     * The lesson is stored under "argument_0", the key onCreate reads back, so LessonEntity must
     * be Serializable for putSerializable.
     */
    public static SpokenLessonFragment newInstance(LessonEntity item)
    {
        SpokenLessonFragment f = new SpokenLessonFragment();
        Bundle args = new Bundle();
        args.putSerializable("argument_0", item);
        f.setArguments(args);
        return f;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; between the two, onEventMainThread receives
        // RankListChangeEvent.
        EventBus.getDefault().register(this);
        
        // Arguments are read without a null check, so the fragment has to be created through
        // newInstance.
        lesson = (LessonEntity) getArguments().getSerializable("argument_0");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only the first call inflates, injects and fills the view, so addMedalViews adds its five
        // slots exactly once.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.spoken_level_ft, container, false);
            ViewUtils.inject(this,rootView);
            initComponentEvent();
            initComponentValue();
        }else
        {
            // The reused view may still be attached to the old container, and adding a child that
            // already has a parent throws, so it is detached before it is returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) 
            {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
    
	@Override
	public void initComponentEvent()
	{
	    lockLayout.setOnClickListener(this);
	    billboardLayout.setOnClickListener(this);
	    emigratedText.setOnClickListener(this);
	    practiceText.setOnClickListener(this);
	    pkText.setOnClickListener(this);
	}

	@Override
	public void initComponentValue()
	{
	    // Must run before refreshPkInfo, which only writes into slots that already exist in
	    // itemViews.
	    addMedalViews();
	    bindLesson(lesson);
	    
	    refreshPkInfo();
	}
	
	public void refreshPkInfo()
	{
	    // A null titleText means the views are not injected yet, for example when a rank event
	    // arrives before onCreateView; the refresh is skipped and initComponentValue runs it
	    // later.
	    if(titleText == null) return;
	    
	    // Looked up by the lesson id; when no record exists, the tip and the slots keep their
	    // current content.
	    LessonCountRankEntity item = LessonCountRankDao.getInstance().findEntityById(lesson.lesson_id);
	    
        if (item != null)
        {
            if(item.pk_count == 0)
            {
                pkTipText.setText(Html.fromHtml( "本关还没有人参与PK" ));
            }else
            {
                // Counts above 10000 are shown in units of 万 with two decimals: 12345 / 10000f =
                // 1.2345, which gives "1.23万". Exactly 10000 still takes the plain branch.
                if(item.pk_count > 10000)
                {
                    String count = String.format("%.2f万", item.pk_count / 10000f);
                    pkTipText.setText(Html.fromHtml( "已有<font color='#FF6c00'>"+count+"</font>人参与PK" ));
                }
                else
                {
                    pkTipText.setText(Html.fromHtml( "已有<font color='#FF6c00'>"+item.pk_count+"</font>人参与PK" ));
                }
            }
            // Bounded by both the name array and the five slots, so at most five players are
            // shown. Slots past the name count keep whatever visibility they already had.
            for(int i= 0; i < item.user_name_list.length && i < itemViews.size();i++)
            {
                View child = itemViews.get(i);
                child.setVisibility(View.VISIBLE);
                if(i <= item.user_name_list.length -1)
                {
                    // An empty name leaves the slot's previous text, which is blank after
                    // addMedalViews.
                    if(!DisplayUtils.isEmpty(item.user_name_list[i]))
                    {
                        TextView nameText = (TextView) child.findViewById(R.id.tv_name);
                        nameText.setText(item.user_name_list[i]);
                    }
                }
                // The avatar array is checked on its own because it can be shorter than the name
                // array; a slot without an entry keeps its old image, and an empty URL shows the
                // default head.
                if(i <= item.user_head_url_list.length -1)
                {
                    SimpleDraweeView headView = (SimpleDraweeView) child.findViewById(R.id.sdv_header);
                    if(DisplayUtils.isEmpty(item.user_head_url_list[i]))
                    {
                        headView.setImageURI(ImageLoader.getResourceUri( R.drawable.default_head));
                    }else
                    {
                        headView.setImageURI(ImageLoader.toUri(item.user_head_url_list[i]));
                    }
                    
                }
                
            }
        }
	}
	
	
	/**
	 * Stores the lesson even before the view exists, so initComponentValue binds the latest lesson
	 * once the view is created.
	 */
	public void bindLesson(LessonEntity item)
	{
	    this.lesson =item;

	    if(titleText == null) return;
	    titleText.setText(lesson.name);
	    remarkText.setText(lesson.remark);
	    
	    // A locked lesson shows the lock panel, whose click only shows a toast, in place of the
	    // three action buttons.
	    if (lesson.isLock)
	    {
	        lockLayout.setVisibility(View.VISIBLE);
	        buttonsLayout.setVisibility(View.GONE);
	    } else
	    {
	        lockLayout.setVisibility(View.GONE);
	        buttonsLayout.setVisibility(View.VISIBLE);
	    }
	    // sort is zero-based and shown one-based: sort 0 is shown as "1".
	    sortText.setText(""+(lesson.sort +1));
	    
	    // The Runnable reads the lesson field when it runs, not when it is posted, so if
	    // bindLesson is called again first, the newer lesson's star value is shown.
	    handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                starsBar.setRating(lesson.star);
            }
        });
	}
	
    /**
     * Builds the five billboard slots. Slots 0–2 get the gold, silver and bronze medal icons with
     * a matching 2dp avatar border, and slots 3 and 4 hide the medal. Every slot starts INVISIBLE
     * and becomes visible only when refreshPkInfo has a player for it.
     */
    private void addMedalViews()
    {
        for (int i = 0; i < 5; i++)
        {
            View child = LayoutInflater.from(getActivity()).inflate(R.layout.spoken_level_ft_item,
                    billboardTopLayout, false);
            
            TextView nameText = (TextView) child.findViewById(R.id.tv_name);
            nameText.setText("");
            ImageView imgView = (ImageView) child.findViewById(R.id.iv_madel);
            SimpleDraweeView headView = (SimpleDraweeView) child.findViewById(R.id.sdv_header);
            GenericDraweeHierarchy hierarchy = headView.getHierarchy();
            RoundingParams rProps = hierarchy.getRoundingParams();
            if(i == 0)
            {
                imgView.setImageResource(R.drawable.spoken_gold_medal);
                rProps.setBorder(getResources().getColor(R.color.oral_gold), DisplayUtils.dip2px(getActivity(),2f));
            }else if(i == 1)
            {
                imgView.setImageResource(R.drawable.spoken_silver_medal);
                rProps.setBorder(getResources().getColor(R.color.oral_silver), DisplayUtils.dip2px(getActivity(),2f));
            }else if(i == 2)
            {
                imgView.setImageResource(R.drawable.spoken_bronze_medal);
                rProps.setBorder(getResources().getColor(R.color.oral_bronze), DisplayUtils.dip2px(getActivity(),2f));
            }else
            {
                imgView.setVisibility(View.GONE);
            }
            hierarchy.setRoundingParams(rProps);
            headView.setHierarchy(hierarchy);
                        
            billboardTopLayout.addView(child);
            // INVISIBLE rather than GONE, so empty slots still hold their place and the row keeps
            // its spacing.
            child.setVisibility(View.INVISIBLE);
            itemViews.add(child);
            
            // A spacer goes only between consecutive slots, which gives five slots and four
            // spacers.
            if( i < 4)
                billboardTopLayout.addView(createSpacer());
        }

    }
    
    /**
     * Each spacer has the same weight, so the four spacers share the leftover space of the
     * LinearLayout equally and spread the slots out.
     */
    private View createSpacer()
    {
        View spacer = new View(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 10f;
        spacer.setLayoutParams(params);
        return spacer;
    }
	
    @Override
    public void onClick(View v)
    {
        // The three action buttons differ only in the mode passed to loadLesson: 1 for practice, 2
        // for emigrated, 3 for PK.
        switch (v.getId()) 
        {
        
        case R.id.tv_oral_practice:
            
            ((SpokenMainActivity)getActivity()).helper.loadLesson(lesson, 1);  //练口语
            break;
        case R.id.tv_oral_emigrated:
            ((SpokenMainActivity)getActivity()).helper.loadLesson(lesson, 2);
            break;
        case R.id.tv_oral_PK:
            ((SpokenMainActivity)getActivity()).helper.loadLesson(lesson, 3);
            break;
        case R.id.ll_lock:
            DisplayUtils.showToast(getActivity(), "还没有闯关到这里哦！");
            break;
        case R.id.ll_billboard:
            SpokenRankListActivity.start(getActivity(),lesson);
            break;
        }
    }
    
	@Override
	public void onDestroy()
	{
	    // Unregistering before super.onDestroy stops further rank events from reaching a destroyed
	    // fragment.
	    EventBus.getDefault().unregister(this);
	    super.onDestroy();
	}
	
    /**
     * A single-value event type; any post of it reaches onEventMainThread while the fragment is
     * registered.
     */
    public enum RankListChangeEvent
    {
        RANK_LIST_CHANGE
    }
	
    @Override
    public void reportPageView()
    {
        super.reportPageView();
        // The page name is tracked only when both remark and name are non-empty, in the form "练口语"
        // + remark + "-" + name + "页".
        if(!TextUtils.isEmpty(lesson.name)&&!TextUtils.isEmpty(lesson.remark)){
            AnalyticsTracker.getInstance().track(new String[]{"pageName", "练口语"+lesson.remark+"-"+lesson.name+"页"});
        }
    }
    
    /**
     * In greenrobot EventBus, the onEventMainThread name makes delivery happen on the main thread,
     * which lets refreshPkInfo touch views directly.
     */
    public void onEventMainThread(RankListChangeEvent event)
    {
        refreshPkInfo();
    }
}
