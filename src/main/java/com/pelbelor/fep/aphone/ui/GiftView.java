/*
 * Lays out gift items as pages of a swipeable pager, each page a two-row grid, and lets the user
 * select one by tapping it, which opens a bubble over that item with its name, price or count and
 * icon. Each grid adapter and click listener maps a cell position to the shared list index page *
 * (itemsPerRow * 2) + pos. The selection fields are shared by the click listener, the page scroll
 * listener and the popup's dismiss listener, so closing the bubble in any way also clears the
 * selection. setGiftData attaches the adapter; refreshData later swaps the list in place.
 */
package com.pelbelor.fep.aphone.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.viewpagerindicator.CirclePageIndicator;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.entity.mclass.GiftEntity;
import com.pelbelor.fep.aphone.entity.mclass.MyGiftEntity;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.utils.DisplayUtils;

/**
 * Generic over the item type T; only GiftEntity and MyGiftEntity items are bound, so for any other
 * type a recycled cell keeps whatever it last showed.
 */
public class GiftView<T>extends LinearLayout{
	private static final String TAG = "GiftView";
	/**
	 * A page holds two rows, so itemsPerRow * 2 is the page size used by every index calculation
	 * below.
	 */
	private int itemsPerRow;   //一行的item数量
	@ViewInject(R.id.vp_gift)
	private ViewPager pager;
	@ViewInject(R.id.indicator)
	private CirclePageIndicator indicator;
	private List<T> data;
	private GiftPagerAdapter pagerAdapter;
	/**
	 * Created lazily by createPopup and reused for every bubble; its child views are looked up
	 * again on each show.
	 */
	private PopupWindow popupWindow;
	/**
	 * Measured once when the popup is created and used to place the bubble over the tapped cell;
	 * later content changes do not update these sizes.
	 */
	private int popupWidth;
	private int popupHeight;
	private SimpleDraweeView iconView;
	/**
	 * Selected item; a tap on a cell sets it, and page turns, reset and any bubble dismissal set
	 * it back to null.
	 */
	private T currentItem;
	private GridView currentGrid;  //当前选中的grid
	/**
	 * Grids keyed by page index, kept so refreshData can notify each page's adapter; a re-created
	 * page replaces its earlier entry.
	 */
	private SparseArray<GridView> pageGrids = new SparseArray<>();
	
	public GiftView(Context context) {
		super(context);
		init(context);
	}

	public GiftView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	@SuppressLint("NewApi")
	public GiftView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	public void init(Context context) {
		inflate(getContext(),R.layout.mclass_gift_view, this);
		ViewUtils.inject(this);
		pagerAdapter = new GiftPagerAdapter();
		// n cells with n - 1 gaps must fit in the screen width minus 20dp, so n = (avail + space)
		// / (cell + space); e.g. width 1080px, space 20px, 20dp = 60px, cell 240px gives (1080 +
		// 20 - 60) / 260 = 4.
		itemsPerRow = (DisplayUtils.getScreenWidth(context) + getResources().getDimensionPixelSize(R.dimen.mclass_grid_space) -
					DisplayUtils.dip2px(context, 20.0F))
					/ (getResources().getDimensionPixelSize(R.dimen.mclass_grid_gift_width_height) + 
					getResources().getDimensionPixelSize(R.dimen.mclass_grid_space));
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// A drag of more than 5 pixels counts as a page turn; the dismissal also fires the
				// popup's dismiss listener, which clears the selection again.
				if (Math.abs(positionOffsetPixels) > 5) {  //翻页时清除选中并关闭气泡
					clearSelection();
					dismissPopup();
				}
			}
 			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	/**
	 * 绑定礼物数据
	 */
	public void setGiftData(List<T> datas) {
		this.data = datas;
		// The adapter is set before the indicator is attached so the indicator reads the new
		// list's page count.
		pager.setAdapter(pagerAdapter);
		indicator.setViewPager(pager);
	}
	
	/**
	 * 重置选中状态
	 */
	public void reset() {
		clearSelection();
		dismissPopup();
		currentItem = null;
	}

