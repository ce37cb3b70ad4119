/*
 * Runs either a first-run picture guide or a launch screen that may give way to a downloaded ad,
 * and then always hands off to WelcomeActivity. onCreate checks the stored "KEY_IS_FIRST_IN"
 * value. If it differs from OwnApplicationLike.NEED_UPDATE, a ViewPager of guide images is shown.
 * Otherwise a launch view is shown for 2.5 seconds while the type-5 ad list is fetched. An ad is
 * shown only once its image file exists locally, either already cached or after a DownloadManager
 * download that reports back through a LoadStateEvent. The shared handler drives both the launch
 * timeout and the ad's countdown, and onDestroy clears it.
 */
package com.pelbelor.fep.aphone.activity.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.viewpagerindicator.CirclePageIndicator;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.dao.CourseAdDao;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.CourseAdEntity;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.fragment.home.GuideFragment;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.CommonUtils;
import zhl.common.utils.DisplayUtils;
import com.pelbelor.fep.aphone.util.GuideHelper;
import com.pelbelor.fep.aphone.util.tinker.AppInitializer;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.utils.Logger;

/**
 * 功能：开机首次引导
 */
public class GuideActivity extends BaseActivity {


    /**
     * Starts the guide with default intent flags, so the caller's activity stays on the back
     * stack.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, GuideActivity.class);
        context.startActivity(intent);
    }

    @ViewInject(R.id.pager)
    private ViewPager viewPager;
    @ViewInject(R.id.indicator)
    private CirclePageIndicator pageIndicator;
    @ViewInject(R.id.ll_launch)
    private View launchView;
    @ViewInject(R.id.tv_skip)
    private TextView skipButton;
    @ViewInject(R.id.rl_ad)
    private RelativeLayout adLayout;
    @ViewInject(R.id.sdv_ad)
    private SimpleDraweeView adImage;
    @ViewInject(R.id.tv_pass)
    private TextView passButton;

    /**
     * Set to true for the guide pager and to false for the launch screen and the ad. It gates
     * onBackPressed and decides whether goToWelcome suppresses the transition animation.
     */
    private Boolean backEnabled; // 是否允许返回键
    private List<CourseAdEntity> adList;
    /**
     * Seconds left in the ad's skip countdown. It is shown as it stands before each decrement.
     */
    private int countdown = 3;

    /**
     * Ad whose image is being downloaded or shown. The LoadStateEvent handler uses it to know what
     * to display, and the ad click reads its jump_op.
     */
    private CourseAdEntity pendingAd;

    /**
     * Message 0 ticks the ad countdown once per second. Starting from 3, the button reads 3, 2, 1
     * and then 0, and at 0 goToWelcome runs, about three seconds after the first tick.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    passButton.setText("跳过(" + String.valueOf(countdown) + ")");
                    if (countdown > 0) {
                        countdown--;
                        handler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        goToWelcome();
                    }
                    break;
            }
        }
    };

    /**
     * Posted by showLaunchScreen as the no-ad timeout. showAd removes it so that a ad that appears
     * in time is not cut short.
     */
    Runnable jumpTask = new Runnable() {
        @Override
        public void run() {
            goToWelcome();
        }
    };

