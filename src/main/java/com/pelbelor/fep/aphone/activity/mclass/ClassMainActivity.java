/*
 * Runs the class home screen: three ranking pages in a swipeable pager kept in step with three tab
 * labels, a badge for unread class and gift messages, and a tip prompting the user to claim names.
 * On resume the badge is first drawn from the count cached in preferences, then refreshed from the
 * server, whose reply is cached again under the same key. On creation a claim-state request shows
 * the tip when claim_state is 0. Tapping the tip opens BindRealnameActivity, and the ResetEvent it
 * posts after a successful claim hides the tip here.
 */
package com.pelbelor.fep.aphone.activity.mclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.me.ChooseClassActivity;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.event.ResetEvent;
import com.pelbelor.fep.aphone.entity.mclass.StudentMessageCountEntity;
import com.pelbelor.fep.aphone.entity.mclass.UserClaimInfoEntity;
import com.pelbelor.fep.aphone.fragment.mclass.MclassBillboardFragment;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.LessonLauncher;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

public class ClassMainActivity extends ForegroundStatActivity implements RequestCallback {
	@ViewInject(R.id.ib_back)
	private TextView backView;
	@ViewInject(R.id.tv_dynamic)
	private TextView dynamicView;
	@ViewInject(R.id.tv_dynamic_count)
	private TextView dynamicCountView;
	@ViewInject(R.id.tv_class_coin)
	private TextView coinView;
	@ViewInject(R.id.tv_class_week_pk)
	private TextView weekPkView;
	@ViewInject(R.id.tv_class_week_star)
	private TextView weekStarView;
	@ViewInject(R.id.vp_billboard)
	private ViewPager billboardPager;

	@ViewInject(R.id.ib_tip_close)
	ImageButton tipCloseButton;
	@ViewInject(R.id.tv_tip_msg)
	TextView tipMsgView;
	@ViewInject(R.id.ll_mclass_tip)
	LinearLayout tipLayout;

	public LessonLauncher tipHelper;


