/*
 * Shows a dialog that slides in from the bottom, where the user picks a gift for a classmate and
 * either gives it or asks for it, depending on the isSend argument. Gifts come from two lists:
 * shop gifts, and gifts the user already owns. Both are first read from the local DAOs and then
 * refreshed from the server by two chained requests, the gift list and then the user's own gifts.
 * A two-page adapter builds one GiftView per list and records it in pageViews, which the page
 * listener, sendGift and the refresh step all read by page index. Once both lists arrive, their
 * dynamic images are queued for download.
 */
package com.pelbelor.fep.aphone.fragment.mclass;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.dao.GiftDao;
import com.pelbelor.fep.aphone.dao.MyGiftDao;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.mclass.GiftEntity;
import com.pelbelor.fep.aphone.entity.mclass.MyGiftEntity;
import com.pelbelor.fep.aphone.entity.mclass.StudentRankEntity;
import com.pelbelor.fep.aphone.ui.GiftView;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.HackyViewPager;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseDialogFragment;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;

/**
 * @class describe 班级空间送礼物-对话框
 */
public class MclassGiftDialogFt extends BaseDialogFragment implements RequestCallback
{
	/**
	 * Key passed to DownloadManager.getInstance when the gifts' dynamic images are preloaded.
	 */
	private static final int GIFT_RESOURCE_ID = 637;

	@ViewInject(R.id.tv_gift_tip)
	private TextView tipText;
	@ViewInject(R.id.tv_user_coin)
	TextView coinText;
	@ViewInject(R.id.bt_gift)
	private Button giveButton;
	@ViewInject(R.id.tv_gift_shop)
	private TextView shopTab;
	@ViewInject(R.id.tv_my_gift)
	private TextView myGiftTab;
	@ViewInject(R.id.vp_gift)
	private HackyViewPager pager;
	@ViewInject(R.id.rl_loading)
	private RequestLoadingView loadingView;

	private Dialog dialog;
	/**
	 * True when the dialog gives a gift and false when it asks the student for one; read from the
	 * arguments in onCreate.
	 */
	private boolean isSend;
	private StudentRankEntity studentEntity;
	private List<GiftEntity> gifts;
	private List<MyGiftEntity> myGifts;
	private GiftPagerAdapter pagerAdapter;
	/**
	 * Page views keyed by pager position, where 0 is the shop list and 1 is the user's own gifts;
	 * filled in createPage and cleared in destroyItem.
	 */
	private SparseArray<GiftView> pageViews = new SparseArray<>();
	/**
	 * Gift picked by the last sendGift call, either a GiftEntity or a MyGiftEntity, kept so the
	 * result handlers can tell which kind was given or asked for.
	 */
	private Object selectedGift;
	/**
	 * Set only when the local gift cache was empty, so the adapter is attached and the loading
	 * view is used only after the server lists arrive.
	 */
	private boolean isInitialLoad;

