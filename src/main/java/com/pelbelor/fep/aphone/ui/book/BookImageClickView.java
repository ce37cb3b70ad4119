/*
 * Shows one book page image in a vertical scroll view with a tappable overlay for each reading
 * region. Overlays are placed by scaling the page's coordinates by ratio = view width / page
 * width. Regions stay sorted by sort then id, and regions sharing a sort value form a group that
 * shares lesson, audio and text and is selected together. A separate highlight view animates from
 * the current region to the next; when it ends, pendingEntity becomes currentEntity and control
 * passes to the manager's current strategy. Taps, playback completion and lesson changes all go
 * through BookImageClickManager, so behaviour depends on the active strategy.
 */
package com.pelbelor.fep.aphone.ui.book;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nineoldandroids.animation.Animator;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.fep.aphone.entity.BookPageEntity;
import com.pelbelor.fep.aphone.util.RegionAnimator;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

/**
 * 教材图像点读界面<br/>
 * 包括：图像显示、点读框、翻译提示
 */
public class BookImageClickView extends ScrollView {

    private Context context;

    private SimpleDraweeView imageView;
    private LinearLayout translateLayout;// 翻译提示层
    private FrameLayout regionContainer;
    private View regionView;// 全文选中区域
    private RegionAnimator regionAnimator;// 选中区域动画

    private boolean animating;
    private MediaPlayerController mediaController;
    private int viewWidth;
    private int viewHeight;
    /**
     * Pixels per page unit, set once a page and a width are known. Every page coordinate passes
     * through scale() with it.
     */
    private float ratio;
    private BookPageEntity bookPage;

    /**
     * Kept sorted by sortRegions; index order here drives the next-region and next-recitation
     * searches.
     */
    private List<BookPageDataEntity> regions = new ArrayList<BookPageDataEntity>();// 点读区域集合

    /**
     * One overlay per region, keyed by entity. Strategies reach the overlays through
     * getRegionViewMap.
     */
    private HashMap<BookPageDataEntity, TextView> regionViews = new HashMap<BookPageDataEntity, TextView>();
    /**
     * The region treated as current. deselectRegion clears it, and the animation end listener
     * replaces it with pendingEntity.
     */
    private BookPageDataEntity currentEntity;
    private BookPageDataEntity pendingEntity; // 动画结束后要选中的区域

    private RegionClickListener clickListener;

