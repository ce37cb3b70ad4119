// Stand-in for Alibaba Mobile Analytics' MANService: gives the analytics, which record nothing.
package com.alibaba.sdk.android.man;

import android.app.Application;
import android.content.Context;

public class MANService {
    private final MANAnalytics analytics = new MANAnalytics();

    public MANAnalytics getMANAnalytics() {
        return analytics;
    }

    public static class MANAnalytics {
        public void init(Application application, Context context) {
        }
    }
}
