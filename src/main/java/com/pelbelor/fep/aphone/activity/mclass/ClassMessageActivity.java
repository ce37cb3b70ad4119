/*
 * Shows a two-page screen of class messages and gift messages, with a tap-able header tile above
 * each page and a dot badge on each tile when that kind has unread messages. Badge state is drawn
 * first from a count object cached in app preferences, then refreshed by a message-count request
 * whose result replaces the cache. The header tiles and the ViewPager drive each other: a tap on a
 * tile moves the pager, and the page-change listener moves the selection highlight. consumeMessage
 * lowers one count, updates its badge and writes the cache back.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.mclass.StudentMessageCountEntity;
import com.pelbelor.fep.aphone.fragment.mclass.StudentGiftMessageFragment;
import com.pelbelor.fep.aphone.fragment.mclass.StudentMessageFragment;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Request;
import zhl.common.request.Response;

public class ClassMessageActivity extends ForegroundStatActivity implements RequestCallback {

	/*班级消息*/
	private static final int MESSAGE_STYLE_CLASS = 1;
	/* 礼物消息 */
	private static final int MESSAGE_STYLE_GIFT = 2;

	@ViewInject(R.id.ib_back)
	private TextView backButton;
	@ViewInject(R.id.iv_class)
	private ImageView classIcon;
	@ViewInject(R.id.vp_message)
	private ViewPager viewPager;
	@ViewInject(R.id.rl_message_class)
	RelativeLayout classLayout;
	@ViewInject(R.id.rl_message_gift)
	RelativeLayout giftLayout;
	@ViewInject(R.id.tv_class_message_gift_count)
	TextView giftCountText;
	@ViewInject(R.id.tv_class_message_class_count)
	TextView classCountText;
	/**
	 * Set only by a successful count response, so it is null until then; consumeMessage
	 * dereferences it and relies on that response having arrived.
	 */
	private StudentMessageCountEntity messageCount;
	/**
	 * Index of the page shown first, read by both initComponentValue and setupViewPager; with 1
	 * the gift page and gift tile start selected.
	 */
	private int currentTab = 1;

	public static void start(Context c) {

		Intent i = new Intent(c, ClassMessageActivity.class);
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, so it is added only for such callers.
		if (!(c instanceof BaseActivity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		c.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mclass_message_activity);
		// Injection must come before the two init calls, which use the annotated views.
		ViewUtils.inject(this);

		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {

		classIcon.setOnClickListener(this);
		backButton.setOnClickListener(this);
		giftLayout.setOnClickListener(this);
		classLayout.setOnClickListener(this);
		// Keeps the tile highlight in step with the visible page on swipes and on tile taps alike,
		// since setCurrentItem from onClick also lands here.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

				switch (arg0) {
					case 0:
						classLayout.setSelected(true);
						giftLayout.setSelected(false);
						break;
					case 1:
						classLayout.setSelected(false);
						giftLayout.setSelected(true);
						break;
					default:
						break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});

	}

	@Override
	public void initComponentValue() {

		// Only the initial highlight is set here; later changes come from the page listener.
		if (currentTab == 0)
			classLayout.setSelected(true);
		else
			giftLayout.setSelected(true);

		// The cached counts let the badges show at once, before the network request below answers.
		StudentMessageCountEntity msgitem = (StudentMessageCountEntity) AppPrefKeys.getObject(ClassMessageActivity.this, "KEY_CLASS_MESSAGE_ITEM");
		if (msgitem != null) {
			// The badge text is a single space, so the view acts as a dot and the number itself is
			// never shown.
			classCountText.setText(" ");
			if (msgitem.class_message_count == 0)
				classCountText.setVisibility(View.GONE);

			giftCountText.setText(" ");
			if (msgitem.gift_message_count == 0)
				giftCountText.setVisibility(View.GONE);
		}
		else {
			classCountText.setVisibility(View.GONE);
			giftCountText.setVisibility(View.GONE);
		}
		// The response arrives in onSuccess, which overwrites the badges set above from the cache.
		execute(RequestFactory.create(ApiRegistry.MESSAGE_COUNT_REQUEST), ClassMessageActivity.this);
		setupViewPager();
	}

    @Override
	public void onClick(View v) {
		int id = v.getId();
        switch (id) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.iv_class:
                StudentsActivity.start(this);
                com.umeng.f.a_2.a(this, "class_operate", "type", "查看班级成员列表");
                break;

            case R.id.rl_message_class:
                viewPager.setCurrentItem(0);
                break;
            case R.id.rl_message_gift:
                viewPager.setCurrentItem(1);
                break;
        }

	}

	/**
	 * Supplies exactly two pages whose order matches the cases in onPageSelected and onClick: 0
	 * for class messages, 1 for gifts.
	 */
	class MessagePagerAdapter extends FragmentPagerAdapter {

		public MessagePagerAdapter(FragmentManager fm) {

			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// Any index other than 0 gets the gift fragment, which covers index 1 given the count
			// of 2.
			if(arg0 == 0)
				return StudentMessageFragment.newInstance();
			else
				return StudentGiftMessageFragment.newInstance();
		}
		
		@Override
		public int getCount() {

			return 2;
		}
	}

	private void setupViewPager() {

		viewPager.setAdapter(new MessagePagerAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(currentTab);
	}

	@Override
	public void onSuccess(Request request, Response response) {

		// On a failed response the old badges stay as they were; the loading dialog is hidden
		// either way below.
		if (response.isSuccess()) {
			switch (request.getType()) {
				case ApiRegistry.MESSAGE_COUNT_REQUEST:
					messageCount = (StudentMessageCountEntity) response.getData();
					classCountText.setText(" ");
					giftCountText.setText(" ");
					// Unlike initComponentValue, both outcomes are set here, so a badge hidden
					// from the cache can reappear.
					if (messageCount.class_message_count == 0)
						classCountText.setVisibility(View.GONE);
					else
						classCountText.setVisibility(View.VISIBLE);
					if (messageCount.gift_message_count == 0)
						giftCountText.setVisibility(View.GONE);
					else
						giftCountText.setVisibility(View.VISIBLE);
					// Caching the fresh counts is what initComponentValue reads on the next visit.
					AppPrefKeys.putObject(ClassMessageActivity.this, "KEY_CLASS_MESSAGE_ITEM", messageCount);
					break;
				default:
					break;
			}
		}
		hideLoadingDialog();
	}

	@Override
	public void onFailure(Request request, String error) {

		hideLoadingDialog();
	}

	/**
	 * Type 1 lowers the class count and type 2 the gift count; any other value changes nothing but
	 * still rewrites the cache.
	 */
	public void consumeMessage(int type) {

		if (type == MESSAGE_STYLE_CLASS) {
			messageCount.class_message_count--;
			// The clamp keeps the count from going below zero: a count of 0 becomes -1 and is
			// reset to 0, and the badge stays hidden.
			messageCount.class_message_count = Math.max(0, messageCount.class_message_count);
			classCountText.setText(" ");
			if (messageCount.class_message_count == 0)
				classCountText.setVisibility(View.GONE);
		}else if(type == MESSAGE_STYLE_GIFT){
			messageCount.gift_message_count--;
			messageCount.gift_message_count = Math.max(0, messageCount.gift_message_count);
			giftCountText.setText(" ");
			if (messageCount.gift_message_count == 0)
				giftCountText.setVisibility(View.GONE);
		}
		// Saving after each change keeps the cached badges in line with what this screen shows.
		AppPrefKeys.putObject(this, "KEY_CLASS_MESSAGE_ITEM", messageCount);
	}
}
