/*
 * Stores course ads per type in a local table, decides when the stored ad is due, refreshes ads
 * from the server, and shows a full-screen promotion dialog whose tap opens an in-app screen, a
 * web view or the system browser. A call to showAd reads the first stored ad of a type through
 * getValidAd. If that ad is due and the flow came back from a request or carries the sentinel show
 * time, the dialog appears and markAdShown records the time. Otherwise loadAdsFromServer runs, and
 * its callback saves or clears the rows before re-entering showAdInternal with fromRequestCallback
 * true. Request pacing is tracked by IntervalUtil under key 200 plus the ad type.
 */
package com.pelbelor.fep.aphone.dao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.activity.course.UnitPartListActivity;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.activity.feedback.FeedbackMainActivity;
import com.pelbelor.fep.aphone.activity.mclass.ClassMainActivity;
import com.pelbelor.fep.aphone.activity.mclass.ClassMessageActivity;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoFragmentActivity;
import com.pelbelor.fep.aphone.activity.me.ChooseClassActivity;
import com.pelbelor.fep.aphone.activity.me.MeSettingActivity;
import com.pelbelor.fep.aphone.activity.me.MeUserInfoActivity;
import com.pelbelor.fep.aphone.activity.study.PaperTestActicity;
import com.pelbelor.fep.aphone.activity.study.ReadBookActivity;
import com.pelbelor.fep.aphone.activity.study.ReadBookCampaignActivity;
import com.pelbelor.fep.aphone.activity.study.SpokenMainActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.entity.JumpOpEntity;
import com.pelbelor.fep.aphone.entity.course.CourseAdEntity;
import com.pelbelor.fep.aphone.event.TabEvent;
import com.pelbelor.fep.aphone.util.IntervalUtil;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.JumpOpHandler;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.JsonHp;
import zhl.common.utils.Logger;

public class CourseAdDao extends BaseDao<CourseAdEntity> {
    /**
     * Created on the first getInstance call. The constructor is private, so every caller shares
     * this one DAO.
     */
    private static CourseAdDao instance;

    private CourseAdDao() {
        super(CourseAdEntity.class);
    }

    public static CourseAdDao getInstance() {
        if (instance == null) {
            instance = new CourseAdDao();
        }
        return instance;
    }

    /**
     * 当跳转类型为INNER_JUMP 时，点击广告时跳转的操作类型
     */
    public static void dispatchAdAction(int jump_op_type, Activity activity) {
        // Maps a numeric jump code to a screen or tab switch. A code with no case does nothing.
        // Cases 2 and 6 also do nothing when the purview check fails, while case 3 falls back to
        // the member-required dialog.
        switch (jump_op_type) {
            case 1:
                CommonWebViewActivity.start(activity, "https://guardian.portal.example/paycenter/index.html", true);
                break;
            case 2:
                if (CoursePurview.hasPurview("ZHL_ORALTEST")) {
                    SpokenMainActivity.start(activity);
                }
                break;
            case 3:
                if (CoursePurview.hasPurview("ZHL_DIANDU_BOOK")) {
                    ReadBookActivity.launch(activity);
                } else if (CoursePurview.hasPurview("ZHL_DIANDU_EXERCISE")) {
                    ReadBookCampaignActivity.launch(activity);
                } else {
                    AppDialogs.showMemberRequiredDialog(activity, false, "ZHL_DIANDU_BOOK");
                }
                break;
            case 4:
                // A class_id of 0 gets the toast telling the user to join a class; any other value
                // opens the frame activity at fragment index 1.
                if (OwnApplicationLike.getUserInfo().class_id == 0){
                    CommonUtils.showToastMessage(activity,"你还未加入任何班级，赶快去“我”——“我的班级”中加入班级吧");
                }else {
                    FrameActivity.startAtFragment(activity, 1);
                }
                break;
            case 5:
                UnitPartListActivity.start(activity, 10);
                break;
            case 6:
                if (CoursePurview.hasPurview("ZHL_EXAMINATION")) {
                    PaperTestActicity.start(activity);
                }
                break;
            case 7:
                ClassMainActivity.start(activity);
                break;
            case 8:
                MeUserInfoActivity.start(activity);
                break;
            case 9:
                ChooseClassActivity.start(activity);
                break;
            case 10:
                MeSettingActivity.start(activity);
                break;
            case 11:
                FeedbackMainActivity.start(activity);
                break;
            case 12:
                // Cases 12 to 14 start no activity; they post a TabEvent on the default EventBus,
                // and whichever subscriber listens switches the tab.
                de.greenrobot.event.EventBus.getDefault().post(new TabEvent(TabEvent.TabType.Tab_Outward));
                break;
            case 13:
                de.greenrobot.event.EventBus.getDefault().post(new TabEvent(TabEvent.TabType.Tab_Junior));
                break;
            case 14:
                de.greenrobot.event.EventBus.getDefault().post(new TabEvent(TabEvent.TabType.Tab_Teacher));
                break;
            case 15:
                StudentInfoFragmentActivity.start(activity,OwnApplicationLike.getUserId());
                break;
            case 16:
                // With no class, user info is refreshed before the class chooser opens; otherwise
                // the class message screen opens.
                if (OwnApplicationLike.getUserInfo().class_id==0) {
                    UserSessionManager.refreshUserInfo();
                    ChooseClassActivity.start(activity);
                }else{
                    ClassMessageActivity.start(activity);
                }
                break;
        }
    }

