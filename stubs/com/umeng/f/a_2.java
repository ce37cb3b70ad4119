// Stand-in for Umeng analytics' event helper (obfuscated as com.umeng.f.a_2): a(context, eventId, key, value, ...)
// records a custom event; here it is only logged, nothing is sent.
package com.umeng.f;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class a_2 {
    public static void a(Context context, String eventId, String... keyValues) {
        Log.d("UmengEvent", eventId + " " + Arrays.toString(keyValues));
    }
}
