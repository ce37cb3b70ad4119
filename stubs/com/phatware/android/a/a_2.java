// Stand-in for a PhatWare WritePad helper (obfuscated as com.phatware.android.a.a_2) that the handwriting screen
// calls on resume: there is no recognition engine here to refresh.
package com.phatware.android.a;

import android.content.Context;

public class a_2 {
    public static void a(Context context) {
    }
}
