// Stand-in for Tinker's DefaultTinkerResultService: the service told the PatchResult (intent extra
// "result_extra") after a patch run; since no patch is loaded here, a successful patch always needs a restart.
package com.tencent.tinker.lib.service;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

public class DefaultTinkerResultService extends IntentService {

    public DefaultTinkerResultService() {
        super("DefaultTinkerResultService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        onPatchResult(intent == null ? null : (PatchResult) intent.getSerializableExtra("result_extra"));
    }

    public void onPatchResult(PatchResult result) {
    }

    public void deleteRawPatchFile(File rawFile) {
        rawFile.delete();
    }

    public boolean checkIfNeedKill(PatchResult result) {
        return result.isSuccess;
    }
}