	/**
	 * 某一页的grid
	 */
	private GridView createGridForPage(int page) {
		GridView grid = new GridView(getContext());
		grid.setLayoutParams(new ViewPager.LayoutParams());
		grid.setColumnWidth(getResources().getDimensionPixelSize(R.dimen.mclass_grid_gift_width_height));
		grid.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.mclass_grid_space));
		grid.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		grid.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.mclass_grid_space));
		// AUTO_FIT with stretch mode 2 (STRETCH_COLUMN_WIDTH) fits as many columns as the width
		// allows and widens them to use the leftover space.
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(2);
		// 0xffffff has zero alpha, so the selector draws nothing.
		grid.setSelector(new ColorDrawable(0xffffff));  //防止选中按钮时的背景色
		GiftAdapter adapter = new GiftAdapter(page);
		// Registered before returning so refreshData can reach this page's adapter.
		pageGrids.append(page, grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new GiftItemClickListener(page));
		return grid;
	}
	
	/**
	 * 清除选中状态
	 */
	private void clearSelection() {
		currentItem = null;
		currentGrid = null;
	}

	/**
	 * 礼物adapter
	 */
	private class GiftAdapter extends BaseAdapter {
		/**
		 * Index of the page this adapter serves, not an item position.
		 */
		public int position;
		
		public GiftAdapter(int position) {
			this.position = position;
		}
		
		@Override
		public int getCount() {
			// A page is full while whole pages remain past it, otherwise it gets the remainder;
			// e.g. 19 items at 8 per page: pages 0 and 1 get 8 (19 / 8 = 2 > page), page 2 gets 19
			// % 8 = 3.
			return data.size() / (itemsPerRow * 2) > position ? itemsPerRow * 2
					: data.size() % (itemsPerRow * 2);
		}

		@Override
		public T getItem(int pos) {
			// Maps the cell into the shared list, e.g. page 2, pos 1, 8 per page gives index 17;
			// getItemId returns the same global index.
			return data.get(position * (itemsPerRow * 2) + pos);
		}

		@Override
		public long getItemId(int pos) {
			return position * (itemsPerRow * 2) + pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			GiftViewHolder holder = null;
			if(null == convertView) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.mclass_gift_item, null);
				holder = new GiftViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (GiftViewHolder) convertView.getTag();
			}
			if(getItem(pos) instanceof GiftEntity) {      //礼物
				bindGift(pos, holder, parent);
			} else if(getItem(pos) instanceof MyGiftEntity) {     //拥有的礼物
				bindMyGift(pos, holder, parent);
			}
			return convertView;
		}
		
		private void bindMyGift(int pos, GiftViewHolder holder, ViewGroup parent) {
			MyGiftEntity entity = (MyGiftEntity) this.getItem(pos);
			holder.iconView.setTag(entity);
			ImageLoader.display(holder.iconView, ImageLoader.toUri(entity.image_url));
			holder.coinText.setText("(" + entity.number + ")");
			// Owned gifts show a count in parentheses with no coin drawable.
			holder.coinText.setCompoundDrawables(null, null, null, null);
		}

		private void bindGift(int pos, GiftViewHolder holder, ViewGroup parent) {
			GiftEntity entity = (GiftEntity) this.getItem(pos);
			holder.iconView.setTag(entity);
			ImageLoader.display(holder.iconView, ImageLoader.toUri(entity.image_url));
			// Integer division by 100 drops the remainder, e.g. gold 250 shows 2.
			holder.coinText.setText(String.valueOf(entity.gold / 100));
		}

		/**
		 * ViewHolder
		 */
		private class GiftViewHolder {
			@ViewInject(R.id.sdv_gift_icon)
			private SimpleDraweeView iconView;
			@ViewInject(R.id.tv_coin)
			private TextView coinText;
		}
	}
	
	/**
	 * item点击事件
	 */
	private class GiftItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Page this grid belongs to, used to turn the clicked cell position into a list index.
		 */
		public int page;
		
		public GiftItemClickListener(int page) {
			this.page = page;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Tapping the item already selected does nothing; tapping another replaces both the
			// bubble and the selection.
			if(null == currentItem) {  //空的
				showGiftPopup(view, data.get(page * (itemsPerRow * 2) + position));
				// The selection is stored after showGiftPopup because that call dismisses any open
				// bubble, and the dismiss listener would otherwise wipe these fields.
				currentItem = data.get(page * (itemsPerRow * 2) + position);
				currentGrid = (GridView) parent;
			} else {      //已经有选中项
				// Compared with equals, so T's equals decides whether a tap repeats the selection.
				if(currentItem.equals(data.get(page * (itemsPerRow * 2) + position))) {  //选中项和点击项相同
					return;
				} else {     //不同
					clearSelection();
					showGiftPopup(view, data.get(page * (itemsPerRow * 2) + position));
					currentItem = data.get(page * (itemsPerRow * 2) + position);
					currentGrid = (GridView) parent;
				}
			}
		}
		
	}

	/**
	 * 展示气泡
	 */
	public void showGiftPopup(View view, T data) {
		// createPopup must run first so popupWindow exists; the dismiss then closes any bubble
		// left from an earlier tap.
		createPopup();
		dismissPopup();
		String iconUrl = null;
		long iconId = 0;
		iconView = (SimpleDraweeView) popupWindow.getContentView().findViewById(R.id.sdv_gift_icon);
		TextView nameText = (TextView) popupWindow.getContentView().findViewById(R.id.tv_gift_name);
		TextView coinText = (TextView) popupWindow.getContentView().findViewById(R.id.tv_coin);
		if(data instanceof GiftEntity)  {
			nameText.setText(((GiftEntity) data).name);
			iconId = ((GiftEntity) data).dynamic_image_id;
			iconUrl = ((GiftEntity) data).image_url;
			coinText.setText(String.valueOf(((GiftEntity) data).gold / 100));
		} else if(data instanceof MyGiftEntity) {
			iconId = ((MyGiftEntity) data).dynamic_image_id;
			iconUrl = ((MyGiftEntity) data).image_url;
			nameText.setText(((MyGiftEntity) data).name);
			coinText.setText("(" + ((MyGiftEntity) data).number + ")");
			coinText.setCompoundDrawables(null, null, null, null);
		}
		// A nonzero dynamic_image_id whose file is already on disk is shown from that local file
		// with animations auto-playing; otherwise the static image_url is loaded.
		if (iconId != 0 && FileUtils.exists(AppConfig.getImagePath(iconId))) {
			BaseControllerListener listener = new BaseControllerListener() {
				@Override
				public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
					onImageInfoReady(id, (ImageInfo) imageInfo, animatable);
				}

				public void onImageInfoReady(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
					if (imageInfo != null) {
						// Matches the view to the decoded image's shape, e.g. 200x100 gives 2.0;
						// the listener reads the iconView field, which holds the popup's single
						// icon view.
						iconView.setAspectRatio(imageInfo.getWidth() * 1.0f / imageInfo.getHeight());
					}
				}
			};
			AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(ImageLoader.getFileUri(AppConfig.getImagePath(iconId)))
					.setControllerListener(listener).setAutoPlayAnimations(true).build();
			iconView.setController(controller);
		} else {
			ImageLoader.display(iconView, ImageLoader.toUri(iconUrl));
		}
		// Centers the bubble on the cell, e.g. a 100px cell and a 160px bubble give an x offset of
		// -30, and lifts it by its own height so its bottom edge lines up with the cell's bottom.
		popupWindow.showAsDropDown(view, (view.getWidth() - popupWidth) / 2, -popupHeight);
	}

	/**
	 * 创建popup
	 */
	private void createPopup() {
		if(null == popupWindow){
			View contentView = LayoutInflater.from(getContext()).inflate(R.layout.mclass_gift_item_pop, null);
			contentView.findViewById(R.id.sdv_gift_icon).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dismissPopup();
				}
			});
			popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Not focusable and not outside-touchable, so touches elsewhere do not close it;
			// tapping its icon does.
			popupWindow.setFocusable(false);
			popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(com.velvalix.booksdk.R.color.transparent)));
			popupWindow.setOutsideTouchable(false);
			// measure(0, 0) passes UNSPECIFIED specs, giving the content's natural size before it
			// is ever shown.
			contentView.measure(0,0);
			popupWidth = contentView.getMeasuredWidth();
			popupHeight = contentView.getMeasuredHeight();
			//0.保存popup大小,供调用时使用
			//1.监听popup消失事件
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
				@Override
				public void onDismiss(){
					// Any dismissal, by icon tap, page turn, reset or a new bubble, drops the
					// selection.
					clearSelection();
				}
			});
		}
	}
	
	/**
	 * 关闭气泡
	 */
	private void dismissPopup() {
		if(null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	/**
	 * 礼物pager adapter
	 */
	private class GiftPagerAdapter extends PagerAdapter {
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return createPage(container,position);
		}

		@Override
		public int getCount() {
			// Item count over page size, rounded up, e.g. 19 items at 8 per page gives ceil(2.375)
			// = 3; 0 when no data is set.
			return null != data ? (int) Math.ceil(data.size() * 1.0f / (itemsPerRow * 2)) : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key.
			return view == object;
		}
		
		public View createPage(ViewGroup container, int position) {
			View view;
			if (null == data || data.size() == 0) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.gift_empty_view, container, false);
			}else {
				view = createGridForPage(position);
			}
			// PagerAdapter leaves adding the page to instantiateItem; destroyItem removes it
			// again.
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
	
	/**
	 * 刷新数据
	 */
	public void refreshData(List<T> datas) {
		this.data = datas;
		// The default getItemPosition keeps existing pages, so pages already built are not
		// recreated and their grid adapters are notified one by one below.
		pagerAdapter.notifyDataSetChanged();
		for(int i = 0; i < pageGrids.size(); i++) {
			((BaseAdapter) pageGrids.valueAt(i).getAdapter()).notifyDataSetChanged();
		}
		postInvalidate();
	}
	
	/**
	 * 获取当前选中的item
	 */
	public T getCurrentItem() {
		return currentItem;
	}
}
