// Stand-in for an internal Umeng share helper (obfuscated as net.c.b_2): decodes base64 image data.
package com.umeng.socialize.net.c;

import android.util.Base64;

public class b_2 {
    public static byte[] a(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
