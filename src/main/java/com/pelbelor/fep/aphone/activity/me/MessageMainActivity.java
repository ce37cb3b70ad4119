package com.pelbelor.fep.aphone.activity.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.dubbing.UserDubActivity;
import com.pelbelor.fep.aphone.activity.mclass.ClassMessageActivity;
import com.pelbelor.fep.aphone.activity.mclass.StarHonourHelper;
import com.pelbelor.fep.aphone.activity.study.SpokenPkRecordActivity;
import com.pelbelor.fep.aphone.event.MessageReadEvent;
import com.pelbelor.fep.aphone.event.MessageReadEvent.MessageReadType;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.entity.MessageEn.MsgReadInfo;
import com.pelbelor.fep.aphone.api.ReadAllMessagesRequest;
import com.pelbelor.fep.aphone.fragment.me.MessagePKFragment;
import com.pelbelor.fep.aphone.fragment.me.MessageSysFragment;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.JumpOpHandler;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestSender;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.request.RequestFactory;

public class MessageMainActivity extends ForegroundStatActivity implements RequestCallback {
	@ViewInject(R.id.ib_back)
	private TextView backButton;

	@ViewInject(R.id.rl_system_msg)
	private RelativeLayout systemMsgLayout;
	@ViewInject(R.id.tv_system_msg_count)
	private TextView systemMsgCount;

	@ViewInject(R.id.rl_pk_msg)
	private RelativeLayout pkMsgLayout;
	@ViewInject(R.id.tv_pk_msg_count)
	private TextView pkMsgCount;

	@ViewInject(R.id.rl_comment_msg)
	private RelativeLayout commentMsgLayout;
	@ViewInject(R.id.tv_comment_msg_count)
	private TextView commentMsgCount;

	@ViewInject(R.id.rl_praise_msg)
	private RelativeLayout praiseMsgLayout;
	@ViewInject(R.id.tv_praise_msg_count)
	private TextView praiseMsgCount;

