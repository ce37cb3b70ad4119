/*
 * Holds the ApplicationLike and installs Tinker at most once per process, with one installed flag
 * shared by both install methods. installWithReporters wraps the install with AppInitializer's
 * load-error counter: it counts the attempt before installing and afterwards cleans the patch once
 * the count exceeds three. initCrashHandler installs one CrashHandler as the default
 * uncaught-exception handler.
 */
package com.pelbelor.fep.aphone.util.tinker;

import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.TinkerLog;
import com.tencent.tinker.lib.util.UpgradePatchRetry;
import com.tencent.tinker.loader.app.ApplicationLike;
import com.pelbelor.fep.aphone.service.ZHLTinkerResultService;

public class ApplicationPatcher {

    private static final String TAG = "Tinker.TinkerManager";

    private static ApplicationLike applicationLike;
    private static CrashHandler crashHandler;

    /**
     * Shared by both install methods, so whichever runs first wins and any later call only logs a
     * warning.
     */
    private static boolean installed = false;

    /**
     * @param app application
     */
    public static void setApplicationLike(ApplicationLike app) {
        applicationLike = app;
    }

    public static ApplicationLike getApplicationLike() {
        return applicationLike;
    }

    public static void initCrashHandler() {
        // Guarded so repeated calls keep the first handler instead of replacing the default
        // handler again.
        if (crashHandler == null) {
            crashHandler = new CrashHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
    }

    public static void setUpgradeRetryEnabled(boolean enable) {
        // Needs setApplicationLike to have run first, since applicationLike is read here.
        UpgradePatchRetry.getInstance(applicationLike.getApplication()).setRetryEnable(enable);
    }

    public static void install(ApplicationLike app) {
        if (installed) {
            TinkerLog.w(TAG, "install tinker, but has installed, ignore");
            return;
        }
        TinkerInstaller.install(app);
        installed = true;
    }

    public static void installWithReporters(ApplicationLike app) {
        if (installed) {
            TinkerLog.w(TAG, "install tinker, but has installed, ignore");
            return;
        }
        // Counting before the install means the check below always sees this attempt included.
        AppInitializer.incrementLoadErrorCount(app.getApplication().getBaseContext());
        TinkerInstaller.install(app,
                new TinkerLoadReporter(app.getApplication()),
                new TinkerPatchReporter(app.getApplication()),
                new TinkerPatchListener(app.getApplication()),
                ZHLTinkerResultService.class,
                new UpgradePatch());
        installed = true;
        AppInitializer.checkLoadErrorCount(app.getApplication().getBaseContext());
    }
}
