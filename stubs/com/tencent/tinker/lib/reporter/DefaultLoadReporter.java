// Stand-in for Tinker's DefaultLoadReporter: base of the app's patch-load reporter (no patch loads here).
package com.tencent.tinker.lib.reporter;

import android.content.Context;

public class DefaultLoadReporter {
    public DefaultLoadReporter(Context context) {
    }
}
