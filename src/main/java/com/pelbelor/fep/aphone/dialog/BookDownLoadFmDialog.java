package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.a.n;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.dao.BookDownloadInfoDao;
import com.pelbelor.fep.aphone.dao.ResourceFileDao;
import com.pelbelor.fep.aphone.config.GradeLevel;
import com.pelbelor.fep.aphone.config.VolumeType;
import com.pelbelor.fep.aphone.download.DownloadCallback;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.download.DownloadTask;
import com.pelbelor.fep.aphone.event.DownloadCompleteEvent;
import com.pelbelor.fep.aphone.event.LoadStateEvent;
import com.pelbelor.fep.aphone.event.LoadStateEvent.LoadState;
import com.pelbelor.fep.aphone.util.IdCodec;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.text.DecimalFormat;

import de.greenrobot.event.EventBus;
import zhl.common.base.BaseDialogFragment;
import zhl.common.utils.Logger;

/**
 * Dialog that shows and drives the download of one book resource. The task is keyed by taskId,
 * which is built from bookId, unitId and resolvedType.
 */
public class BookDownLoadFmDialog extends BaseDialogFragment {

  private Dialog dialog;

  @ViewInject(R.id.iv_close)
  private ImageView closeView;

  @ViewInject(R.id.tv_book_text)
  private TextView bookTextView;

  @ViewInject(R.id.tv_title)
  private TextView titleView;

  @ViewInject(R.id.tv_download)
  private TextView downloadButton;

  @ViewInject(R.id.tv_download_info)
  private TextView downloadInfoView;

  @ViewInject(R.id.pb)
  private ProgressBar progressBar;

  private int bookId;

  private int unitId;

  private int lessonId;

  private boolean isUpdate;

  private int resolvedType;

  private DownloadTask downloadTask;

  private DownloadManager downloadController;

  private long taskId;

  private int bookType;

  /**
   * Keys are not in argument order: "argument_3" holds isUpdate and "argument_4" holds booktype.
   * onCreate must read back the same keys.
   */
  public static BookDownLoadFmDialog newInstance(int bookId, int unitId, int lessonId, int booktype, boolean isUpdate) {
    BookDownLoadFmDialog bookDownLoadFmDialog = new BookDownLoadFmDialog();
    Bundle bundle = new Bundle();
    bundle.putInt("argument_0", bookId);
    bundle.putInt("argument_1", unitId);
    bundle.putInt("argument_2", lessonId);
    bundle.putInt("argument_4", booktype);
    bundle.putBoolean("argument_3", isUpdate);
    bookDownLoadFmDialog.setArguments(bundle);
    return bookDownLoadFmDialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bookId = getArguments().getInt("argument_0");
    unitId = getArguments().getInt("argument_1");
    lessonId = getArguments().getInt("argument_2");
    isUpdate = getArguments().getBoolean("argument_3");
    bookType = getArguments().getInt("argument_4");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The dialog is cached, so views are injected and listeners set only on the first call.
    if (dialog == null) {
      dialog = new Dialog(getActivity(), R.style.TalkPauseDialog);
      dialog.setContentView(R.layout.dialog_book_download);
      dialog.getWindow().setGravity(Gravity.CENTER);
      dialog.setCanceledOnTouchOutside(false);
      // Back and outside touches are ignored, so only iv_close dismisses the dialog.
      dialog.setCancelable(false);
      ViewUtils.inject(this, dialog.getWindow().getDecorView());
      initComponentEvent();
      initComponentValue();
    }
    // Registration happens on every call, outside the cache check. It is balanced by the
    // unregister in onDestroyView.
    EventBus.getDefault().register(this);
    return dialog;
  }

  @Override
  public void initComponentEvent() {
    closeView.setOnClickListener(this);
    downloadButton.setOnClickListener(this);
  }

