/*
 * Tinker's default load reporter under this app's class name; the constructor only passes the
 * context up.
 */
package com.pelbelor.fep.aphone.util.tinker;

import android.content.Context;

import com.tencent.tinker.lib.reporter.DefaultLoadReporter;

/**
 * 补丁加载结果的报告（Tinker 默认行为）
 */
public class TinkerLoadReporter extends DefaultLoadReporter {
    public TinkerLoadReporter(Context context) {
        super(context);
    }
}