    /**
     * Drawable ids of the guide pages. The pager's page count and the "last page" checks both
     * depend on its length.
     */
    public int[] imageIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_guide_activity);
        ViewUtils.inject(this);
        initImages();
        // Registered before the ad request can start a download, so the LoadStateEvent that
        // reports the finished image can reach this activity.
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
        // Runs on every launch, not only on the ad path. A link query saved here keeps the ad
        // click from overwriting it later.
        saveOpenAdQuery();
        AppInitializer.fetchPatch(getApplication());
    }

    // 存储广告链接
    private void saveOpenAdQuery() {
        // Only a VIEW intent that carries data and a non-empty query is stored. A plain launch
        // leaves any earlier value in place.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null) {
            String query = getIntent().getData().getQuery();
            if (!TextUtils.isEmpty(query)) {
                AppPrefKeys.putString(this, "KEY_OPEN_AD_INFO", query);
            }
        }
    }

    private void initImages() {
        // The fourth guide image differs depending on which application package is running. Both
        // arrays hold five pages.
        if ("com.pelbelor.qlyy.aphone".equals(getPackageName())) {
            imageIds = new int[]{R.drawable.guide_img_1, R.drawable.guide_img_2, R.drawable.guide_img_3, R.drawable.guide_img_5, R.drawable.guide_img_8};
        } else {
            imageIds = new int[]{R.drawable.guide_img_1, R.drawable.guide_img_2, R.drawable.guide_img_3, R.drawable.guide_img_9, R.drawable.guide_img_8};
        }
    }

    @Override
    public void initComponentEvent() {
        skipButton.setOnClickListener(this);
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Pages 0 and 1 hide the skip button. From page 2 on, it shows as "跳过", or as "进入"
                // on the final page.
                if (i > 1) {
                    skipButton.setVisibility(View.VISIBLE);
                    if (i == imageIds.length - 1) { // 最后一页显示“进入”
                        skipButton.setText("进入");
                        // Reaching the last page stores the current version name, just as
                        // skipGuide does. That stored value is what initComponentValue compares on
                        // the next launch.
                        AppPrefKeys.putString(GuideActivity.this, "KEY_IS_FIRST_IN", CommonUtils.getVersionName(GuideActivity.this));
                    } else {
                        skipButton.setText("跳过");
                    }
                } else {
                    skipButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void initComponentValue() {
        // DisplayUtils is initialized here when needed, because this may be the first screen to
        // use it.
        if (!DisplayUtils.isInitialized(this)) {
            DisplayUtils.init(GuideActivity.this);
        }

        pageIndicator.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        launchView.setVisibility(View.GONE);
        adLayout.setVisibility(View.GONE);

        String isFirst = AppPrefKeys.getString(this, "KEY_IS_FIRST_IN");
        // When the stored value differs from NEED_UPDATE the guide pager is shown. When it is
        // equal, the launch screen and the ad check run instead.
        if (!OwnApplicationLike.NEED_UPDATE.equals(isFirst)) {
            backEnabled = true;
            viewPager.setAdapter(new GuidePagerAdapter(getSupportFragmentManager()));
            pageIndicator.setViewPager(viewPager);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Seven seconds after the guide appears, the tips overlay is added to the
                    // decor view, but only if the user has not left the first page.
                    if (viewPager.getCurrentItem() == 0) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        GuideHelper.showImageTipsGuide(GuideActivity.this, (ViewGroup) GuideActivity.this.getWindow().getDecorView(), lp);
                    }
                }
            }, 7000);
        } else {
            // The ad request starts before the launch screen's timeout is posted. A fast response
            // can still replace the launch view before jumpTask fires.
            loadAdList();
            showLaunchScreen();
        }
    }

    // 显示欢迎页面(无广告时)
    private void showLaunchScreen() {
        backEnabled = false;
        pageIndicator.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        adLayout.setVisibility(View.GONE);
        launchView.setVisibility(View.VISIBLE);
        // Unless showAd removes jumpTask first, the app moves on to WelcomeActivity after 2.5
        // seconds.
        handler.postDelayed(jumpTask, 2500);
    }

    // 显示欢迎页面(有广告时)
    private void showAd(CourseAdEntity ad) {
        if (ad != null) {
            // Nothing happens unless the image already exists at the download path built from the
            // ad's image_url. Without the file, the launch-screen timeout stays in charge.
            File file = new File(DownloadManager.getFinalPath(1, 0L, ad.image_url));
            if (file.exists()) {
                pendingAd = ad;
                handler.removeCallbacks(jumpTask);
                backEnabled = false;
                Uri uri = Uri.fromFile(file);
                adLayout.setVisibility(View.VISIBLE);
                pageIndicator.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                launchView.setVisibility(View.GONE);
                adImage.setImageURI(uri);
                adImage.setOnClickListener(this);
                passButton.setOnClickListener(this);

                // The ad is marked as shown before the countdown starts. The list from this
                // response is then saved through the same dao that loadAdList's findFirstByType(5)
                // reads on later launches.
                CourseAdDao.getInstance().markAdShown(ad);
                handler.sendEmptyMessage(0);
                CourseAdDao.getInstance().saveAds(adList);
            }
        }
    }

    private void loadAdList() {
        execute(RequestFactory.create(ApiRegistry.COURSE_AD_REQUEST, 5), new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {

                if (response.isSuccess()) {
                    // The stored type-5 ad is read before the new list is taken, so that the two
                    // image URLs and the last show time can be compared.
                    CourseAdEntity myAdData = CourseAdDao.getInstance().findFirstByType(5);
                    adList = (List<CourseAdEntity>) response.getData();
                    // Only the first ad in the response is used, and only if it has an image_url.
                    // An empty list, a null list or a failed response leaves the launch screen to
                    // time out.
                    if (adList != null && adList.size() > 0) {
                        final CourseAdEntity ad = adList.get(0);
                        if (ad != null && !TextUtils.isEmpty(ad.image_url)) { // 获取广告,找到最顶层的广告
                            if (myAdData != null && !TextUtils.isEmpty(myAdData.image_url)) {
                                // With the same image, the ad appears only after the interval has
                                // passed. It is shown straight away if the file is cached, or
                                // downloaded first if not. With a changed image, the old file is
                                // deleted and the new one downloaded.
                                if (ad.image_url.equals(myAdData.image_url)) {
                                    if (shouldShowAd(ad, myAdData)) { // 需要在此时显示类型的广告，判断其图片是否存在
                                        if (isAdImageCached(ad)) {
                                            showAd(ad);
                                        } else {
                                            downloadAd(ad, null);
                                        }
                                    }
                                } else {
                                    // 已经保存了广告，但广告的图片链接变了。就重新下载图片并更新广告信息,
                                    downloadAd(ad, myAdData);
                                }
                            } else {
                                // 还没保存过广告信息，下载图片并更新广告信息。
                                downloadAd(ad, null);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Request request, String msg) {

            }
        });
    }


    // 判断该时间段内是否需要显示广告
    private boolean shouldShowAd(CourseAdEntity ad, CourseAdEntity myAd) {
        // Seconds since the stored ad was last shown, compared with the new ad's interval_time.
        // For example, if it was shown 600 s ago and interval_time is 300, the ad is shown again.
        long intervalTime = System.currentTimeMillis() / 1000 - myAd.last_show_time;
        if (intervalTime >= ad.interval_time) {
            return true;
        }
        return false;
    }


    // 检查广告图片是否已缓存
    private boolean isAdImageCached(CourseAdEntity ad) {
        boolean result = false;
        if (ad != null && !TextUtils.isEmpty(ad.image_url)) {
            String imgPath = DownloadManager.getFinalPath(1, 0L, ad.image_url);
            File imgFile = new File(imgPath);
            result = imgFile.exists();
        }
        return result;
    }

    // 下载广告图片
    private void downloadAd(CourseAdEntity ad, CourseAdEntity myAdData) {
        if (!TextUtils.isEmpty(ad.image_url)) {
            // The previous ad's image file is removed only when the URL has changed. Same-URL
            // calls pass null here.
            if (myAdData != null) { // 删除之前保存的图片
                String oldPath = DownloadManager.getFinalPath(1, 0L, myAdData.image_url);
                File oldFile = new File(oldPath);
                if (oldFile.exists()) {
                    Logger.debug("删除旧图片" + oldFile.delete());
                }
            }

            List<ResourceFileEn> fileEnList = new ArrayList<>();
            ResourceFileEn fileEn = new ResourceFileEn();
            fileEn.url = ad.image_url;
            fileEn.size = 0L;
            fileEn.id = 0L;
            fileEn.type = 1;
            fileEnList.add(fileEn);
            // Set before the download starts, because the completion event carries no ad and
            // showAd(pendingAd) relies on this field.
            pendingAd = ad;
            // The download manager is chosen by the ad's type, and this activity is passed in as
            // the context.
            DownloadManager.getInstance(ad.type).startDownload(fileEnList, this);
        }
    }


    /**
     * Called on the main thread by EventBus. On success, showAd checks the file again, so a
     * missing file still shows nothing. A failure is only logged, and the launch timeout carries
     * on.
     */
    public void onEventMainThread(LoadStateEvent event) {
        if (event.state == LoadStateEvent.LoadState.SUCCESS) {
            showAd(pendingAd);
        } else if (event.state == LoadStateEvent.LoadState.FAILURE) {
            Logger.debug("下载失败");
        }
    }


    @Override
    public void onBackPressed() {
        // Back is ignored on the launch and ad screens, so the timed hand-off to WelcomeActivity
        // cannot be bypassed there.
        if (backEnabled) {
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_skip:
                skipGuide();
                break;
            case R.id.sdv_ad:
                handler.removeMessages(0);
                // The countdown is stopped first. The ad's jump_op is stored only when no link
                // query was saved at startup, so a link that opened the app takes priority over
                // the ad's target.
                if (TextUtils.isEmpty(AppPrefKeys.getString(this, "KEY_OPEN_AD_INFO"))) {
                    if (pendingAd != null && !TextUtils.isEmpty(pendingAd.jump_op)) {
                        AppPrefKeys.putString(this, "KEY_OPEN_AD_INFO", pendingAd.jump_op);
                    }
                }
                goToWelcome();
                break;
            case R.id.tv_pass:
                handler.removeMessages(0);
                goToWelcome();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // All pending countdown messages, jumpTask and the delayed tips runnable are dropped, so
        // none of them can run after the activity is destroyed.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
    }


    // 跳转欢迎页
    private void goToWelcome() {
        startActivity(new Intent(this, WelcomeActivity.class));
        // On the launch and ad paths, where back is disabled, the switch to WelcomeActivity
        // happens without a transition animation.
        if (!backEnabled) {
            overridePendingTransition(0, 0);
        }
        finish();
    }

    private void skipGuide() {
        // Skipping records the version name, just as the last page does, so the guide is not
        // offered again on the next launch.
        AppPrefKeys.putString(this, "KEY_IS_FIRST_IN", CommonUtils.getVersionName(this));
        goToWelcome();
    }

    private class GuidePagerAdapter extends FragmentPagerAdapter {
        GuidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The second flag is true only for the last page, and the third is true from the
            // fourth page (position 3) on.
            return GuideFragment.newInstance(imageIds[position], position == imageIds.length - 1, position > 2);
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

}
