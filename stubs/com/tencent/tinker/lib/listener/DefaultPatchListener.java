// Stand-in for Tinker's DefaultPatchListener: base of the app's received-patch check (no patch runs here).
package com.tencent.tinker.lib.listener;

import android.content.Context;

public class DefaultPatchListener {
    public DefaultPatchListener(Context context) {
    }
}
