/*
 * Settings screen that shows the installed version and whether a newer build exists, toggles the
 * Wi-Fi reminder preference, measures and clears downloaded book data, and opens the market page,
 * the about page, the share sheet and the exit dialog. onCreate injects the views and registers
 * with EventBus, then fills in values before wiring listeners. Replies to the version-info and
 * share-config requests come back through onSuccess or onFailure and are told apart by request
 * type. The static cacheSize is shared by refreshCacheSize, which computes it on a worker thread,
 * and clearCache, which sets it back to zero; both hand UI updates back through handler.post.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.qiyukf.unicorn.api.Unicorn;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.discover.WebViewActivity;
import com.pelbelor.fep.aphone.activity.home.WelcomeActivity;
import com.pelbelor.fep.aphone.api.GenericRequest;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.config.PageType;
import com.pelbelor.fep.aphone.dao.BookDownloadInfoDao;
import com.pelbelor.fep.aphone.dao.BookPageDao;
import com.pelbelor.fep.aphone.dao.BookVersionDao;
import com.pelbelor.fep.aphone.dao.ContentDao;
import com.pelbelor.fep.aphone.dao.DubDao;
import com.pelbelor.fep.aphone.dao.ResourceFileDao;
import com.pelbelor.fep.aphone.dialog.AppDialogs;
import com.pelbelor.fep.aphone.dialog.MeExitDialogfragment;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.event.LoginEvent;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.ui.SwitchView;
import com.pelbelor.fep.aphone.util.AwardUtil;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.RJReaderHelper;
import com.pelbelor.fep.aphone.util.ShareListener;
import com.pelbelor.fep.aphone.util.tinker.AppInitializer;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.share.ShareHelper;
import zhl.common.share.SocializeShareEntity;
import zhl.common.utils.PreferenceUtils;

/**
 * 设置
 */
public class MeSettingActivity extends ForegroundStatActivity implements RequestCallback {

    /** 缓存大小（兆） **/
    private static int cacheSize;

    @ViewInject(R.id.tv_back)
    private View backButton;

    @ViewInject(R.id.rl_setting_version)
    private RelativeLayout versionLayout;

    @ViewInject(R.id.tv_version)
    private TextView versionLabel;

    /**更新版本label**/
    @ViewInject(R.id.tv_version_value)
    private TextView versionValue;

    /**更新版本图标**/
    @ViewInject(R.id.iv_new)
    private ImageView newVersionBadge;

    @ViewInject(R.id.rl_about)
    private RelativeLayout aboutLayout;

    @ViewInject(R.id.rl_mark)
    private RelativeLayout markLayout;

    @ViewInject(R.id.rl_share)
    private RelativeLayout shareLayout;

    @ViewInject(R.id.rl_clear_cache)
    private RelativeLayout clearCacheLayout;

    @ViewInject(R.id.tv_cache_size)
    private TextView cacheSizeText;


    @ViewInject(R.id.tv_exit)
    private TextView exitText;

    @ViewInject(R.id.view_switch)
    private SwitchView wifiSwitch;

    /**
     * True only after the user taps the version row, so that "already latest" and failure messages
     * appear for that check but not for the automatic one started in initComponentValue.
     */
    private boolean checkingUpdate;

    /**
     * Built in initComponentEvent and passed to both ShareHelper calls in onSuccess, so sharing is
     * only possible after that method has run.
     */
    private UMShareListener shareListener;
    /**
     * Created in initComponentEvent and released in onDestroy; clearCache and the LOGIN_OUT
     * handler both call into it.
     */
    private RJReaderHelper readerHelper;

