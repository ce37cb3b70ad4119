package com.e.oraleval.core.net;

public class UrlUtils {

    /** A URL given without its scheme gets "http://". */
    public static String normalize(String url) {
        if (url == null || url.length() == 0 || url.contains("://")) {
            return url;
        }
        return "http://" + url;
    }
}
