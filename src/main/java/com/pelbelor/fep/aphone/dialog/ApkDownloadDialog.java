/*
 * Downloads the app update APK while showing its progress in a centred dialog with pause/resume
 * and optional cancel buttons. A single shared instance is kept in a static field, and the static
 * helpers query or clear it. Building the dialog reads the version info and starts the download
 * into a temporary file named with TEMP_SUFFIX. The file callback renames that file to its final
 * name and calls onDownloadFinished. That method dismisses the dialog, clears the shared instance,
 * posts a RetryEvent and asks ApkUpdateService to continue. The isActive flag, cleared by dismiss
 * and onDestroy, together with dialog.isShowing() decides whether the callbacks still touch the
 * views.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.a.a.g;
import com.android.a.a.v;
import com.android.a.p;
import com.android.a.q;
import com.android.a.w;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.event.RetryEvent;
import com.pelbelor.fep.aphone.service.ApkUpdateService;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.io.File;

import zhl.common.base.BaseDialogFragment;

public class ApkDownloadDialog extends BaseDialogFragment implements
        View.OnClickListener {

    /**
     * Shared instance handed out by newInstance; it is reset to null by clearInstance and by
     * onDownloadFinished.
     */
    private static ApkDownloadDialog instance;

    @ViewInject(R.id.tv_title_value)
    private TextView titleView;

    @ViewInject(R.id.pb)
    private ProgressBar progressBar;

    @ViewInject(R.id.tv_tip)
    private TextView tipView;

    @ViewInject(R.id.btn_pause)
    private Button pauseButton;

    @ViewInject(R.id.btn_cancel)
    private Button cancelButton;

    private Dialog dialog;

    private ApkVersionInfoEntity versionInfo;

    private p downloadManager;

    private g downloadRequest;

    /**
     * Time in milliseconds of the last accepted showDialog call, used to drop repeated calls
     * within one second.
     */
    long lastShowTime = 0;

    /**
     * Appended to the APK path while the download runs, so a partly written file never sits under
     * the final name.
     */
    private static final String TEMP_SUFFIX = "_zhldl3344_temp";

    /**
     * Total size captured from the first progress callback and reused for every later percentage
     * and MB figure.
     */
    private long totalBytes = 0;

    private String progressFormat = "已下载(%.2f/%.2fMB)";

    /**
     * Last progress message, shown again in onClick after a pause or resume.
     */
    private String progressText = "";

    /**
     * Set to false by dismiss and onDestroy; the progress callback skips view updates once it is
     * false.
     */
    private boolean isActive = true;

    private boolean hideCancel = false;

    /**
     * 取消下载时使用的tag
     */
    private String downloadTag = "apk_download";

    /**
     * 获取实例，不存在时新建
     */
    public static ApkDownloadDialog newInstance(ApkVersionInfoEntity versionInfo,
                                                boolean hideCancel) {
        // When an instance already exists it is returned unchanged, so the version info and
        // hideCancel of this call are ignored until the instance is cleared.
        if (null == instance) {
            instance = new ApkDownloadDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable("argument_0", versionInfo);
            bundle.putBoolean("argument_1", hideCancel);
            instance.setArguments(bundle);
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * 下载对话框实例是否存在
     */
    public static boolean isInstanceCreated() {
        return null != instance;
    }

    /**
     * 清除下载对话框实例
     */
    public static void dismissInstance() {
        if (null != instance) {
            instance.clearInstance();
        }
    }

    /**
     * 下载对话框是否正在显示
     */
    public static boolean isInstanceShowing() {
        // Returns false when there is no instance or its dialog has not been built yet.
        return null != instance && null != instance.dialog ? instance.dialog.isShowing() : false;
    }

    /**
     * 删除临时下载文件
     */
    public static void deleteTempFile() {
        // Same temporary path as startDownload, so this removes a partly downloaded APK.
        File file = new File(CommonUtils.getExternalStoragePath()
                + "/zhlgjyy/apk/zhlgjyy.apk" + TEMP_SUFFIX);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void showDialog(FragmentActivity _context) {
        long currTime = System.currentTimeMillis();
        // A call made within 1000 ms of the last accepted one, or while the dialog is already
        // showing, is ignored; for example, calls at 0 ms and 500 ms show the dialog once.
        if ((currTime - lastShowTime) >= 1000
                && (null == dialog || !dialog.isShowing())) {
            lastShowTime = currTime;
            if (null != _context) {
                super.showDialog(_context);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        versionInfo = (ApkVersionInfoEntity) getArguments().getSerializable("argument_0");
        hideCancel = getArguments().getBoolean("argument_1");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 如果已经初始化过，就直接返回
        if (null != dialog) {
            return dialog;
        }
        dialog = new Dialog(getActivity(), R.style.dim_dialog);
        dialog.setContentView(R.layout.dialog_apk_download);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // 注入 @ViewInject 标注的控件
        ViewUtils.inject(this, dialog.getWindow().getDecorView());
        // initComponentValue runs first and may start the download, or clear the instance and
        // dismiss when there is no URL; listeners are attached afterwards.
        initComponentValue();
        initComponentEvent();
        return dialog;
    }

    @Override
    public void initComponentValue() {
        downloadManager = v.a(OwnApplicationLike
                .getOauthApplicationContext());

        // hideCancel comes from the arguments; when it is true, the cancel button is removed from
        // the layout.
        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
        }

        // A missing version info or a blank app_url aborts: the shared instance is cleared so that
        // a later newInstance builds a fresh dialog.
        if (null != versionInfo && !CommonUtils.isBlank(versionInfo.app_url)) {
            titleView.setText("APP正在下载，请您耐心等待");
            startDownload();
        } else {
            toast("启动下载失败，下载列表为空");
            clearInstance();
            dismiss();
        }
    }

    private void startDownload() {
        String path = CommonUtils.getExternalStoragePath() + "/zhlgjyy/apk/zhlgjyy.apk"
                + TEMP_SUFFIX;
        // Each call creates a new request object for the same temporary path; onClick calls this
        // again to resume or retry.
        downloadRequest = new g(0, versionInfo.app_url,
                path, true, new q.b_2<File>() {

            @Override
            public void a(File arg0) {
                // The final file is the temporary path with TEMP_SUFFIX removed; any existing file
                // there is deleted first so the rename can take its place.
                File destFile = new File(arg0.getAbsolutePath().replace(
                        TEMP_SUFFIX, ""));
                if (destFile.isFile() && destFile.exists()) {
                    destFile.delete();
                }
                arg0.renameTo(destFile);

                onDownloadFinished();
            }
        }, new q.a_2() {

            @Override
            public void a(w arg0) {
                // Switches the pause button to the retry label, which onClick's last branch treats
                // as a request to start again.
                if (isActive || dialog.isShowing()) {
                    pauseButton.setText(getActivity().getResources().getString(R.string.me_apk_download_retry));
                    tipView.setText("下载失败，请重试");
                }
            }
        });
        downloadRequest.a(new q.c_2() {

            @Override
            public void a(boolean downloadComplete, long totalSize,
                          long bytesDownloaded) {
                if (isActive && dialog.isShowing()) {
                    // Only the first callback's totalSize is kept, so a later value does not
                    // change the denominator.
                    if (totalBytes == 0) {
                        totalBytes = totalSize;
                    }
                    // For example, 5242880 of 20971520 bytes gives 25.0, so the bar shows 25 and
                    // the tip shows 5.00/20.00MB; values not above the bar's current progress
                    // leave the views unchanged.
                    float progress = bytesDownloaded * 100.0f / totalBytes;
                    if (progress > progressBar.getProgress()) {
                        progressBar.setProgress((int) progress);
                        progressText = String.format(progressFormat, bytesDownloaded / (1024f * 1024f), totalBytes / (1024f * 1024f));
                        tipView.setText(progressText);
                        pauseButton.setText(getActivity().getResources().getString(R.string.me_apk_download_stop));
                    }
                }
            }
        });
        // The same tag is passed to downloadManager.a in onClick and cancelDownload to stop this
        // download.
        downloadRequest.a(downloadTag);
        downloadManager.a(downloadRequest);
    }

    @Override
    public void initComponentEvent() {
        pauseButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                 KeyEvent event) {
                // Back-key down events return false and are left to the dialog's default handling;
                // every other key event, including back-key up, is consumed.
                if (keyCode != KeyEvent.KEYCODE_BACK
                        || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private void onDownloadFinished() {
        // The views are touched only while the fragment is active or its dialog is still showing.
        if (isActive || dialog.isShowing()) {
            progressBar.setProgress(100);
            dismiss();
        }
        // Clearing the shared instance lets the next newInstance call build a new dialog.
        instance = null;
        de.greenrobot.event.EventBus.getDefault().post(new RetryEvent());
        // The hosting activity must be a ForegroundStatActivity, or this cast throws.
        ApkUpdateService.downloadApkIfNeeded((ForegroundStatActivity) getActivity());
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.btn_pause:
                // The button's current label selects the action: the stop label pauses and
                // switches to resume, the resume label restarts, and any other label (retry or the
                // initial text) starts the download again.
                String text = "" + ((Button) arg0).getText();
                if (text.equals(getActivity().getResources().getString(R.string.me_apk_download_stop))) {
                    downloadManager.a(downloadTag);
                    pauseButton.setText(getActivity().getResources().getString(R.string.download_resume));
                } else if (text.equals(getActivity().getResources().getString(R.string.download_resume))) {
                    pauseButton.setText(getActivity().getResources().getString(R.string.me_apk_download_stop));
                    startDownload();
                } else {
                    startDownload();
                    pauseButton.setText(getActivity().getResources().getString(R.string.me_apk_download_stop));
                }
                tipView.setText(progressText);

                break;

            case R.id.btn_cancel:
                // Dismisses first, then stops the download by tag and clears the shared instance
                // in cancelDownload.
                dismiss();
                cancelDownload();
                break;

            default:
                break;
        }
    }

    /**
     * 取消下载
     */
    private void cancelDownload() {
        downloadManager.a(downloadTag);
        clearInstance();
        dismiss();
    }

    @Override
    public void onDestroy() {
        isActive = false;
        super.onDestroy();
    }

    private void clearInstance() {
        instance = null;
    }

    @Override
    public void dismiss() {
        // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
        // state; isActive is cleared first so that later progress callbacks leave the views alone.
        isActive = false;
        super.dismissAllowingStateLoss();
    }
}
