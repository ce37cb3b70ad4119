// Stand-in for Tinker's DefaultPatchReporter: base of the app's patch-run reporter (no patch runs here).
package com.tencent.tinker.lib.reporter;

import android.content.Context;

public class DefaultPatchReporter {
    public DefaultPatchReporter(Context context) {
    }
}
