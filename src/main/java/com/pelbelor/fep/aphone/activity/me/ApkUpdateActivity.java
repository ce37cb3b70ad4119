/*
 * Shows a new app version (name, size, release notes), passed in as the serializable "apkEntity"
 * extra, and lets the user update or skip. The activity registers with the default EventBus in
 * onCreate and unregisters in onDestroy. A RetryEvent sets updateReady, which switches the update
 * button from opening ApkDownloadDialog to calling ApkUpdateService.downloadApkIfNeeded. For
 * forced upgrades the skip button is hidden, and the first back press is always consumed.
 */
package com.pelbelor.fep.aphone.activity.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.activity.ForegroundStatActivity;
import com.pelbelor.fep.aphone.dialog.ApkDownloadDialog;
import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.event.RetryEvent;
import com.pelbelor.fep.aphone.service.ApkUpdateService;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.ServiceLauncher;
import com.pelbelor.gjyy.aphone.R;

public class ApkUpdateActivity extends ForegroundStatActivity
{

  public static void start(Context context, ApkVersionInfoEntity apkVersionInfoEntity)
  {
    Intent intent = new Intent(context, ApkUpdateActivity.class);
    intent.putExtra("apkEntity", apkVersionInfoEntity);
    // NEW_TASK lets this be started from a non-Activity context such as a service.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  @ViewInject(R.id.rl_main_view)
  private View rootView;

  @ViewInject(R.id.tv_version)
  private TextView versionView;

  @ViewInject(R.id.tv_version_size)
  private TextView versionSizeView;

  @ViewInject(R.id.tv_content)
  private TextView contentView;

  @ViewInject(R.id.btn_update)
  private Button updateButton;

  @ViewInject(R.id.btn_next)
  private Button nextButton;

  /**
   * Stays null when the extra is missing. The version texts are then left unset, and the update
   * button does nothing until a RetryEvent arrives.
   */
  private ApkVersionInfoEntity versionInfo = null;

  /**
   * Set only by onEventMainThread and never reset while this activity lives.
   */
  private boolean updateReady = false;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.apk_download_activity);
    ViewUtils.inject(this);
    // Registration is what lets onEventMainThread receive RetryEvent on the main thread. It must
    // stay balanced by the unregister call in onDestroy.
    EventBus.getDefault().register(this);
    initComponentValue();
    initComponentEvent();
  }

  @Override
  public void initComponentValue()
  {
    versionInfo = (ApkVersionInfoEntity) getIntent().getSerializableExtra("apkEntity");

    if (versionInfo != null)
    {
      versionView.setText("新版本：" + versionInfo.version_name);
      versionSizeView.setText("新版本大小：" + CommonUtils.formatCents(versionInfo.size / 10000) + "M");
      contentView.setText(versionInfo.content);

      // With a forced upgrade the update button is the only exit, and the dialog is also given the
      // forced flag.
      if (CommonUtils.isForcedUpgrade(versionInfo))
      {
        nextButton.setVisibility(View.GONE);
      }
    }

  }

  @Override
  public void initComponentEvent()
  {
    updateButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.btn_next:
        finish();
        // Called right after finish() so that the fade animations apply to this activity's exit.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        ServiceLauncher.cancelService(context, ApkUpdateService.class);
        break;
      case R.id.btn_update:
        // 下载完成，点击安装
        if (updateReady)
        {
          ApkUpdateService.downloadApkIfNeeded(this);
        }
        else
        {
          if (versionInfo != null)
          {
            ApkDownloadDialog dialog = ApkDownloadDialog.newInstance(versionInfo, CommonUtils.isForcedUpgrade(versionInfo));
            dialog.showDialog(this);
          }
        }
        break;
    }
  }

  public void onEventMainThread(RetryEvent event)
  {
    updateReady = true;
    updateButton.setText("点击安装");
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Returning true swallows a single back press so back never closes this screen. Repeats and
    // other keys return false without reaching super.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
    {
      return true;
    }
    return false;
  }

  @Override
  protected void onDestroy()
  {
    // Runs on every destroy, including after skip, and before unregistering and super.onDestroy.
    // It removes the dialog's temporary download file.
    ApkDownloadDialog.deleteTempFile();
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }
}