  @Override
  public void initComponentValue() {
    // For bookType 0 the lessonId stands in for the type in the task id. For example, bookType 0
    // with lessonId 5 gives resolvedType 5, while bookType 3 gives 3 whatever the lesson.
    if (bookType == 0) {
      resolvedType = lessonId;
    } else {
      resolvedType = bookType;
    }
    String bookTypeName = getBookTypeName();
    String titleViewText = bookTypeName + (isUpdate ? "更新" : "下载");
    titleView.setText(titleViewText);

    String bookViewText = GradeLevel.fromCode(bookId).getLabel() + VolumeType.fromCode(unitId).getLabel();
    bookViewText += getBookTypeName();
    bookTextView.setText(bookViewText);

    // getDownloadId and onFinished build the same id. All three must stay in step, or the dialog
    // will track a different task from the one it removes.
    taskId = IdCodec.composeNegativeId(bookId, unitId, resolvedType);
    downloadTask = DownloadTask.find(taskId);
    // The manager instance is looked up by the long task id narrowed to int.
    downloadController = DownloadManager.getInstance((int) taskId).setNetworkPolicy(n.b_2.LOW);
    downloadController.setListener(new DownloadCallback() {
      @Override
      public void onFailed() {

      }

      @Override
      public void onFinished() {
        Logger.log("update", "update");
        // The 12 here must match the value passed to findByBook in onClick.
        BookDownloadInfoDao.getInstance().markDownloadFlags(bookId, unitId, lessonId, bookType, 12);
        DownloadTask.remove(IdCodec.composeNegativeId(bookId, unitId, resolvedType));
      }
    });
    // A null task means nothing has been started for this id yet.
    if (downloadTask == null) {
      downloadButton.setText("开始下载");
      downloadInfoView.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
    } else if (downloadTask.getState().equals(LoadState.LOADING)) {
      showLoading();
    } else if (downloadTask.getState().equals(LoadState.FAILURE)) {
      showFailure();
    } else if (downloadTask.getState().equals(LoadState.PAUSE)) {
      showPaused();
    } else if (downloadTask.getState().equals(LoadState.SUCCESS)) {
      showSuccess();
    }
  }

  private String getBookTypeName() {
    String bookViewText;
    if (bookType == 0) {
      bookViewText = "课本";
    } else {
      switch (bookType) {
        case 2:
        case 9:
          bookViewText = "活动手册";
          break;
        case 3:
          bookViewText = "练习册";
          break;
        case 4:
        case 5:
          bookViewText = "伴你成长";
          break;
        case 6:
          bookViewText = "课堂精炼";
          break;
        case 7:
          bookViewText = "基本功训练";
          break;
        case 8:
        case 10:
          bookViewText = "同步练习册";
          break;
        case 11:
        case 12:
        case 13:
          bookViewText = "基础训练";
          break;
        default:
          bookViewText = "练习册";
          break;
      }
    }
    return bookViewText;
  }

  /**
   * Posts the completion event and dismisses at once, so the success text is set but barely shown.
   */
  private void showSuccess() {
    downloadButton.setText("下载完成");
    downloadInfoView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    progressBar.setProgress(downloadTask.getPercent());
    progressBar.setSecondaryProgress(downloadTask.getPercent());
    String progressString = getProgressText() + "   下载完成";
    downloadInfoView.setText(progressString.trim());
    EventBus.getDefault().post(new DownloadCompleteEvent(bookId, unitId, lessonId, bookType));
    dismiss();
  }

  private void showPaused() {
    downloadButton.setText("继续下载");
    downloadInfoView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    progressBar.setProgress(downloadTask.getPercent());
    progressBar.setSecondaryProgress(downloadTask.getPercent());
    String progressString = getProgressText() + "   暂停中";
    downloadInfoView.setText(progressString.trim());
  }

  private void showFailure() {
    downloadButton.setText("重试");
    downloadInfoView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    progressBar.setProgress(downloadTask.getPercent());
    progressBar.setSecondaryProgress(downloadTask.getPercent());
    String progressString = getProgressText() + "   下载失败";
    downloadInfoView.setText(progressString.trim());
  }

