// Stand-in for Tinker's TinkerInstaller: installing succeeds, but a received patch is never applied (there is no
// patch process here), so no patch result is ever reported; cleaning removes nothing.
package com.tencent.tinker.lib.tinker;

import android.content.Context;
import android.util.Log;

import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.service.DefaultTinkerResultService;
import com.tencent.tinker.loader.app.ApplicationLike;

public class TinkerInstaller {

    public static Tinker install(ApplicationLike applicationLike) {
        return Tinker.with(applicationLike.getApplication());
    }

    public static Tinker install(ApplicationLike applicationLike, DefaultLoadReporter loadReporter,
                                 DefaultPatchReporter patchReporter, DefaultPatchListener listener,
                                 Class<? extends DefaultTinkerResultService> resultServiceClass, UpgradePatch upgradePatch) {
        return Tinker.with(applicationLike.getApplication());
    }

    public static void onReceiveUpgradePatch(Context context, String patchLocation) {
        Log.i("Tinker", "hot patches are not applied here: " + patchLocation);
    }

    public static void cleanPatch(Context context) {
    }
}
