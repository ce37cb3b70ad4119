package com.pelbelor.fep.aphone.service;

import android.os.Process;

import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.lib.service.PatchResult;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.TinkerServiceInternals;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.tinker.AppInitializer;

import java.io.File;

/**
 * Records the patch version, deletes the raw patch on success and restarts the process when the
 * new patch is not yet loaded.
 */
public class ZHLTinkerResultService extends DefaultTinkerResultService {
    private static final String TAG = "Tinker.ZHLTinkerResultService";
    @Override
    public void onPatchResult(PatchResult result) {
        if (result == null) {
            TinkerLog.e(TAG, "ZHLTinkerResultService received null result!!!!");
            return;
        }
        TinkerLog.i(TAG, "ZHLTinkerResultService receive result: %s", result.toString());

        // first, we want to kill the recover process
        TinkerServiceInternals.killTinkerPatchServiceProcess(getApplicationContext());

        // Stored for every result, successful or not, before isSuccess is checked.
        AppPrefKeys.putString(this, "KEY_TINKER_PACKAGE_VERSION", result.patchVersion);
        // on success, delete the raw patch file
        if (result.isSuccess) {
            deleteRawPatchFile(new File(result.rawPatchFilePath));
            // only kill the process quietly while the app is in background
            if (checkIfNeedKill(result)) {
                // Killing in the foreground would close the app in front of the user, so
                // AppInitializer.initProcessKill is called instead of killing now.
                if (!ForegroundStatActivity.isForeground) {
                    killQuietly();
                } else {
                    AppInitializer.initProcessKill();
                }
            } else {
                TinkerLog.i(TAG, "I have already install the newly patch version!");
            }
        }
    }

    /**
     * we can kill quietly here, because we are at background
     */
    private void killQuietly() {
        TinkerLog.i(TAG, "app is background now, i can kill quietly");

        // Ends this process so the patch is loaded on the next launch.
        Process.killProcess(Process.myPid());
    }
}