  /**
   * Can run before downloadTask is looked up (see onClick), hence the null guard. The secondary
   * progress is reset to 0 while loading; the other states set it equal to the progress.
   */
  private void showLoading() {
    downloadButton.setText("暂停");
    downloadInfoView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.VISIBLE);
    if (downloadTask != null) {
      progressBar.setProgress(downloadTask.getPercent());
      progressBar.setSecondaryProgress(0);
      String progressString = getProgressText() + "   下载中";
      downloadInfoView.setText(progressString.trim());
    }
  }

  /**
   * Requires a non-null downloadTask. It returns "" when the total is 0, and the callers' trim()
   * then leaves only the status word. For example, 5242880 of 10485760 bytes gives
   * "5.00MB/10.00MB".
   */
  private String getProgressText() {
    DecimalFormat df = new DecimalFormat("0.00");//格式化小数，不足的补0
    String text = "";
    if(downloadTask.getTotalBytes()!=0)
    {
      float currentSize=(float)downloadTask.getDownloadedBytes()*1.0f/(1024*1024);
      float totalSize=(float)downloadTask.getTotalBytes()*1.0f/(1024*1024);
      String currentSizeStr= df.format(currentSize);//返回的是String类型的
      String totalSizeStr=df.format(totalSize);//返回的是String类型的
      text =currentSizeStr+"MB/"+totalSizeStr+"MB";
    }
    return text;
  }

  @Override
  public void onDestroyView() {
    EventBus.getDefault().unregister(this);
    super.onDestroyView();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_close:
        dismiss();
        break;
      case R.id.tv_download:
        // A SUCCESS task has no branch here, so a click in that state does nothing.
        if (downloadTask == null) {
          downloadController.startDownload(ResourceFileDao.getInstance().findByBook(bookId, unitId, lessonId, bookType, 12), getActivity());
          showLoading();
          // Fetch the task after starting it so later clicks dispatch on its state. If it is still
          // null, the next click starts the download again.
          downloadTask = DownloadTask.find(taskId);
        } else if (downloadTask.getState().equals(LoadState.LOADING)) {
          downloadController.pause();
          showPaused();
        } else if (downloadTask.getState().equals(LoadState.FAILURE)) {
          downloadController.retry();
          showLoading();
        } else if (downloadTask.getState().equals(LoadState.PAUSE)) {
          downloadController.resume();
          showLoading();
        }
        break;
      default:
        break;
    }
  }

  /**
   * Pushes one event through the handler so the view matches the stored task. The handler ignores
   * the event's state and reads the task store instead.
   */
  @Override
  public void showDialog(FragmentActivity manager) {
    super.showDialog(manager);
    onEventMainThread(new LoadStateEvent(LoadState.LOADING));
  }

  /**
   * resolvedType is only set in initComponentValue. Before the dialog is built, this uses 0.
   */
  public long getDownloadId() {
    return IdCodec.composeNegativeId(bookId, unitId, resolvedType);
  }

  /**
   * Called on the main thread by EventBus. It does nothing until the dialog is showing or the task
   * exists.
   */
  public void onEventMainThread(LoadStateEvent event) {
    if (dialog == null || !dialog.isShowing()) {
      return;
    }

    downloadTask = DownloadTask.find(taskId);
    if (downloadTask == null) {
      return;
    }
    if (downloadTask.getState().equals(LoadState.LOADING)) {
      showLoading();
    } else if (downloadTask.getState().equals(LoadState.FAILURE)) {
      showFailure();
    } else if (downloadTask.getState().equals(LoadState.PAUSE)) {
      showPaused();
    } else if (downloadTask.getState().equals(LoadState.SUCCESS)) {
      showSuccess();
    }
  }

  /**
   * Drops the cached dialog so the next onCreateDialog rebuilds the views. Any exception from the
   * unregister is ignored.
   */
  public void releaseDialog() {
    try {
      EventBus.getDefault().unregister(this);
      dialog = null;
    } catch (Exception e) {

    }
  }
}