	/**
	 * 初始化
	 */
	public static MclassGiftDialogFt newInstance(StudentRankEntity studentEntity, boolean isSend)
	{
		// Arguments go in a Bundle so onCreate can read them back, including when the fragment is
		// recreated by the system.
		MclassGiftDialogFt ft = new MclassGiftDialogFt();
		Bundle bundle = new Bundle();
		bundle.putSerializable("studentEntity", studentEntity);
		bundle.putBoolean("isSend", isSend);
		ft.setArguments(bundle);
		return ft;
	}

	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		isSend = getArguments().getBoolean("isSend");
		studentEntity = (StudentRankEntity) getArguments().getSerializable("studentEntity");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The dialog is built and wired only once; later calls return the same instance.
		if (dialog == null)
		{
			dialog = new Dialog(getActivity(), R.style.GiftDialog);
			dialog.setContentView(R.layout.mclass_gift_dialog);
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			// The window is sized to the full screen width and a fixed height of 300 dp, and it is
			// anchored to the bottom by the gravity above.
			dialog.getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels;
			dialog.getWindow().getAttributes().height = DisplayUtils.dip2px(getContext(), 300.0F);
			dialog.getWindow().setWindowAnimations(R.style.anim_slide_bottomin_bottomout);

			// Injection must run after setContentView and before the two init methods, because
			// they use the annotated fields.
			ViewUtils.inject(this, dialog.getWindow().getDecorView());

			initComponentEvent();
			initComponentValue();
		}
		return dialog;
	}

	@Override
	public void initComponentEvent()
	{
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				// Switching pages resets the GiftView on the page being left, and the tab
				// highlight follows the selected position.
				if (position == 0)
				{
					shopTab.setSelected(true);
					myGiftTab.setSelected(false);
					pageViews.get(1).reset();
				}
				else
				{
					shopTab.setSelected(false);
					myGiftTab.setSelected(true);
					pageViews.get(0).reset();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
		shopTab.setOnClickListener(this);
		myGiftTab.setOnClickListener(this);
		giveButton.setOnClickListener(this);

		// Swiping is switched off, so pages change only through the two tab clicks in onClick.
		pager.pagingEnabled = false;
	}

	@Override
	public void initComponentValue()
	{
		if (isSend)
		{
			tipText.setText(Html.fromHtml("选择下面的礼品赠送给 <font color='#FF6C00'>" + studentEntity.user_name + "</font>"));
			giveButton.setText("赠送");
		}
		else
		{
			tipText.setText(Html.fromHtml("选择下方礼品，让 <font color='#FF6C00'>" + studentEntity.user_name + "</font> 赏给我"));
			giveButton.setText("求赠送");
		}
		// The balance is shown as the stored gold value divided by 100.
		coinText.setText(Html.fromHtml("我的智慧币:<font color='#FF6C00'><big>" + OwnApplicationLike.getUserInfo().memberInfo.gold / 100 + "</big></font>"));
		shopTab.setSelected(true);

		pagerAdapter = new GiftPagerAdapter();

		gifts = GiftDao.getInstance().findAll();
		myGifts = MyGiftDao.getInstance().findAllGifts();
		// With no cached shop gifts, the pager gets no adapter yet and the loading view covers it
		// until both server lists have loaded; retry sends the gift-list request again.
		if (gifts == null || gifts.size() == 0)
		{
			loadingView.setBackgroundColor(getResources().getColor(com.velvalix.booksdk.R.color.white));

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadingView.findViewById(R.id.ll_loading).getLayoutParams();
			// The same params object, with a 50 dp top margin, is applied to both the loading
			// layout and the empty layout.
			lp.topMargin = DisplayUtils.dip2px(getContext(), 50.0F);
			loadingView.findViewById(R.id.ll_loading).setLayoutParams(lp);
			loadingView.findViewById(R.id.ll_empty).setLayoutParams(lp);

			loadingView.init(new RequestLoadingView.OnRetryListener()
			{
				@Override
				public void onRetry()
				{
					loadingView.showLoading("正在加载礼物，请稍候...");
					execute(RequestFactory.create(ApiRegistry.GIFT_LIST_REQUEST), MclassGiftDialogFt.this);
				}
			});
			loadingView.showLoading("正在加载礼物，请稍候...");
			isInitialLoad = true;
		}
		else
		{
			// With a cache, the pages show stored data at once and the request below only
			// refreshes them.
			pager.setAdapter(pagerAdapter);
			pagerAdapter.notifyDataSetChanged();
		}
		// This request runs in both cases; its success handler chains the request for the user's
		// own gifts.
		execute(RequestFactory.create(ApiRegistry.GIFT_LIST_REQUEST), MclassGiftDialogFt.this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.bt_gift:
			sendGift();
			break;
		case R.id.tv_gift_shop:
			pager.setCurrentItem(0);
			break;
		case R.id.tv_my_gift:
			pager.setCurrentItem(1);
			break;
		}
	}

	@SuppressWarnings("all")
	private void sendGift()
	{
		// A user can't give a gift to, or ask for one from, their own account.
		if (OwnApplicationLike.getUserId() == studentEntity.uid)
		{
			toast("自己不能赠送给自己哦");
			return;
		}

		// Reads the selection from the GiftView of the page currently shown.
		selectedGift = pageViews.get(pager.getCurrentItem()).getCurrentItem();
		if (selectedGift == null)
		{
			toast("当前没有选中礼物哦");
			return;
		}

		// Type 1 marks a shop gift and type 2 a gift the user already owns. Only shop gifts are
		// checked against the coin balance, and only when sending.
		int type = 1;
		int id = -1;
		if (selectedGift instanceof GiftEntity)
		{
			id = ((GiftEntity) selectedGift).id;
			if (OwnApplicationLike.getUserInfo().memberInfo.gold < ((GiftEntity) selectedGift).gold && isSend)
			{
				toast("智慧币不足，无法购买赠送哦");
				return;
			}
		}
		else if (selectedGift instanceof MyGiftEntity)
		{
			id = ((MyGiftEntity) selectedGift).id;
			type = 2;
		}

		if (isSend)
		{
			showLoadingDialog();
			execute(RequestFactory.create(ApiRegistry.GIVE_GIFT_REQUEST, studentEntity.uid, type, id, 1), MclassGiftDialogFt.this);
		}
		else
		{
			showLoadingDialog();
			// Asking passes only the student and the gift id, without the type.
			execute(RequestFactory.create(ApiRegistry.ASK_GIFT_REQUEST, studentEntity.uid, id), MclassGiftDialogFt.this);
		}
	}

	@Override
	public void onSuccess(Request request, Response response)
	{
		if (response.isSuccess())
		{
			hideLoadingDialog();
			switch (request.getType())
			{
			case ApiRegistry.GIFT_LIST_REQUEST:
				// The list is saved to the DAO so the next opening of the dialog can show it from
				// cache.
				gifts = (List<GiftEntity>) response.getData();
				GiftDao.getInstance().saveOrUpdateAll(gifts);
				// The user's own gifts are fetched only after the shop list succeeds, so both
				// lists are assigned by the time MY_GIFT_REQUEST succeeds.
				execute(RequestFactory.create(ApiRegistry.MY_GIFT_REQUEST, OwnApplicationLike.getUserId()), this);
				break;
			case ApiRegistry.MY_GIFT_REQUEST:
				myGifts = (List<MyGiftEntity>) response.getData();
				MyGiftDao.getInstance().saveOrUpdateAll(myGifts);

				// On the first load the adapter is attached now, which creates both pages from the
				// fresh lists; otherwise the existing pages are updated in place.
				if (isInitialLoad)
				{
					pager.setAdapter(pagerAdapter);
					pagerAdapter.notifyDataSetChanged();
					loadingView.updateEmptyState(gifts, "商品列表为空");
				}
				else
				{
					pageViews.get(0).refreshData(gifts);
					pageViews.get(1).refreshData(myGifts);
				}

				// 预下载礼物的动态图片
				preloadResources();
				break;
			case ApiRegistry.GIVE_GIFT_REQUEST:
				GiftRequestSuccessDialogFt.newInstance(2).showDialog(getActivity());
				// Only gifts bought with coins change the balance, so the user info is refreshed
				// just for them.
				if (!(selectedGift instanceof MyGiftEntity))
				{
					UserSessionManager.refreshUserInfo();
				}
				dismiss();

				if (selectedGift != null)
				{
					if (selectedGift instanceof GiftEntity)
					{
						GiftEntity temp = (GiftEntity) selectedGift;
						com.umeng.f.a_2.a(getActivity(), "give_gift", "gift_id", "" + temp.id, "gift_gold", "" + temp.gold);
					}
					else if (selectedGift instanceof MyGiftEntity)
					{
						MyGiftEntity temp = (MyGiftEntity) selectedGift;
						com.umeng.f.a_2.a(getActivity(), "give_gift", "gift_id", "" + temp.id, "gift_gold", "无");
					}
				}
				break;
			case ApiRegistry.ASK_GIFT_REQUEST:
				GiftRequestSuccessDialogFt.newInstance(1).showDialog(getActivity());
				if (selectedGift != null)
				{
					if (selectedGift instanceof GiftEntity)
					{
						GiftEntity temp = (GiftEntity) selectedGift;
						com.umeng.f.a_2.a(getActivity(), "pray_gift", "gift_id", "" + temp.id, "gift_gold", "" + temp.gold);
					}
					else if (selectedGift instanceof MyGiftEntity)
					{
						MyGiftEntity temp = (MyGiftEntity) selectedGift;
						com.umeng.f.a_2.a(getActivity(), "pray_gift", "gift_id", "" + temp.id, "gift_gold", "无");
					}
				}
				dismiss();
				break;
			}
		}
		else
		{
			hideLoadingDialog();
			switch (request.getType())
			{
			case ApiRegistry.GIFT_LIST_REQUEST:
				// Load errors appear in the loading view only on the initial load; when cached
				// data is shown they are not displayed.
				if (isInitialLoad)
				{
					loadingView.showTip(response.getMessage());
				}
				break;
			case ApiRegistry.MY_GIFT_REQUEST:
				if (isInitialLoad)
				{
					loadingView.showTip(response.getMessage());
				}
				break;
			case ApiRegistry.GIVE_GIFT_REQUEST:
				toast(response.getMessage());
				break;
			}
		}
	}

	@Override
	public void onFailure(Request request, String error)
	{
		hideLoadingDialog();
		switch (request.getType())
		{
		case ApiRegistry.GIFT_LIST_REQUEST:
			if (isInitialLoad)
			{
				loadingView.showTip(error);
			}
			break;
		case ApiRegistry.MY_GIFT_REQUEST:
			if (isInitialLoad)
			{
				loadingView.showTip(error);
			}
			break;
		case ApiRegistry.GIVE_GIFT_REQUEST:
			toast(error);
			break;
		}
	}

	/**
	 * Collects the dynamic images of both lists into one batch and starts a single download if any
	 * were added. It runs only after both lists have been assigned in onSuccess.
	 */
	private void preloadResources()
	{
		ArrayList<ResourceFileEn> list = new ArrayList<>();
		for (GiftEntity en : gifts)
		{
			addResource(list, en.dynamic_image_id, en.dynamic_image_url);
		}
		for (MyGiftEntity en : myGifts)
		{
			addResource(list, en.dynamic_image_id, en.dynamic_image_url);
		}
		if (list.size() != 0)
		{
			DownloadManager.getInstance(GIFT_RESOURCE_ID).enableAutoRelease().startDownload(list, getActivity());
		}
	}

	/**
	 * Adds a ResourceFileEn only when the image id is non-zero, so gifts without a dynamic image
	 * are skipped; size is left at 0 and type is set to 1.
	 */
	private void addResource(ArrayList<ResourceFileEn> list, long id, String url)
	{
		if (id != 0)
		{
			ResourceFileEn en = new ResourceFileEn();
			en.id = id;
			en.url = url;
			en.size = 0;
			en.type = 1;
			list.add(en);
		}
	}

	/**
	 * Fixed two-page adapter whose pages are built on demand from the current gifts and myGifts
	 * fields.
	 */
	private class GiftPagerAdapter extends PagerAdapter
	{
		@Override
		public boolean isViewFromObject(View view, Object tag)
		{
			// Each page object returned by instantiateItem is its own view.
			return view == tag;
		}

		@Override
		public int getCount()
		{
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			return createPage(container, position);
		}

		public View createPage(ViewGroup container, int position)
		{
			GiftView view;
			if (position == 0)
			{
				view = new GiftView<GiftEntity>(getContext());
				view.setGiftData(gifts);
			}
			else
			{
				view = new GiftView<MyGiftEntity>(getContext());
				view.setGiftData(myGifts);
			}
			// Registers the page so the listener, sendGift and the refresh step can reach it by
			// position.
			pageViews.append(position, view);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
			// Dropping the entry keeps pageViews from holding a view that is no longer attached to
			// the pager.
			pageViews.remove(position);
		}
	}

}
