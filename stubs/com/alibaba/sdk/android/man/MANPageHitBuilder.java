// Stand-in for Alibaba Mobile Analytics' MANPageHitBuilder: a page-view hit (the app only declares one).
package com.alibaba.sdk.android.man;

public class MANPageHitBuilder {
}