    /**
     * Treats the whole list as one type, taken from its first element. Rows already stored for
     * that type are replaced by the new list. A null or empty list changes nothing, and a
     * DbException is only printed.
     */
    public void saveAds(List<CourseAdEntity> courseAds) {
        try {
            if (courseAds != null && courseAds.size() > 0) {
                List<CourseAdEntity> tempAds = findAllByType(courseAds.get(0).type);
                if (tempAds != null && tempAds.size() > 0) {
                    CourseAdEntity cacheAd = tempAds.get(0);
                    for (CourseAdEntity ad : courseAds) {
                        // Copies the show time of the first cached ad onto every new ad. The
                        // interval measured in getValidAd then continues from the last real
                        // showing rather than from whatever the server data carries.
                        ad.last_show_time = cacheAd.last_show_time;
                    }
                    deleteAds(tempAds);
                }
                super.saveOrUpdateAll(courseAds);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据类型获取符合条件的广告，并将广告实体返回
     * 这里需要注意的是，每次显示的是后台返回的广告实体列表中的第一条
     */
    public CourseAdEntity getValidAd(int type) {
        CourseAdEntity ad = findFirstByType(type);
        // An ad is withheld when it is missing, has no image, has a non-positive interval, or was
        // shown too recently. Example: with interval_time 3600 and last_show_time at now minus
        // 1000, the difference 1000 is less than 3600, so null is returned; at now minus 4000 the
        // ad is returned. A negative sentinel such as -100123 makes the difference larger than now
        // itself.
        if (ad == null
                || TextUtils.isEmpty(ad.image_url)
                || ad.interval_time <= 0
                || Math.abs(currentTimeSeconds() - ad.last_show_time) < ad.interval_time) {
            return null;
        }
        return ad;
    }

    /**
     * 显示过广告以后，记住最后显示的时间
     */
    public void markAdShown(CourseAdEntity ad) {
        if (ad != null) {
            // The time is stored in whole seconds, matching the units that getValidAd compares
            // against interval_time.
            ad.last_show_time = currentTimeSeconds();
            try {
                super.saveOrUpdate(ad);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据广告类型从服务器获取广告，并依据返回内容决定是否保存或清空本地广告
     * 若activity为null，则此方法不会弹框
     */
    private void loadAdsFromServer(final BaseActivity activity, final int type) {
        // The ad type is the request parameter. Both callbacks record the call time for key 200
        // and this type, then re-enter showAdInternal only when an activity was given. On failure,
        // nothing is recorded without an activity.
        RequestSender.send(RequestFactory.create(ApiRegistry.COURSE_AD_REQUEST, type),
                new RequestCallback() {
                    @Override
                    public void onSuccess(Request request, Response response) {
                        if (response.isSuccess()) {
                            // The unchecked cast relies on the request's parser returning a list
                            // of CourseAdEntity for this API.
                            List<CourseAdEntity> courseAds = (List<CourseAdEntity>) response.getData();
                            if (courseAds == null || courseAds.isEmpty()) {
                                // A successful response with no ads clears the local rows of this
                                // type, so getValidAd then returns null. A non-success response
                                // leaves the rows untouched.
                                deleteByType(type);
                                Logger.log("暂无广告");
                            } else {
                                getInstance().saveAds(courseAds);
                            }
                        }
                        IntervalUtil.markApiCalledFor(200, type);
                        if (activity != null) {
                            // Passing true makes showAdInternal show a due ad at once instead of
                            // starting another request.
                            showAdInternal(activity, type, true);
                        }
                    }

                    @Override
                    public void onFailure(Request request, String error) {
                        if (activity != null) {
                            IntervalUtil.markApiCalledFor(200, type);
                            showAdInternal(activity, type, true);
                        }
                    }
                });
    }

    /**
     * 获取当前时间戳，单位为秒
     */
    private int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Returns null both when no row matches and when the query throws. No ordering is applied, so
     * the row returned is whichever the query yields first.
     */
    public CourseAdEntity findFirstByType(int type) {
        CourseAdEntity firstAd = null;
        try {
            firstAd = super
                    .findFirst(Selector
                            .from(classT)
                            .where("type", "=", type));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return firstAd;
    }

    /**
     * Overridden only to swallow DbException, so callers need no try block.
     */
    @Override
    public void deleteAll() {
        try {
            super.deleteAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * The type is passed unchanged into the where clause. Failures are printed, not rethrown.
     */
    public void deleteByType(Object type) {
        try {
            delete(WhereBuilder.b("type", "=", type));
            Log.e("deleteByType", "success");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null on a DbException, and saveAds checks for null before using the result.
     */
    public List<CourseAdEntity> findAllByType(int type) {
        List<CourseAdEntity> courseAds = null;
        try {
            courseAds = super.findAll(Selector.from(classT)
                    .where("type", "=", type));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return courseAds;
    }

    public void deleteAds(List<CourseAdEntity> courseAds) {
        try {
            super.deleteAll(courseAds);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 对外调用获取广告实体，并显示
     */
    public void showAd(final BaseActivity activity, final int type) {
       showAdInternal(activity,type,false);
    }

    /**
     * Trace for a due ad with a normal show time and fromRequestCallback false: the request time
     * is marked and a fetch starts. Its callback saves the ads, carrying over last_show_time, then
     * calls back here with true, so the ad is shown and marked. When no ad is due, only the expiry
     * check below can start a fetch.
     */
    private void showAdInternal(BaseActivity activity, int type, boolean fromRequestCallback) {
        // 首先从DB中获取广告实体，并展示
        CourseAdEntity ad = getInstance().getValidAd(type);
        if (ad != null) {
            // -100123 为首次登录时标记的显示时间，此时直接显示
            if (fromRequestCallback || ad.last_show_time == -100123) {
                showPromotionDialog(activity, ad);
                getInstance().markAdShown(ad);
            } else {
                IntervalUtil.markApiCalledFor(200, type);
                loadAdsFromServer(activity, type);
            }
        }

        // 到达请求间隔时从服务器获取广告
        if (IntervalUtil.isApiExpiredFor(200, type)) {
            loadAdsFromServer(activity, type);
        }
    }

    private void showPromotionDialog(BaseActivity activity, final CourseAdEntity ad) {
        if (ad == null || TextUtils.isEmpty(ad.image_url)){
            return;
        }
        // Sized to the full screen and not cancelable by back or outside touch. Only the close
        // icon or a handled image tap dismisses it.
        final Dialog dialog = new Dialog(activity, R.style.TalkPauseDialog);
        dialog.getWindow().getAttributes().width = CommonUtils.getScreenWidth(activity);
        dialog.getWindow().getAttributes().height = CommonUtils.getScreenHeight(activity);
        dialog.setContentView(R.layout.dialog_main_promotion);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        ImageView closeView = (ImageView) dialog.findViewById(R.id.iv_close);
        SimpleDraweeView imgView = (SimpleDraweeView) dialog.findViewById(R.id.iv_img);
        // The image view and the close view are looked up from dialog_main_promotion after
        // setContentView, since both ids must exist in that layout.
        ImageLoader.display(imgView, ImageLoader.toUri(ad.image_url));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing 0 as jump_auto means any positive op_type is handled in handleAdClick.
                handleAdClick(activity, dialog, ad, 0);
            }
        });

        dialog.show();
    }

    //CourseAd 的点击事件
    private void handleAdClick(BaseActivity activity, Dialog dialog, CourseAdEntity ad, int jump_auto) {
        // A non-empty jump_op JSON takes priority over op_type. A parsed op_type of -1 skips the
        // jump but still dismisses. A parse exception skips the dismiss, so the dialog stays open.
        if (ad == null || dialog == null) return;
        if (!TextUtils.isEmpty(ad.jump_op)) {
            try {
                JumpOpEntity jumpEntity = JsonHp.getGson().fromJson(ad.jump_op, JumpOpEntity.class);
                if (jumpEntity != null && jumpEntity.op_type != -1) {
                    JumpOpHandler.jump(activity, jumpEntity, false);
                }
                dialog.dismiss();
            } catch (Exception e1) {
                // 返回错误，不处理
            }
        } else if (ad.op_type > jump_auto) {
            switch (ad.op_type) {
                case 1:
                    if (!TextUtils.isEmpty(ad.redirect_url)) {
                        try {
                            // For op_type 1, redirect_url holds a numeric jump code for
                            // dispatchAdAction, for example "4" opens the class fragment. A
                            // non-numeric value is ignored, and the dialog still closes.
                            int jump_middle = Integer.parseInt(ad.redirect_url);
                            dispatchAdAction(jump_middle, activity);
                        } catch (Exception e) {
                            // 服务器返回错误，不作处理
                        }
                    }
                    dialog.dismiss();
                    break;
                case 3:
                    if (!TextUtils.isEmpty(ad.redirect_url)) {
                        // Cases 3 and 7 both open the in-app web view and differ only in the
                        // boolean passed to start.
                        CommonWebViewActivity.start(activity, ad.redirect_url,true);
                    }
                    dialog.dismiss();
                    // 打开内置浏览器
                    break;
                case 4:
                    // 调用系统浏览器
                    if (!TextUtils.isEmpty(ad.redirect_url)) {
                        // Hands the URL to any app that handles ACTION_VIEW, usually the system
                        // browser.
                        Intent weChatIntent = new Intent();
                        weChatIntent.setAction(Intent.ACTION_VIEW);
                        weChatIntent.setData(Uri.parse(ad.redirect_url));
                        activity.startActivity(weChatIntent);
                    }
                    dialog.dismiss();
                    break;
                // Case 6 only closes the dialog. Values 2, 5 or above 7 match no case and leave it
                // open.
                case 6:
                    dialog.dismiss();
                    break;
                case 7:
                    if (!TextUtils.isEmpty(ad.redirect_url)){
                        CommonWebViewActivity.start(activity, ad.redirect_url,false);
                    }
                    dialog.dismiss();
                    break;
            }
        }
    }
}
