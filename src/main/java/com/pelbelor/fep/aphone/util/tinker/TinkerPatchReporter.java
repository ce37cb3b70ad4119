/*
 * Tinker's default patch reporter under this app's class name; the constructor only passes the
 * context up.
 */
package com.pelbelor.fep.aphone.util.tinker;

import android.content.Context;

import com.tencent.tinker.lib.reporter.DefaultPatchReporter;

/**
 * 补丁合成过程的报告（Tinker 默认行为）
 */
public class TinkerPatchReporter extends DefaultPatchReporter {
    public TinkerPatchReporter(Context context) {
        super(context);
    }
}