    @SuppressWarnings("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 comes from showRegion after a 500 ms delay and is dropped if no region is
            // current by then. Message 1 re-runs scheduleInit, which keeps polling every 500 ms.
            if (msg.what == 0) {
                if (currentEntity == null) {
                    return;
                }
                // 0 表示显示当前view
                BookImageClickManager.getInstance().getStrategy().showCurrent(BookImageClickView.this);
            }
            if (msg.what == 1) {
                scheduleInit();
            }
        }
    };

    // 考试课程, 即当前需要背诵的课程
    private int examLesson = 0;


    public BookImageClickView(Context context) {
        super(context);
        init(context);
    }

    public BookImageClickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BookImageClickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.setVerticalScrollBarEnabled(false);
        LayoutInflater.from(context).inflate(R.layout.book_image_click_view, this, true);
        imageView = (SimpleDraweeView) findViewById(R.id.iv_image);
        translateLayout = (LinearLayout) findViewById(R.id.ll_translate);
        regionContainer = (FrameLayout) findViewById(R.id.fl_page_container);
        regionView = findViewById(R.id.rl_region);
        regionAnimator = new RegionAnimator();
        clickListener = new RegionClickListener();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.log("onSizeChanged", "onSizeChanged");
        // Only a width change rescales; a height-only change leaves viewHeight at its old value.
        // Before a page is set, the ratio stays unset and the overlays are left alone.
        if (viewWidth != w) {
            viewWidth = w;
            viewHeight = h;
            if (bookPage != null) {
                ratio = viewWidth * 1.0f / bookPage.width;
                updateRegionLayouts();// 更新区域布局
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setBookPage(BookPageEntity entity) {
        // Before the first layout pass the size is still zero, so the screen size is used for the
        // ratio and the image request. onSizeChanged corrects the ratio once the real width
        // arrives.
        if (viewWidth == 0 || viewHeight == 0) {
            viewWidth = DisplayUtils.getScreenWidth(context);
            viewHeight = DisplayUtils.getScreenHeight(context);
        }
        Log.e("setBookPage", "setBookPage");
        this.bookPage = entity;
        ratio = viewWidth * 1.0f / bookPage.width;
        // The image keeps the page's aspect ratio, so its height follows the same scale as the
        // overlays.
        imageView.setAspectRatio(bookPage.width * 1.0f / bookPage.height);
        String imageUrl = "";
        imageUrl = imageUrl + AppConfig.getImagePath(entity.image);
        // 加载图片
        ImageLoader.loadImage(imageView, imageUrl, viewWidth, viewHeight, false);
        // Regions are appended to any already present; clearRegions removes them.
        addRegions(bookPage.click_data);// 添加点读区域
    }

    public BookPageEntity getmBookPageEntity() {
        return bookPage;
    }

    public void setMediaPlayerController(MediaPlayerController controller) {
        mediaController = controller;
    }

    public void setExamLession(int lession) {
        this.examLesson = lession;
    }

    public void addRegions(List<BookPageDataEntity> list) {
        regions.addAll(list);
        // Sorting runs before the views are created, so overlays are added to the container in
        // sort order and groups already share their fields.
        sortRegions();
        Iterator<BookPageDataEntity> it = regions.iterator();
        while (it.hasNext()) {
            BookPageDataEntity region = it.next();
            addRegionView(region);
        }
        // 全文浮层置于最上层
        raiseRegionView(regionView);
    }

    public void clearRegions() {
        for (BookPageDataEntity region : regions) {
            removeRegionView(region);
        }
        regions.clear();
    }

    public void removeRegion(BookPageDataEntity region) {
        regions.remove(region);
        sortRegions();
        removeRegionView(region);
    }

    private void addRegionView(BookPageDataEntity region) {
        TextView view = new TextView(context);
        // Page coordinates become rounded pixels. With ratio 0.5, left 100 and right 300 give a
        // left margin of 50 and a width of 100.
        int width = Math.round(scale(region.right - region.left));
        int height = Math.round(scale(region.bottom - region.top));
        int top = Math.round(scale(region.top));
        int left = Math.round(scale(region.left));

        view.setGravity(Gravity.CENTER);

        // This LayoutParams is FrameLayout's, whose top-left gravity and margins place the overlay
        // at an absolute position inside regionContainer.
        LayoutParams params = new LayoutParams(width, height);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.leftMargin = left;
        params.topMargin = top;
        view.setLayoutParams(params);

        regionViews.put(region, view);
        regionContainer.addView(view);

        view.setBackgroundResource(R.drawable.read_common_region_selecter);
        // All overlays share one listener, which passes the tapped view to the manager;
        // findRegionByView maps it back to its region.
        view.setOnClickListener(clickListener);
    }

    private void removeRegionView(BookPageDataEntity region) {
        // The map entry is removed first, and the view it returns is then taken out of the
        // container.
        View view = regionViews.remove(region);
        regionContainer.removeView(view);
    }

    private void raiseRegionView(View view) {
        // Moves the view to the container's last child, so it draws above every region overlay.
        // Nothing happens when it is already last.
        if (regionContainer.indexOfChild(view) != regionContainer.getChildCount() - 1) {
            regionContainer.removeView(view);
            regionContainer.addView(view);
        }
    }

    // 按 sort 排序，sort 相同的区域共享课程、音频和文本
    public void sortRegions() {
        // Orders by sort and then by id within the same sort, so each group is contiguous and has
        // a fixed order.
        Collections.sort(regions, new Comparator<BookPageDataEntity>() {
            @Override
            public int compare(BookPageDataEntity lhs, BookPageDataEntity rhs) {
                return lhs.sort - rhs.sort != 0 ? lhs.sort - rhs.sort : (lhs.id - rhs.id);
            }
        });

        // 按照分组选择，然后再其中挑出一个赋予不等于0的值
        HashMap<Integer, List<BookPageDataEntity>> mp = new HashMap<Integer, List<BookPageDataEntity>>();
        // Buckets the sorted regions by sort value; each bucket keeps the sorted order.
        for (int i = 0; i < regions.size(); ++i) {
            BookPageDataEntity rs = regions.get(i);
            if (mp.get(rs.sort) == null) {
                ArrayList<BookPageDataEntity> lt = new ArrayList<BookPageDataEntity>();

                mp.put(rs.sort, lt);
            }
            mp.get(rs.sort).add(rs);

        }
        Iterator<Integer> iter = mp.keySet().iterator();
        while (iter.hasNext()) {

            List<BookPageDataEntity> mps = mp.get(iter.next());
            // Groups with one member are left untouched.
            if (mps.size() > 1) {

                String cns = null, ens = null;
                int lession = 0;
                long audioId = 0;
                // For each field the first usable value in group order wins: nonzero lesson and
                // audio ids, and non-empty texts. A group A(lesson 0, audio 12), B(lesson 5, audio
                // 0) ends with both members at lesson 5, audio 12.
                for (int i = 0; i < mps.size(); ++i) {
                    if (lession == 0 && mps.get(i).lesson_id != 0) {
                        lession = mps.get(i).lesson_id;
                    }
                    if (audioId == 0 && mps.get(i).audio_id != 0) {
                        audioId = mps.get(i).audio_id;
                    }
                    if (ens == null && !TextUtils.isEmpty(mps.get(i).english_text)) {
                        ens = mps.get(i).english_text;
                    }
                    if (cns == null && !TextUtils.isEmpty(mps.get(i).chinese_text)) {
                        cns = mps.get(i).chinese_text;
                    }
                }

                // Every member is overwritten, and the entities themselves change. A group with no
                // text at all ends with null texts on all members.
                for (int i = 0; i < mps.size(); ++i) {
                    mps.get(i).lesson_id = lession;
                    mps.get(i).audio_id = audioId;
                    mps.get(i).chinese_text = cns;
                    mps.get(i).english_text = ens;

                }
            }

        }
    }

    /**
     * Recomputes each overlay's size and margins with the current ratio. Every region must already
     * have an overlay in regionViews.
     */
    protected void updateRegionLayouts() {
        for (BookPageDataEntity region : regions) {
            int width = Math.round(scale(region.right - region.left));
            int height = Math.round(scale(region.bottom - region.top));
            int top = Math.round(scale(region.top));
            int left = Math.round(scale(region.left));
            // 根据点读坐标属性更新位置属性
            TextView view = regionViews.get(region);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            layoutParams.height = height;
            layoutParams.width = width;
            view.setLayoutParams(layoutParams);
        }
        if (!animating) {
            // When no animation runs, the highlight is moved within 10 ms to a 1×1 box near the
            // top left, away from any position computed with the old ratio.
            regionAnimator.animateLayout(regionView, 0, 0, 1, 1, 1, 1, 1, 1, null, 10);
        }
    }

    public float getRatio() {
        return ratio;
    }

    private float scale(float value) {
        return ratio * value;
    }

    public void selectRegion(BookPageDataEntity region) {
        // A region without an overlay is ignored. Otherwise its whole same-sort group is selected,
        // the region itself included.
        if (regionViews.get(region) != null) {
            regionViews.get(region).setSelected(true);
            // 反查当前选择的序号，如果存在同序号，则把同序号所有的都选中
            List<BookPageDataEntity> sortres = getSameSortRegions(region);
            if (sortres != null && sortres.size() > 0) {
                for (int i = 0; i < sortres.size(); ++i) {
                    View v = regionViews.get(sortres.get(i));
                    if (v != null) {
                        v.setSelected(true);
                    }
                }
            }
        }
    }

    public void deselectRegion() {
        if (currentEntity != null) {
            // This works from currentEntity, not from a parameter, and ends by clearing it. A
            // caller that still needs the old current region must read it first.
            regionViews.get(currentEntity).setSelected(false);

            // 反查当前选择的序号，如果存在同序号，则把同序号所有的都取消选中
            List<BookPageDataEntity> sortres = getSameSortRegions(currentEntity);
            if (sortres != null && sortres.size() > 0) {
                for (int i = 0; i < sortres.size(); ++i) {
                    View v = regionViews.get(sortres.get(i));
                    if (v != null) {
                        v.setSelected(false);
                    }
                }
            }

            currentEntity = null;
        }
    }

    public void showTranslate(BookPageDataEntity region) {
        if (region == null) {
            return;
        }
        TextView translate = (TextView) translateLayout.findViewById(R.id.tv_translate);

        // A blank Chinese text hides only the text view; the layout's own visibility is left as it
        // was.
        if (TextUtils.isEmpty(region.chinese_text) || TextUtils.isEmpty(region.chinese_text.trim())) {
            translate.setVisibility(View.GONE);
        } else {
            translate.setVisibility(View.VISIBLE);
            translate.setText(region.chinese_text.trim());
            LayoutParams lp = (LayoutParams) translateLayout.getLayoutParams();

            // Leaves 130 dp on each side and 30 dp above, so the width is the view width minus
            // those 260 dp.
            lp.leftMargin = DisplayUtils.dip2px(getContext(), 130);
            lp.topMargin = DisplayUtils.dip2px(getContext(), 30);
            lp.rightMargin = DisplayUtils.dip2px(getContext(), 130);
            lp.width = getWidth() - DisplayUtils.dip2px(getContext(), 260);
            translateLayout.setLayoutParams(lp);
            // After being shown, the layout is moved from its parent onto the root view so it
            // draws above the scroll content. hideTranslate only hides it there.
            translateLayout.setVisibility(View.VISIBLE);
            ((ViewGroup) translateLayout.getParent()).removeView(translateLayout);
            ((ViewGroup) getRootView()).addView(translateLayout);
        }
    }

    public void hideTranslate() {
        translateLayout.setVisibility(View.GONE);
    }

    @SuppressWarnings("deprecation")
    public void animateToRegion(BookPageDataEntity region) {
        // The target waits in pendingEntity until the animation ends. The start box is computed
        // from currentEntity before onAnimationStart deselects and clears it.
        pendingEntity = region;
        regionView.setSelected(true);
        regionView.setVisibility(View.VISIBLE);
        // 没有当前选中的区域时，从目标区域自身开始
        BookPageDataEntity startEntity = currentEntity != null ? currentEntity : region;
        float startX = scale(startEntity.left);
        float startY = scale(startEntity.top);
        float startWidth = scale(startEntity.right - startEntity.left);
        float startHeight = scale(startEntity.bottom - startEntity.top);
        float endX = scale(pendingEntity.left);
        float endY = scale(pendingEntity.top);
        float endWidth = scale(pendingEntity.right - pendingEntity.left);
        float endHeight = scale(pendingEntity.bottom - pendingEntity.top);
        regionAnimator.animateLayout(regionView, startX, startY, startWidth, startHeight, endX, endY, endWidth, endHeight, animationListener, 500);
        // Scrolls only if the target is not wholly on screen, and then puts its top at mid height.
        // With scrollY 0, height 800 and endY 900, it scrolls to 900 - 400 = 500.
        if ((endY + endHeight > getScrollY() + getHeight() || endY < getScrollY())) {
            regionAnimator.animateScroll(this, getScrollY(), endY - getHeight() / 2, 500);
        }
        // The end and cancel listeners read this flag, and updateRegionLayouts leaves the
        // highlight alone while it is true.
        animating = true;
    }

    @SuppressWarnings("deprecation")
    private void scrollToRegion(BookPageDataEntity region) {
        float startY = scale(region.top);
        float startHeight = scale(region.bottom - region.top);
        Logger.log("getScrollY", getScrollY() + "   " + getScrollX());
        // Centres on half the screen height rather than the view height. It sets currentEntity but
        // does not select the overlay.
        if ((startHeight + startY > getScrollY() + getHeight() || startY < getScrollY())) {
            regionAnimator.animateScroll(this, getScrollY(), startY - getResources().getDisplayMetrics().heightPixels / 2, 500);
        }
        currentEntity = region;
    }

    public int selectNextRecitation() {
        BookPageDataEntity entity = getNextRecitationEntity();
        if (entity == null) {
            deselectRegion();
            hideTranslate();
            currentEntity = null;
            return -1;
        }
        animateToRegion(entity);
        // The returned number is parsed from the target overlay's text, so that text must hold an
        // integer string here. -1 means no recitable region remains.
        return Integer.valueOf((String) regionViews.get(entity).getText());
    }


    public BookPageDataEntity getFristRegion() {
        if (regions == null || regions.size() == 0) {
            return null;
        }
        return regions.get(0);
    }

    public BookPageDataEntity getNextRegion() {
        // With no current region, indexOf gives -1, so the search starts at index 0 and returns
        // the first region. Otherwise it skips the rest of the current group and returns the first
        // region with another sort, or null at the end.
        int idx = regions.indexOf(currentEntity);
        while (idx < regions.size() - 1) {
            idx += 1;
            if (currentEntity == null) {
                return regions.get(idx);
            }
            if (regions.get(idx).sort != currentEntity.sort) {
                return regions.get(idx);
            }
        }
        return null;
    }

    public void playCurrentRegion() {
        if (currentEntity != null) {
            playRegion(currentEntity);
        } else {
            Logger.log("warning", "当前没有选中的区域！");
        }
    }

    public void playRegion(BookPageDataEntity region) {

        if (region == null || mediaController == null) {
            return;
        }
        MediaPlayerController.PlayCompleteListener listener = new MediaPlayerController.PlayCompleteListener() {
            @Override
            public void onComplete() {
                // On completion, the manager forwards to the strategy's moveNext for this view.
                BookImageClickManager.getInstance().resetView(BookImageClickView.this);
            }

        };
        mediaController.playFile(AppConfig.getAudioPath(region.audio_id), listener);
        // The lesson is sent to the strategy's onPageSelected as soon as playback starts, not when
        // it ends.
        notifyLesson(region.lesson_id);
    }

    public void stopPlayback() {
        if (mediaController != null) {
            mediaController.stop();
        }
    }

    private void notifyLesson(int lession) {
        BookImageClickManager.getInstance().dispatchLesson(lession);
    }

    public void reset() {
        // The animation is cancelled first, so the cancel listener clears its state before the
        // selection and translation are cleared.
        stopAnimation();
        deselectRegion();
        hideTranslate();
        stopPlayback();
    }

    public void clearSelection() {
        if (currentEntity != null) {
            // Unselects only the current overlay, not its group, and then selects the first
            // recitable region.
            regionViews.get(currentEntity).setSelected(false);
        }
        selectRecitationRegion();
    }

    public void selectRecitationRegion() {
        // Takes the first recitable region in sort order, selects its group, scrolls to it and
        // makes it current.
        for (BookPageDataEntity region : regions) {
            if (isRecitable(region)) {
                selectRegion(region);
                scrollToRegion(region);
                currentEntity = region;
                break;
            }
        }
    }

    public boolean hasMatchingLesson() {
        for (BookPageDataEntity region : regions) {
            // Same test as isRecitable. It is true if any region belongs to the exam lesson, or,
            // with no exam lesson, has any lesson at all.
            if ((region.lesson_id == examLesson && examLesson != 0) || region.lesson_id != 0 && examLesson == 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isAnimating() {
        return animating;
    }

    private class RegionClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            BookImageClickManager.getInstance().onRegionClick(BookImageClickView.this, v);
        }

    }

    private Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationEnd(Animator animation) {
            Logger.log("animation", "finish");
            // Skips the work when stopAnimation or a cancel has already cleared the animating
            // state.
            if (animating) {
                currentEntity = pendingEntity;
                pendingEntity = null;
                animating = false;
                regionView.setVisibility(View.GONE);
                // The strategy's showCurrent decides what to do with the region that is now
                // current.
                BookImageClickManager.getInstance().attachView(BookImageClickView.this);

            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Clears the previous region's selection and translation as the highlight starts to
            // move.
            deselectRegion();
            hideTranslate();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            Logger.log("animation", "cancel");
            regionView.setVisibility(View.GONE);
            currentEntity = null;
            pendingEntity = null;
            animating = false;

        }

    };

    public void stopAnimation() {
        // Does nothing when idle. Cancelling fires onAnimationCancel, and the media controller is
        // stopped and reset, so a controller must be set before any animation runs.
        if (animating) {
            regionAnimator.cancelAnimations();
            mediaController.stop();
            mediaController.reset();
            currentEntity = null;
            pendingEntity = null;
        }
    }


    public void scheduleInit() {
        // Polls every 500 ms until the view's tag equals "init", then shows the first region.
        if (getTag() != null && getTag().equals("init")) {
            showRegion(getFristRegion());
        } else {
            handler.sendEmptyMessageDelayed(1, 500);
        }

    }


    public void showRegion(BookPageDataEntity entity) {
        // Makes the region current right away. The strategy's showCurrent runs 500 ms later
        // through message 0, after the scroll animation.
        scrollToRegion(entity);
        handler.sendEmptyMessageDelayed(0, 500);
    }

    public boolean isPlaying() {
        if (mediaController != null) {

            // The controller reports whether audio is active; without a controller this returns
            // false.
            return mediaController.isActive();
        }
        return false;
    }

    public List<BookPageDataEntity> getRegions() {
        // Returns the live list. Changes made through it skip sortRegions and overlay creation.
        return regions;
    }

    public BookPageDataEntity getCurrentBoookEntity() {
        return currentEntity;
    }

    public void setCurrentBookEntity(BookPageDataEntity entity) {
        currentEntity = entity;
    }

    /**
     * Returns the live map that strategies use to restyle the overlays.
     */
    public HashMap<BookPageDataEntity, TextView> getRegionViewMap() {
        return regionViews;
    }

    // 根据view查找对应的region
    public BookPageDataEntity findRegionByView(View view) {
        // Linear search over all overlays; returns null when the view is not an overlay of this
        // page.
        Iterator<BookPageDataEntity> it = regionViews.keySet().iterator();
        while (it.hasNext()) {
            BookPageDataEntity region = it.next();
            if (regionViews.get(region).equals(view)) {
                return region;
            }
        }
        return null;
    }

    // 查询sort相同的region
    public List<BookPageDataEntity> getSameSortRegions(BookPageDataEntity region) {
        List<BookPageDataEntity> sortres = new ArrayList<BookPageDataEntity>();
        if (regions != null) {
            for (int i = 0; i < regions.size(); ++i) {
                // The result includes the given region itself when it is in the list, and is empty
                // when no region matches.
                if (regions.get(i).sort == region.sort) {
                    sortres.add(regions.get(i));
                }
            }
        }
        return sortres;
    }

    public BookPageDataEntity getNextRecitationEntity() {
        // With no current region the search starts at index 0. Only a region with a larger sort
        // than the current one is returned, so the rest of the current group is skipped.
        int start = regions.indexOf(currentEntity) + 1;
        for (int i = start; i < regions.size(); ++i) {
            if (isRecitable(regions.get(i))) {
                if (currentEntity == null) {
                    return regions.get(i);
                }
                if (currentEntity.sort < regions.get(i).sort) {
                    return regions.get(i);
                }

            }
        }
        return null;
    }

    public boolean isRecitable(BookPageDataEntity entity) {
        // examLesson is 0 until setExamLession is called. With examLesson 7 only lesson 7 passes;
        // with examLesson 0 any region with a nonzero lesson passes, such as lesson 3.
        return (entity.lesson_id == examLesson && examLesson != 0) || entity.lesson_id != 0 && examLesson == 0;
    }
}
