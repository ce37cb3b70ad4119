/*
 * Fetches patch info from the server, and when the returned script holds a version after "?md5="
 * that differs from the stored one, deletes the old fix file, downloads the patch and hands the
 * fix-path file to Tinker; an empty script instead cleans any installed patch and blanks the
 * stored version. The stored version and a load-error counter live in app preferences under fixed
 * keys. installWithReporters in ApplicationPatcher raises that counter before each install and
 * checks it afterwards, while reportFixSuccess and a new download reset it. A handler created by
 * initProcessKill runs delayed self-kills that cancelKillSelf can drop.
 */
package com.pelbelor.fep.aphone.util.tinker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.download.DownloadCallback;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.entity.FixPackageInfoEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

public class AppInitializer {

    private static final String TAG = "TinkerFixUtil";
    private static final String EVENT_CATEGORY = "tinker_fix";

    /**
     * Failed-download count shared by every downloadPatch call; a retry starts only while it stays
     * below 4, so from 0 a first attempt is followed by at most three retries (counts 1, 2, 3
     * retry; 4 stops).
     */
    private static int retryCount = 0;
    /**
     * Version of the patch being fetched, set by fetchPatch; when still null, getPackageVersion
     * fills it from preferences, and the report events use it.
     */
    private static String packageVersion;

    /**
     * Null until initProcessKill runs; scheduleKillSelf and cancelKillSelf do nothing before then.
     */
    private static Handler killHandler;