	/**
	 * A user with class_id 0 has no class, so the user info is refreshed and the class chooser
	 * opens instead of this screen.
	 */
	public static void start(Context context){
		if (OwnApplicationLike.getUserInfo().class_id ==0){
			UserSessionManager.refreshUserInfo();
			ChooseClassActivity.start(context);
		}else {
			Intent staretIntent = new Intent(context, ClassMainActivity.class);
			// Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a
			// non-activity context; it is added whenever the context is not a BaseActivity.
			if (!(context instanceof BaseActivity)){
				staretIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(staretIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.mclass_main_activity);
        EventBus.getDefault().register(this);
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

	@Override
	public void initComponentEvent() {
		backView.setOnClickListener(this);
		dynamicView.setOnClickListener(this);
		coinView.setOnClickListener(this);
		weekPkView.setOnClickListener(this);
		weekStarView.setOnClickListener(this);
		tipMsgView.setOnClickListener(this);
		tipCloseButton.setOnClickListener(this);

		// The pager opens on page 0, so the coin tab starts selected to match.
		coinView.setSelected(true);
		billboardPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{

				}

				@Override
				public void onPageSelected(int position)
					{
						// Keeps exactly one tab selected for positions 0 to 2, whether the page
						// changed by swiping or by a tab tap; the adapter has no other positions.
						switch (position) {
							case 0:
								coinView.setSelected(true);
								weekPkView.setSelected(false);
								weekStarView.setSelected(false);
								break;
							case 1:
								coinView.setSelected(false);
								weekPkView.setSelected(true);
								weekStarView.setSelected(false);
								break;
							case 2:
								coinView.setSelected(false);
								weekPkView.setSelected(false);
								weekStarView.setSelected(true);
								break;
						}
					}

				@Override
				public void onPageScrollStateChanged(int state)
					{

				}
			});
		}

	@Override
	protected void onResume()
		{
			// The cached count lets the badge appear before the network reply; with no cache the
			// badge stays as it was until the reply.
			StudentMessageCountEntity entity = (StudentMessageCountEntity)AppPrefKeys.
				getObject(this, "KEY_CLASS_MESSAGE_ITEM");
			if (entity != null){
				int class_msgcount = entity.class_message_count;
				updateMessageCount(class_msgcount+entity.gift_message_count);
			}
			execute(RequestFactory.create(ApiRegistry.MESSAGE_COUNT_REQUEST),this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// tipHelper is created in initComponentValue and released here before the reference is
		// dropped.
		tipHelper.release();
		tipHelper = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

	@Override
	public void initComponentValue() {
		tipHelper = new LessonLauncher(this);
        hideTip();
        // The tip stays hidden until this reply reports unclaimed names.
        execute(RequestFactory.create(ApiRegistry.CLAIM_STATE_REQUEST), this);

        setupPager();
	}

	/**
	 * Only the background and the two children are cleared; the layout itself remains in place.
	 */
	private void hideTip() {
	    tipLayout.setBackgroundResource(com.velvalix.booksdk.R.color.transparent);
		tipCloseButton.setVisibility(View.GONE);
		tipMsgView.setVisibility(View.GONE);
	}

	private void showTip() {
        tipLayout.setBackgroundResource(R.color.content_yellow_bg);
        tipCloseButton.setVisibility(View.VISIBLE);
        tipMsgView.setVisibility(View.VISIBLE);

        tipMsgView.setText("班级还有同学未被认领，点击前往认领。");
    }

	private void setupPager() {
		billboardPager.setAdapter(new BillboardPagerAdapter(getSupportFragmentManager()));
		billboardPager.setCurrentItem(0);
	}

	@Override
	public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.tv_dynamic:
            	ClassMessageActivity.start(this);
				com.umeng.f.a_2.a(this,"class_operate","type", "查看动态");
                break;
            case R.id.tv_class_coin:
                billboardPager.setCurrentItem(0);
                break;
            case R.id.tv_class_week_pk:
            	billboardPager.setCurrentItem(1);
                break;
            case R.id.tv_class_week_star:
            	billboardPager.setCurrentItem(2);
                break;
            case R.id.ib_tip_close:
                hideTip();
                break;
            case R.id.tv_tip_msg:
                BindRealnameActivity.start(this);
                break;
            default:
                break;
        }
    }

	/**
	 * Posted by BindRealnameActivity after a successful claim.
	 */
	public void onEventMainThread(ResetEvent event){
		hideTip();
	}

	@Override
	public void onSuccess(Request request, Response response) {
		if (response.isSuccess()){
			switch (request.getType()){
				case ApiRegistry.MESSAGE_COUNT_REQUEST:
					StudentMessageCountEntity entity = (StudentMessageCountEntity)response.getData();
					int class_msgcount = entity.class_message_count;
					updateMessageCount(class_msgcount+entity.gift_message_count);
					// Cached under the key onResume reads, so the next resume starts from this
					// count.
					AppPrefKeys.putObject(this, "KEY_CLASS_MESSAGE_ITEM", entity);
					break;
				case ApiRegistry.CLAIM_STATE_REQUEST:
					UserClaimInfoEntity statusEntity = (UserClaimInfoEntity) response.getData();
					// A null entity or any claim_state other than 0 leaves the tip hidden.
					if (statusEntity != null && statusEntity.claim_state == 0) {
						showTip();
					}
					break;
				default:
					break;
			}
		}
		// Runs after both successful and unsuccessful responses.
		hideLoadingDialog();
	}

	/**
	 * The badge shows no number: a combined count of 3 class messages and 0 gift messages makes it
	 * visible with blank text, and only a total of 0 hides it.
	 */
	private void updateMessageCount(int count){
		if (count == 0) {
			dynamicCountView.setVisibility(View.GONE);
		} else {
			dynamicCountView.setVisibility(View.VISIBLE);
			dynamicCountView.setText(" ");
		}
	}

    @Override
    public void onFailure(Request request, String message) {
        hideLoadingDialog();
    }

    private class BillboardPagerAdapter extends FragmentPagerAdapter {

		BillboardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 is the all-time gold ranking and 1 the weekly PK ranking; any other
			// position, which with three pages is only 2, is the star ranking, matching the tab
			// order.
			return position == 0 ? MclassBillboardFragment.newInstance(MclassBillboardFragment.BillboardType.RANK_GOLD_ALL) :
					position == 1 ? MclassBillboardFragment.newInstance(MclassBillboardFragment.BillboardType.RANK_PK_WEEK)
							: MclassBillboardFragment.newInstance(MclassBillboardFragment.BillboardType.RANK_STAR_ALL);
		}

		@Override
		public int getCount() {
			return 3;
		}

	}
}
