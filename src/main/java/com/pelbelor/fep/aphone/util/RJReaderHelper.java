/*
 * Wraps the textbook SDK. init runs once at app start. Each helper built for an activity starts
 * authorization with syncOrder and then loads the book list. Three static flags, shared by all
 * instances, track progress: synced after authorization, ready after the list loads, and loading
 * while a request chain is in flight so no second chain starts. isReady restarts the chain on
 * demand, and clearCache and handleLogout reset the flags so the next use authorizes again.
 */
package com.pelbelor.fep.aphone.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.pelbelor.english.aphone.AppBuildConfig;
import com.velvalix.booksdk.BookSdkConfig;
import com.velvalix.booksdk.RJBookManager;
import com.velvalix.booksdk.callback.ReqCallBack;

/**
 * 人教点读 SDK 的接入: 应用启动时初始化; 页面中取得授权(token、设备认证)并加载教材列表, 完成后 isReady();
 * 清除缓存和退出登录时清除 SDK 的数据。
 */
public class RJReaderHelper {

    /**
     * Platform key passed to both init and syncOrder.
     */
    private static final String PLANTFORM_KEY = "gjyy";

    /** 设备认证已同步(授权记录在 SDK 缓存中) */
    private static volatile boolean synced;
    /** 教材列表已加载 */
    private static volatile boolean ready;
    /**
     * Set for the whole request chain and cleared by whichever callback ends it, including either
     * failure, so a later isReady can retry.
     */
    private static volatile boolean loading;

    private Activity activity;

    public static void init(Application application) {
        BookSdkConfig config = new BookSdkConfig();
        // The SDK's debug mode follows the app build's DEBUG flag.
        config.debug = AppBuildConfig.DEBUG;
        RJBookManager.getInstance().init(application, PLANTFORM_KEY, config);
    }

    public RJReaderHelper(Activity activity) {
        this.activity = activity;
        prepare();
    }

    /**
     * 授权并加载教材列表(已完成或进行中时不再请求)
     */
    private void prepare() {
        if (ready || loading) {
            return;
        }
        loading = true;
        // Both callbacks capture only the application context, so they keep no reference to the
        // activity.
        final Context context = activity.getApplicationContext();
        RJBookManager.getInstance().syncOrder(context, PLANTFORM_KEY, new ReqCallBack() {
            @Override
            public void onReqSuccess(Object result) {
                synced = true;
                // The book list is requested only after authorization succeeds.
                RJBookManager.getInstance().getAllBookList(context, new ReqCallBack() {
                    @Override
                    public void onReqSuccess(Object result) {
                        ready = true;
                        loading = false;
                    }

                    @Override
                    public void onReqFailed(int errcode, String errmsg) {
                        loading = false;
                    }
                });
            }

            @Override
            public void onReqFailed(int errcode, String errmsg) {
                loading = false;
            }
        });
    }

    /**
     * 教材是否可用; 不可用时提示并重新加载
     */
    public boolean isReady() {
        if (ready) {
            return true;
        }
        Toast.makeText(activity, "教材正在加载，请稍后再试", Toast.LENGTH_SHORT).show();
        prepare();
        return false;
    }

    /**
     * 清除 SDK 的缓存(授权记录也在其中, 下次使用时重新授权)
     */
    public void clearCache() {
        RJBookManager.getInstance().deleteCacheDir(activity);
        synced = false;
        ready = false;
    }

    /**
     * 退出登录时清除 SDK 中该用户的授权
     *
     * @return 已清除(或本无授权), 可以继续退出
     */
    public boolean handleLogout() {
        // If the SDK logout fails while synced, the flags stay and false tells the caller not to
        // go on logging out. If the helper was never synced, there is nothing to clear and logout
        // proceeds.
        if (RJBookManager.getInstance().logout(activity) || !synced) {
            synced = false;
            ready = false;
            return true;
        }
        return false;
    }

    public void release() {
        // After this call the activity is null, so isReady, clearCache and handleLogout must not
        // be called on this instance.
        activity = null;
    }
}