    public static void fetchPatch(final Context context) {
        Request request = RequestFactory.create(ApiRegistry.APP_RESTORE_INFO_REQUEST);
        RequestSender.send(request, new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                if (response.isSuccess()) {
                    FixPackageInfoEntity info = (FixPackageInfoEntity) response.getData();
                    if (info == null) {
                        info = new FixPackageInfoEntity();
                    }
                    // An empty script means the server offers no patch: clean only if a version is
                    // stored, then blank it so later calls skip the clean.
                    if (TextUtils.isEmpty(info.script)) {
                        if (!TextUtils.isEmpty(AppPrefKeys.getString(context, "KEY_TINKER_PACKAGE_VERSION"))) {
                            Logger.log(TAG, "clean patch");
                            TinkerInstaller.cleanPatch(context);
                            AppPrefKeys.putString(context, "KEY_TINKER_PACKAGE_VERSION", "");
                        }
                        Logger.log(TAG, "no patch to clean");
                    } else {
                        String version = null;
                        String script = "";
                        // "u?md5=v" splits into script "u" and version "v"; without the marker,
                        // version stays null and script empty, so the check below rejects it.
                        if (info.script.indexOf("?md5=") != -1) {
                            version = info.script.substring(info.script.indexOf("?md5=") + 5).trim();
                            script = info.script.substring(0, info.script.indexOf("?md5=")).trim();
                        }
                        info.version = version;
                        info.script = script;
                        Logger.log(TAG, "package_version" + info.version);
                        Logger.log(TAG, "download_url" + info.script);
                        if (isNewPatchVersion(info.version) && !TextUtils.isEmpty(info.script)) {
                            packageVersion =info.version;
                            // Gives the new patch a fresh error count, so failures counted for the
                            // previous patch cannot push it past the clean limit.
                            resetLoadErrorCount(context);
                            Logger.log(TAG, "load patch" + info.version);
                            downloadPatch(info.script);
                        } else {
                            Logger.log(TAG, "patch already load");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Request request, String s) {

            }
        });
    }

    /**
     * True only when the given version is non-empty and differs from the stored one, ignoring case
     * and surrounding spaces; "ABC " against stored "abc" is not new.
     */
    private static boolean isNewPatchVersion(String packageVersion) {
        String version = AppPrefKeys.getString(OwnApplicationLike.getOauthApplicationContext(), "KEY_TINKER_PACKAGE_VERSION");
        return !TextUtils.isEmpty(packageVersion) && !packageVersion.trim().equalsIgnoreCase(version.trim());
    }

    private static void downloadPatch(final String url) {

        // Removes any previous file at the path loadTinkerPackage reads, before a new download
        // starts.
        if (new File(AppConfig.getFixFilePath()).exists()) {
            FileUtils.deleteFile(AppConfig.getFixFilePath());
        }

        ResourceFileEn ressfile = new ResourceFileEn();
        ressfile.url = url;
        ressfile.type = -10002;
        ArrayList<ResourceFileEn> list = new ArrayList<>();
        list.add(ressfile);

        // The manager is keyed by url.hashCode(), the same key the callbacks use to find and
        // remove the task.
        DownloadManager manager = DownloadManager.getInstance(url.hashCode());
        manager.setListener(new DownloadCallback() {
            @Override
            public void onFinished() {
                DownloadTask dt = DownloadTask.find(url.hashCode());
                // Acts only while the task is still registered and removes it first, so a second
                // callback for the same key does nothing.
                if (dt != null) {
                    DownloadTask.remove(url.hashCode());
                    loadTinkerPackage();
                }
            }
            @Override
            public void onFailed() {
                DownloadTask dt = DownloadTask.find(url.hashCode());
                if (dt != null) {
                    DownloadTask.remove(url.hashCode());
                    retryCount++;
                    if(retryCount < 4){
                        // A retry repeats the whole step: deletes the fix file again and registers
                        // a new listener.
                        downloadPatch(url);
                    }
                }
            }
        });
        manager.startDownload(list, null);
    }

    /**
     * Called when a download finishes and by loadDebugPatch; loads whatever file sits at the fix
     * path.
     */
    public static void loadTinkerPackage() {
        Logger.log(TAG, "loadTinkerPackage");
        TinkerInstaller.onReceiveUpgradePatch(OwnApplicationLike.getOauthApplicationContext(), AppConfig.getFixFilePath());
    }

    public static void reportFixFail() {
        Logger.log(TAG, "addFailEvent");
        com.umeng.f.a_2.a(OwnApplicationLike.getOauthApplicationContext(), EVENT_CATEGORY, "fix_fail", getPackageVersion(OwnApplicationLike.getOauthApplicationContext()));
    }

    public static void reportFixSuccess() {
        Logger.log(TAG, "addSuccessEvent");
        // Clearing the counter on success keeps checkLoadErrorCount from cleaning a patch that has
        // already applied.
        resetLoadErrorCount(OwnApplicationLike.getOauthApplicationContext());
        com.umeng.f.a_2.a(OwnApplicationLike.getOauthApplicationContext(), EVENT_CATEGORY, "fix_success", getPackageVersion(OwnApplicationLike.getOauthApplicationContext()));
    }

    public static void reportLoadFail(Context context) {
        Logger.log(TAG, "addLoadFailEvent");
        com.umeng.f.a_2.a(context, EVENT_CATEGORY, "fix_load_fail", getPackageVersion(context));
    }

    /**
     * Prefers the version fetchPatch set in this process; otherwise reads the stored value once
     * and caches it, so later stored changes are not seen.
     */
    private static String getPackageVersion(Context context) {
        if (packageVersion == null) {
            packageVersion = AppPrefKeys.getString(context, "KEY_TINKER_PACKAGE_VERSION");
        }
        return packageVersion;
    }

    /**
     * installWithReporters calls this before every install, so repeated starts without a reset
     * keep raising the stored count.
     */
    public static void incrementLoadErrorCount(Context context) {
        Logger.log(TAG, "addTimeCount");
        int count = AppPrefKeys.getInt(context, "KEY_TINKER_LOAD_ERROR", 0);
        AppPrefKeys.putInt(context, "KEY_TINKER_LOAD_ERROR", count + 1);

    }

    public static void resetLoadErrorCount(Context context) {
        Logger.log(TAG, "resetTimeCount");
        AppPrefKeys.putInt(context, "KEY_TINKER_LOAD_ERROR", 0);
    }

    public static void decrementLoadErrorCount(Context context) {
        Logger.log(TAG, "minusTimeCount");
        int count = AppPrefKeys.getInt(context, "KEY_TINKER_LOAD_ERROR", 0);
        AppPrefKeys.putInt(context, "KEY_TINKER_LOAD_ERROR", count - 1);
    }

    public static void checkLoadErrorCount(Context context) {
        Logger.log(TAG, "checkTimeCount");
        int count = AppPrefKeys.getInt(context, "KEY_TINKER_LOAD_ERROR", 0);
        // With count 4, meaning four counted installs since the last reset, cleanPatch runs and
        // the counter returns to 0.
        if (count > 3) {
            // 超过三次，就cleanPatch,并且上报
            TinkerInstaller.cleanPatch(context);
            resetLoadErrorCount(context);
            reportLoadFail(context);
        }
    }

    /******************** 清理进程 ********************/

    public static void initProcessKill() {
        Logger.log(TAG, "processKill");
        // Bound to the main looper, so the delayed kill runs on the main thread; a second call
        // replaces the handler, and callbacks queued on the old one can no longer be cancelled.
        killHandler = new Handler(Looper.getMainLooper());
    }

    public static void killSelf() {
        Logger.log(TAG, "killSelf");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void scheduleKillSelf() {
        // Schedules a kill 30 000 ms later, but only when ForegroundStatActivity.isForeground is
        // false and initProcessKill has run.
        if (!ForegroundStatActivity.isForeground && killHandler != null) {
            killHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    killSelf();
                }
            }, 1000 * 30);
        }
    }

    public static void cancelKillSelf() {
        if (killHandler != null) {
            // A null token removes every pending callback and message on this handler, including
            // any scheduled kill.
            killHandler.removeCallbacksAndMessages(null);
        }
    }

    /******************** DEBUG ********************/
    public static void loadDebugPatch() {
        // Loads the fix-path file only when a file named mlog.on exists under the storage path.
        if (new File(DisplayUtils.getStoragePath() + "/mlog.on").exists()) {
            loadTinkerPackage();
        }
    }
}