    public static void start(Context context) {

        Intent intent = new Intent(context, MeSettingActivity.class);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // activity, such as an application context; BaseActivity callers keep the current task.
        if (!(context instanceof BaseActivity)) {
            // 需要加这个标志，不然会报错
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_setting_activity);
        // Must run after setContentView, because the @ViewInject fields are looked up in the
        // inflated layout; the later steps use those fields.
        ViewUtils.inject(this);
        // Paired with the unregister in onDestroy; registration is what lets onEventMainThread
        // receive LoginEvent.
        EventBus.getDefault().register(this);

        // Values are filled in first, so the switch state and version text are set before any
        // listener is attached.
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        backButton.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        markLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        exitText.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);

        // Each direction updates the view, shows a toast and saves the choice through AppDialogs,
        // so initComponentValue reads the same setting next time.
        wifiSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(View v) {
                wifiSwitch.setOpened(true);
                toast("已开启wifi提示");
                AppDialogs.setWifiNotifyEnabled(context, true);
            }

            @Override
            public void toggleToOff(View v) {
                wifiSwitch.setOpened(false);
                toast("已关闭wifi提示");
                AppDialogs.setWifiNotifyEnabled(context, false);
            }
        });

        shareListener = new ShareListener() {
            @Override
            public void onStart(com.umeng.socialize.bean.SHARE_MEDIA media) {
            }

            @Override
            public void onResult(com.umeng.socialize.bean.SHARE_MEDIA media) {
                // An APP_SHARE award is granted on every share result, with both numeric arguments
                // zero.
                AwardUtil.grantAward(AwardUtil.AwardType.APP_SHARE, 0, 0);
            }
        };

        AppInitializer.loadDebugPatch();
        readerHelper = new RJReaderHelper(this);
    }

    @Override
    public void initComponentValue() {
        if (AppDialogs.isWifiNotifyEnabled(this)) {
            wifiSwitch.setOpened(true);
        } else {
            wifiSwitch.setOpened(false);
        }
        // Puts the installed version name into the format string me_setting_version_value.
        versionValue.setText(String.format(getResources()
                        .getString(R.string.me_setting_version_value),
                CommonUtils.getVersionName(this)));
        // 检查版本更新 (先检查SP,是否已经在更新)
        boolean isApkUpdate = PreferenceUtils.getBoolean(this, "KEY_IS_APK_UPDATE", false);
        // A stored flag from an earlier detection shows the badge with no network call. Otherwise
        // a silent check starts with checkingUpdate false, so a "no update" reply makes no toast.
        // Nothing in this class sets the flag back to false.
        if (!isApkUpdate) {
            execute(RequestFactory.create(ApiRegistry.GET_APK_VERSION_INFO_REQUEST), this);
            checkingUpdate = false;
            newVersionBadge.setVisibility(View.INVISIBLE);
        } else {
            newVersionBadge.setVisibility(View.VISIBLE);
        }

        // Reuses the cached static size when it is nonzero, so reopening the screen does not
        // rescan the directories.
        refreshCacheSize();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                // 返回
                finish();
                break;

            case R.id.rl_setting_version:
                // 检查版本更新
                checkingUpdate = true;
                // Unlike the startup check, this shows a loading dialog the user can cancel.
                // checkingUpdate is set first so that the reply or the failure is reported.
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.GET_APK_VERSION_INFO_REQUEST), this);
                break;

            case R.id.rl_clear_cache:
                // 清除缓存
                showClearCacheDialog();
                break;

            case R.id.rl_about:
                // 关于
                WebViewActivity.startWithType(this, PageType.ABOUT);
                break;

            case R.id.rl_mark:
                // 去应用市场点赞
                openMarket();
                break;

            case R.id.rl_share:
                // 分享
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.SHARE_CONFIG_REQUEST, 1), this);
                break;

            case R.id.tv_exit:
                // 退出应用
                MeExitDialogfragment.newInstance().showDialog(this);
                break;
        }
    }

    private void showClearCacheDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setCancelable(true);
        confirmDialog.setTitle("提示");
        String msg = "清理缓存后，所有课本图片、音频、视频数据将会被删除，点读课本时需要重新加载数据。是否立即清理缓存数据？";
        confirmDialog.setMessage(msg);
        confirmDialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // The dialog is dismissed before clearCache shows its own loading dialog.
                clearCache();
            }
        });

        confirmDialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    private void clearCache() {
        // The loading dialog is shown here on the UI thread and hidden only in the runnable posted
        // at the end of the worker thread.
        showLoadingDialog("正在清理");
        new Thread() {
            @Override
            public void run() {
                // Waits half a second on the worker thread before any deletion starts.
                SystemClock.sleep(500);
                // Database records are removed before the files they describe. Only BookPageDao's
                // call is wrapped for DbException, so a failure there is printed and the remaining
                // steps still run.
                BookDownloadInfoDao.getInstance().deleteAll();
                ResourceFileDao.getInstance().deleteAll();
                ContentDao.getInstance().deleteAll();
                BookVersionDao.getInstance().deleteAll();
                try {
                    BookPageDao.getInstance().deleteAll();
                } catch (DbException e) {
                    e.printStackTrace();
                }
                DubDao.getInstance().deleteAll();
                //直接释放下载队列
                DownloadManager.releaseAll();
                DownloadTask.clearAll();

                // These are the same five directories that refreshCacheSize measures, so a later
                // measurement after clearing starts from empty folders.
                FileUtils.deletePath(CommonUtils.getExternalStoragePath() + "/zhlgjyy/image/");
                FileUtils.deletePath(CommonUtils.getExternalStoragePath() + "/zhlgjyy/audio/");
                FileUtils.deletePath(CommonUtils.getExternalStoragePath() + "/zhlgjyy/videos/Android/data/");
                FileUtils.deletePath(CommonUtils.getExternalStoragePath() + "/zhlgjyy/dubbing/");
                FileUtils.deletePath(CommonUtils.getExternalStoragePath() + "/zhlgjyy/srt/");

                // Recreates the base directories just deleted so later downloads have somewhere to
                // write.
                AppConfig.createDirectories();
                RequestSender.clearCache();
                readerHelper.clearCache();
                if (handler == null || this == null) {
                    return;
                }
                // Touching views has to happen on the UI thread. Setting cacheSize to 0 also means
                // the next refreshCacheSize rescans instead of showing a stale value.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cacheSize = 0;
                        cacheSizeText.setText("0兆");
                        hideLoadingDialog();
                        toast("清理完成");
                    }
                });
            }
        }.start();
    }

    private void openMarket() {
        // Opens this app's own listing through the market: scheme, built from the runtime package
        // name.
        String url = "market://details?id=" + getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            toast(R.string.me_market_tip);
        }
    }

    private void refreshCacheSize() {

        // Zero means not yet measured, and an empty cache also measures 0, so in that case it is
        // rescanned each time. Because the field is static, a nonzero value carries over to later
        // instances of this screen.
        if (cacheSize == 0) {
            // 获取当前缓存大小
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each directory size in bytes is divided by 1024 twice to get megabytes as a
                    // float; the sum is truncated once. Example: 7,340,032 bytes of images (7.0)
                    // plus 1,572,864 bytes of audio (1.5), with the rest empty, gives 8.5, shown
                    // as 8兆.
                    cacheSize = (int) (
                            FileUtils.getDirectorySize(new File(CommonUtils.getExternalStoragePath() + "/zhlgjyy/image/")) / 1024f / 1024f
                                    + FileUtils.getDirectorySize(new File(CommonUtils.getExternalStoragePath() + "/zhlgjyy/audio/")) / 1024f / 1024f
                                    + FileUtils.getDirectorySize(new File(CommonUtils.getExternalStoragePath() + "/zhlgjyy/videos/Android/data/")) / 1024f / 1024f
                                    + FileUtils.getDirectorySize(new File(CommonUtils.getExternalStoragePath() + "/zhlgjyy/dubbing/")) / 1024f / 1024f
                                    + FileUtils.getDirectorySize(new File(CommonUtils.getExternalStoragePath() + "/zhlgjyy/srt/")) / 1024f / 1024f
                    );
                    // The result is shown only through the handler, because this code runs off the
                    // UI thread.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (this == null) {
                                    return;
                                }
                                cacheSizeText.setText(cacheSize + "兆");

                            }
                        });
                    }
                }
            }).start();

        } else {
            // The size is already known, so it is shown directly on the UI thread.
            cacheSizeText.setText(cacheSize + "兆");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // readerHelper is set in initComponentEvent, which onCreate calls, and is null-checked
        // before release.
        if (readerHelper != null) {
            readerHelper.release();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSuccess(Request request, Response response) {
        // When the response reports failure, the server message is shown and neither
        // request-specific branch runs.
        GenericRequest request1 = (GenericRequest) response;
        if (request1.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.SHARE_CONFIG_REQUEST:

                    List<SocializeShareEntity> entities = (List) response.getData();
                    // One entity is shared directly; several open a list to pick from; a null or
                    // empty list produces a retry toast.
                    if (entities != null && entities.size() > 0) {
                        if (entities.size() == 1) {
                            ShareHelper.shareEntityWithListener(entities.get(0), this, shareListener);
                        } else {
                            ShareHelper.shareListWithListener(entities, this, shareListener);
                        }
                    } else {
                        toast("分享内容获取失败，请重试！");
                    }
                    break;
                case ApiRegistry.GET_APK_VERSION_INFO_REQUEST:
                    // 是否存在版本更新更新
                    ApkVersionInfoEntity versionInfoEntity = (ApkVersionInfoEntity) response.getData();
                    int currentVersionCode = CommonUtils.getVersionCode(this);
                    // Compares integer version codes. Installed 41 against server 42 shows the
                    // badge, stores the flag that initComponentValue checks, and opens
                    // ApkUpdateActivity. A null entity counts as "no update".
                    if (versionInfoEntity != null && currentVersionCode < versionInfoEntity.version_code) {
                        // 存在更新
                        newVersionBadge.setVisibility(View.VISIBLE);
                        // 记录当前版本更新
                        PreferenceUtils.putBoolean(this, "KEY_IS_APK_UPDATE", true);
                        ApkUpdateActivity.start(activity, versionInfoEntity);
                    } else {
                        newVersionBadge.setVisibility(View.INVISIBLE);
                        // Only a check the user tapped reports that there is nothing new.
                        if (checkingUpdate) {
                            CommonUtils.showToastMessage(this, "当前已经是最新版本");
                        }
                    }
                    break;
            }
        } else {
            toast(response.getMessage());
        }

        // Runs after both the success and error branches; onFailure hides the dialog separately.
        hideLoadingDialog();
    }

    @Override
    public void onFailure(Request request, String message) {
        // The loading dialog is hidden for every failure, but only a check the user tapped toasts
        // the message. checkingUpdate is never set back to false in this class, so after one tap
        // any later failure, including a share request, is also toasted.
        hideLoadingDialog();
        if (checkingUpdate) {
            toast(message);
        }
    }

    /**
     * EventBus delivers this on the main thread because of the method name. Only LOGIN_OUT is
     * handled, and logout runs only when readerHelper.handleLogout returns true.
     */
    public void onEventMainThread(LoginEvent event) {
        switch (event.type) {
            case LOGIN_OUT:
                if (readerHelper.handleLogout()) {
                    logout();
                }
                break;

        }
    }

    /**
     * Clears the login state, logs out of the customer-service SDK and resets its options, stops
     * all downloads, then opens WelcomeActivity before finishing this screen.
     */
    private void logout() {
        hideLoadingDialog();
        OwnApplicationLike.loginOut(this);
        Unicorn.logout();
        Unicorn.updateOptions(null);
        DownloadManager.releaseAll();
        DownloadTask.clearAll();
        WelcomeActivity.start(this);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands activity results to UMShareAPI so that shareListener can get its callbacks when
        // the share target returns.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
