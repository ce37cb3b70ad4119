// Stand-in for Tinker's Tinker: the hot-patch engine's handle; no patch is ever loaded here.
package com.tencent.tinker.lib.tinker;

import android.content.Context;

public class Tinker {
    private static final Tinker INSTANCE = new Tinker();

    public static Tinker with(Context context) {
        return INSTANCE;
    }
}
