/*
 * Checks a server for a newer APK at most once per checkIntervalSeconds and, when one exists,
 * opens the update screen. onStart reads the last request time from preferences on a new thread
 * and, if enough time has passed, calls requestVersionInfo and fetches a patch. The success
 * callback compares the installed version code with the server's version_code, stores the result
 * flag and the current time, then calls promptUpdate. The static latestVersion is shared with
 * downloadApkIfNeeded, which activities call to install the downloaded file.
 */
package com.pelbelor.fep.aphone.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.activity.me.ApkUpdateActivity;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.ServiceLauncher;
import com.pelbelor.fep.aphone.util.tinker.AppInitializer;

import zhl.common.request.RequestFactory;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestSender;
import zhl.common.request.Request;
import zhl.common.request.Response;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.Logger;

public class ApkUpdateService extends Service {
    private Context context;
    /**
     * Static so the static downloadApkIfNeeded can read the last server answer; it stays null
     * until a request succeeds.
     */
    private static ApkVersionInfoEntity latestVersion = null;

    private boolean updateAvailable = false;

    /**
     * Minimum gap in seconds between two version requests; 3600 means at most one request per
     * hour.
     */
    public static int checkIntervalSeconds = 3600;

    public IBinder onBind(Intent arg0) {
        context = this;
        return null;
    }

    public void onCreate() {
        context = this;
        super.onCreate();
    }

    /**
     * Seconds since the epoch as an int, the same unit as the timestamp stored under
     * KEY_LAST_REQUEST_APK_UPDATE.
     */
    public int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * The check runs on a new thread each time the service is started. The timestamp defaults to
     * 0, so on first run the gap exceeds 3600 and a request is sent.
     */
    public void onStart(Intent intent, int startId) {
        Logger.log("hd_service", "------ApkUpdateService 轮询服务启动------");
        super.onStart(intent, startId);
        new Thread(new Runnable() {
            public void run() {
                int lastTime = AppPrefKeys.getInt(ApkUpdateService.this, "KEY_LAST_REQUEST_APK_UPDATE", 0);
                // Strictly greater than, so at exactly 3600 seconds no request is made. The
                // timestamp is only written after a successful response, so a failed request is
                // tried again on the next start.
                if (currentTimeSeconds() - lastTime > checkIntervalSeconds) {
                    requestVersionInfo();
                    AppInitializer.fetchPatch(getApplicationContext());
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("hd_service", "------ApkUpdateService 轮询服务结束------");
    }

    private void requestVersionInfo() {
        // Reset before each request, so a stale true from an earlier answer is not kept.
        updateAvailable = false;
        RequestSender.send(RequestFactory.create(ApiRegistry.GET_APK_VERSION_INFO_REQUEST), new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                if (response.isSuccess()) {
                    latestVersion = (ApkVersionInfoEntity) response.getData();

                    int version = DisplayUtils.getVersionCode(context);
                    // Example: installed code 12 and server code 13 with app_url set gives true;
                    // equal codes, or a null app_url, give false.
                    if (latestVersion != null
                            && latestVersion.app_url != null
                            && version < latestVersion.version_code) {
                        updateAvailable = true;
                    } else {
                        updateAvailable = false;
                    }

                    AppPrefKeys.putBoolean(ApkUpdateService.this, "KEY_IS_APK_UPDATE", updateAvailable);
                    AppPrefKeys.putInt(ApkUpdateService.this, "KEY_LAST_REQUEST_APK_UPDATE", currentTimeSeconds());

                    if (updateAvailable)
                        promptUpdate();

                }
            }

            @Override
            public void onFailure(Request request, String message) {
            }
        });
    }

    /**
     * 提示更新
     */
    public void promptUpdate() {
        // A forced upgrade always opens the update screen and ignores the "next time" preference.
        if (latestVersion != null && CommonUtils.isForcedUpgrade(latestVersion)) {
            openUpdateActivity(true);
        } else {
            // A non-forced update is shown only while KEY_APK_UPDATE_NEXT_TIME is false.
            if (!AppPrefKeys.getBoolean(context, "KEY_APK_UPDATE_NEXT_TIME", false)) {
                openUpdateActivity(false);
            }
        }
    }

    public void openUpdateActivity(boolean isForceUpdate) {
        // The activity gets the whole latestVersion entity; isForceUpdate is not passed on.
        ApkUpdateActivity.start(context, latestVersion);
    }

    public static void downloadApkIfNeeded(ForegroundStatActivity activity) {
        // Reads the entity stored by the last successful request; with none, this is not treated
        // as a forced upgrade.
        boolean isForceUpdate = latestVersion != null && CommonUtils.isForcedUpgrade(latestVersion);
        if (isForceUpdate) {
            // On a forced upgrade the polling service is stopped before installing.
            ServiceLauncher.cancelService(activity, ApkUpdateService.class);
        }
        // Clears the stored "update available" flag before handing the file to the installer.
        AppPrefKeys.putBoolean(activity, "KEY_IS_APK_UPDATE", false);
        DisplayUtils.installApk(DisplayUtils.getStoragePath() + "/zhlgjyy/apk/zhlgjyy.apk", activity);
    }
}
