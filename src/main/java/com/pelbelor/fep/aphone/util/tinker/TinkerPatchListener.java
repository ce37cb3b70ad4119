/*
 * Tinker's default patch listener under this app's class name; the constructor only passes the
 * context up.
 */
package com.pelbelor.fep.aphone.util.tinker;

import android.content.Context;

import com.tencent.tinker.lib.listener.DefaultPatchListener;

/**
 * 收到新补丁时的检查（Tinker 默认行为）
 */
public class TinkerPatchListener extends DefaultPatchListener {
    public TinkerPatchListener(Context context) {
        super(context);
    }
}
