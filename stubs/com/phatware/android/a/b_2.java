// Stand-in for the PhatWare WritePad engine holder (obfuscated as com.phatware.android.a.b_2): a(context) sets the
// recognizer up and k() frees it; there is no recognition engine here, so both do nothing.
package com.phatware.android.a;

import android.content.Context;

public class b_2 {
    public static void a(Context context) {
    }

    public static void k() {
    }
}
