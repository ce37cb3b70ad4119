package com.pelbelor.fep.aphone.util;

import android.app.Application;

import com.velvalix.booksdk.RJBookManager;
import com.velvalix.booksdk.callback.ReqCallBack;

import zhl.common.base.BaseActivity;

/**
 * 点读书 SDK（RJBookManager）的接入：初始化、付费后同步订购的书、清缓存、退出登录时清除授权
 * 开通会员后（"RJ_IS_PAY" 为 true）要先同步订购，同步完成前点读入口不可用
 */
public class RJReaderHelper implements ReqCallBack<Object> {
    private static final String PLATFORM_KEY = "YOUR_RJ_PLATFORM_KEY";
    private static final String PAY_KEY = "RJ_IS_PAY";

    private BaseActivity activity;
    private boolean syncing;

    public static void init(Application application) {
        RJBookManager.getInstance().init(application, PLATFORM_KEY, null);
    }

    public RJReaderHelper(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * 点读是否可以打开；需要同步订购时开始同步并返回 false
     */
    public boolean isReady() {
        if (!AppPrefKeys.getBoolean(activity, PAY_KEY, false)) {
            return true;
        }
        if (!syncing) {
            syncing = true;
            activity.showLoadingDialog();
            RJBookManager.getInstance().syncOrder(activity, PLATFORM_KEY, this);
        }
        return false;
    }

    /** 同步结果可能在网络线程回来 */
    @Override
    public <T> void onReqSuccess(T result) {
        finishSync(null);
    }

    @Override
    public void onReqFailed(int errcode, final String errmsg) {
        finishSync(errmsg);
    }

    private void finishSync(final String error) {
        final BaseActivity host = activity;
        if (host == null) {
            syncing = false;
            return;
        }
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncing = false;
                host.hideLoadingDialog();
                if (error == null) {
                    AppPrefKeys.putBoolean(host, PAY_KEY, false);
                } else {
                    host.toast(error);
                }
            }
        });
    }

    public void clearCache() {
        RJBookManager.getInstance().deleteCacheDir(activity);
    }

    /**
     * 清除点读书授权，成功后才能退出登录
     */
    public boolean handleLogout() {
        return RJBookManager.getInstance().logout(activity);
    }

    public void release() {
        activity = null;
    }
}