	@ViewInject(R.id.view_pager)
	private ViewPager viewPager;

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, MessageMainActivity.class));
	}

	public void openMessage(Context context, final MessageEn env) {
		boolean needMark = true;
		if (env == null) {
			return;
		}
		if (!TextUtils.isEmpty(env.jump_op)) {
			JumpOpHandler.handleMessage((BaseActivity) context, env, false);
		} else {
			switch (env.type) {
                case 5:
                    needMark = false;
                    SpokenPkRecordActivity.start(context);
                    break;
                case 6:
                    needMark = false;
                    break;
                case 7:
                    ClassMessageActivity.start(context);
                    break;
                case 8:
                    String payUrl = "https://guardian.portal.example/paycenter/index.html";
                    CommonWebViewActivity.start(context, payUrl, true);
                    break;
                case 9:
                    String url = "https://student-portal.example/hongbao/hb.html";
                    CommonWebViewActivity.start(context, url, true);
                    break;
                case 10:
                    StarHonourHelper.openStarHonour(context, OwnApplicationLike.getUserId());
                    break;
                case 11:
                    FrameActivity.startAtFragment(context, 1);
                    break;
                case 12:
                    needMark = false;
                    try {
                        UserDubActivity.start(context, Integer.valueOf(env.remark));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    needMark = false;
                    EventBus.getDefault().post(new MessageReadEvent(MessageReadType.Read_One_System_Msg));
                    MsgDetailActivity.start(context, env);
                    break;
            }
		}
		// 有未读消息时，将该类型的消息全部标记为已读
		if (getUnreadCount(context) > 0 && needMark) {
			RequestSender.send(ReadAllMessagesRequest.readAllMessages(env.type), new RequestCallback() {
				@Override
				public void onSuccess(Request req, Response response) {
					EventBus.getDefault().post(new MessageReadEvent(MessageReadType.Read_All_Type_Msg, env.type));
				}

				@Override
				public void onFailure(Request req, String failedInfo) {
					EventBus.getDefault().post(new MessageReadEvent(MessageReadType.Read_All_Type_Msg, env.type));
				}
			});
		}
	}

	private static int getUnreadCount(Context ctx) {
		int count = 0;
		MessageEn.MsgReadInfo info = (MessageEn.MsgReadInfo) AppPrefKeys.getObject(ctx, "KEY_ME_MESSAGE_INFO");
		if (null != info) {
			count = info.unread_count_1 + info.unread_count_5 + info.unread_count_6;
		}
		return count;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_message_main_activity);
		ViewUtils.inject(this);
		EventBus.getDefault().register(this);
		initComponentEvent();
		initComponentValue();
	}

	@Override
	public void initComponentEvent() {
		backButton.setOnClickListener(this);
		systemMsgLayout.setOnClickListener(this);
		pkMsgLayout.setOnClickListener(this);
		praiseMsgLayout.setOnClickListener(this);
		commentMsgLayout.setOnClickListener(this);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				switch (position) {
					case 0:
						systemMsgLayout.setSelected(true);
						pkMsgLayout.setSelected(false);
						commentMsgLayout.setSelected(false);
						praiseMsgLayout.setSelected(false);
						break;
					case 1:
						markPkMessagesRead();
						systemMsgLayout.setSelected(false);
						commentMsgLayout.setSelected(false);
						pkMsgLayout.setSelected(true);
						praiseMsgLayout.setSelected(false);
						break;
					case 2:
						markCommentRead();
						systemMsgLayout.setSelected(false);
						pkMsgLayout.setSelected(false);
						praiseMsgLayout.setSelected(false);
						commentMsgLayout.setSelected(true);
						break;
					case 3:
						markPraiseRead();
						systemMsgLayout.setSelected(false);
						pkMsgLayout.setSelected(false);
						commentMsgLayout.setSelected(false);
						praiseMsgLayout.setSelected(true);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void initComponentValue() {
		refreshBadges();
		viewPager.setAdapter(new MessagePagerAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(0);
		systemMsgLayout.setSelected(true);
		execute(RequestFactory.create(ApiRegistry.UNREAD_MESSAGE_COUNT_REQUEST), this);
	}

	private void markPkMessagesRead() {
		if (pkMsgCount.getVisibility() == View.VISIBLE) {
			MsgReadInfo readInfo = (MsgReadInfo) AppPrefKeys.getObject(this, "KEY_ME_MESSAGE_INFO");
			if (readInfo == null) {
				readInfo = new MsgReadInfo();
			} else {
				readInfo.unread_count_5 = 0;
			}
			AppPrefKeys.putObject(this, "KEY_ME_MESSAGE_INFO", readInfo);
			refreshBadges();
			execute(RequestFactory.create(ApiRegistry.READ_ALL_MESSAGES_REQUEST, 5), this);
		}
	}

	private void markCommentRead() {
		if (commentMsgCount.getVisibility() == View.VISIBLE) {
			MsgReadInfo readInfo = (MsgReadInfo) AppPrefKeys.getObject(this, "KEY_ME_MESSAGE_INFO");
			if (readInfo == null) {
				readInfo = new MsgReadInfo();
			} else {
				readInfo.unread_count_12 = 0;
			}
			AppPrefKeys.putObject(this, "KEY_ME_MESSAGE_INFO", readInfo);
			refreshBadges();
			execute(RequestFactory.create(ApiRegistry.READ_ALL_MESSAGES_REQUEST, 12), this);
		}
	}

	private void markPraiseRead() {
		if (praiseMsgCount.getVisibility() == View.VISIBLE) {
			MsgReadInfo readInfo = (MsgReadInfo) AppPrefKeys.getObject(this, "KEY_ME_MESSAGE_INFO");
			if (readInfo == null) {
				readInfo = new MsgReadInfo();
			} else {
				readInfo.unread_count_6 = 0;
			}
			AppPrefKeys.putObject(this, "KEY_ME_MESSAGE_INFO", readInfo);
			refreshBadges();
			execute(RequestFactory.create(ApiRegistry.READ_ALL_MESSAGES_REQUEST, 6), this);
		}
	}

	/**
	 * 更新小红点
	 */
	private void refreshBadges() {
		MsgReadInfo readInfo = (MsgReadInfo) AppPrefKeys.getObject(this, "KEY_ME_MESSAGE_INFO");
		if (readInfo == null) {
			readInfo = new MsgReadInfo();
			AppPrefKeys.putObject(this, "KEY_ME_MESSAGE_INFO", readInfo);
		}
		if (readInfo.unread_count_1 == 0) {
			systemMsgCount.setText("");
			systemMsgCount.setVisibility(View.INVISIBLE);
		} else {
			systemMsgCount.setText(" ");
			systemMsgCount.setVisibility(View.VISIBLE);
		}

		if (readInfo.unread_count_5 == 0) {
			pkMsgCount.setText("");
			pkMsgCount.setVisibility(View.INVISIBLE);
		} else {
			pkMsgCount.setText(" ");
			pkMsgCount.setVisibility(View.VISIBLE);
		}
		if (readInfo.unread_count_6 == 0) {
			praiseMsgCount.setText("");
			praiseMsgCount.setVisibility(View.INVISIBLE);
		} else {
			praiseMsgCount.setText(" ");
			praiseMsgCount.setVisibility(View.VISIBLE);
		}
		if (readInfo.unread_count_12 == 0) {
			commentMsgCount.setText("");
			commentMsgCount.setVisibility(View.INVISIBLE);
		} else {
			commentMsgCount.setText(" ");
			commentMsgCount.setVisibility(View.VISIBLE);
		}
	}

	public void onEventMainThread(MessageReadEvent event) {
		switch (event.type) {
			case Read_One_System_Msg:
				decrementSystemUnread();
				break;
			case Read_All_Type_Msg:
				execute(RequestFactory.create(ApiRegistry.UNREAD_MESSAGE_COUNT_REQUEST), this);
				break;
			default:
				break;
		}
	}

	/**
	 * 系统消息未读数红点-1
	 */
	private void decrementSystemUnread() {
		MsgReadInfo readInfo = (MsgReadInfo) AppPrefKeys.getObject(this, "KEY_ME_MESSAGE_INFO");
		if (null != readInfo) {
			readInfo.unread_count_1 = readInfo.unread_count_1 - 1;
			if (readInfo.unread_count_1 < 0) {
				readInfo.unread_count_1 = 0;
			}
			AppPrefKeys.putObject(this, "KEY_ME_MESSAGE_INFO", readInfo);
			refreshBadges();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_back:
				finish();
				break;
			case R.id.rl_system_msg:
				viewPager.setCurrentItem(0);
				break;
			case R.id.rl_pk_msg:
				viewPager.setCurrentItem(1);
				break;
			case R.id.rl_comment_msg:
				viewPager.setCurrentItem(2);
				break;
			case R.id.rl_praise_msg:
				viewPager.setCurrentItem(3);
				break;
			default:
				break;
		}
	}

	@Override
	public void onSuccess(Request request, Response response) {
		if (response.isSuccess()) {
			switch (request.getType()) {
				case ApiRegistry.UNREAD_MESSAGE_COUNT_REQUEST:
					MsgReadInfo msgReadInfo = (MsgReadInfo) response.getData();
					if (null != msgReadInfo) {
						//消息点数缓存
						AppPrefKeys.putObject(this, "KEY_ME_MESSAGE_INFO", msgReadInfo);
						refreshBadges();
					}
					break;
				default:
					break;
			}
		}
		hideLoadingDialog();
	}

	@Override
	public void onFailure(Request request, String failedInfo) {
		hideLoadingDialog();
	}

	/**
	 * 换页
	 */
	class MessagePagerAdapter extends FragmentPagerAdapter {

		MessagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (0 == position) {
				return MessageSysFragment.newInstance();
			} else if (1 == position) {
				return MessagePKFragment.newInstance(5);
			} else if (2 == position) {
				return MessagePKFragment.newInstance(12);
			} else {
				return MessagePKFragment.newInstance(6);
			}
		}

		@Override
		public int getCount() {
			return 4;
		}
	}


}
