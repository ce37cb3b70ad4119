/*
 * Downloads one book archive to disk with resume support, then unzips it, reporting each step as
 * an EventBus DownloadEvent. Bytes go to "<filePath>.tmp" through an HTTP Range header that starts
 * at that file's current length, so an interrupted download continues where it stopped. On
 * completion the temp file replaces the target and is unzipped into the target's folder. The state
 * moves through WAIT, DOWNLOAD and UNZIP, then to SUCCESS or ERROR in onPostExecute, or back to
 * NONE in onCancelled. Either ending clears info.task so DownloadManager can start the book again.
 */
package com.velvalix.booksdk.downloader;

import android.os.AsyncTask;

import com.velvalix.booksdk.BookSdkManager;
import com.velvalix.booksdk.event.DownloadEvent;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.RJUtils;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import de.greenrobot.event.EventBus;

public class DownloadTask extends AsyncTask<Void, Void, Boolean> {
    DownloadInfo info;
    File file, tempFile;
    /**
     * Set only by cancelDownload, just before it cancels the task.
     */
    boolean userCancelled;

    public DownloadTask(DownloadInfo info) {
        this.info = info;
    }

    @Override
    protected void onPreExecute() {
        info.state = DownloadInfo.STATE_WAIT;
        EventBus.getDefault().post(new DownloadEvent(info));
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        info.state = DownloadInfo.STATE_DOWNLOAD;

        file = new File(info.filePath);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        // The partial data lives beside the target: for example, /x/a.zip downloads into
        // /x/a.zip.tmp and only becomes /x/a.zip once complete.
        tempFile = new File(file.getAbsolutePath() + ".tmp");

        OkHttpClient sHttpClient = BookSdkManager.getInstance().getNewOkHttpClient();
        Response response;
        try {
            // 断点续传: 从临时文件已有长度继续下载
            long downloaded = 0;
            // The length of an existing temp file is the resume offset: for example, 4000 bytes on
            // disk sends "bytes=4000-", and no temp file sends "bytes=0-".
            if (tempFile.exists())
                downloaded = tempFile.length();
            Logger.d("download: " + info.url);

            Request request = new Request.Builder()
                    .cacheControl(CacheControl.FORCE_NETWORK).url(RJUtils.encodeString(info.url)).header("RANGE", "bytes=" + downloaded + "-")
                    .addHeader("Accept-Encoding", "deflate")
                    .addHeader("Accept", "*/*")
                    .build();
            response = sHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                int bufferSize = 10240;
                byte[] bts = new byte[bufferSize];
                // contentLength covers only the remaining range, so the bytes already on disk are
                // added. For example, 6000 remaining plus 4000 present gives total 10000.
                info.total = response.body().contentLength() + downloaded;
                InputStream inputStream = response.body().byteStream();
                RandomAccessFile rFile = new RandomAccessFile(tempFile, "rw");
                // Writing starts at the resume offset, so new bytes land after the existing ones.
                rFile.seek(downloaded);
                int p, len;
                long received = 0;
                info.startTime = System.currentTimeMillis();
                // isCancelled is checked before each read, so cancel(true) stops the loop between
                // chunks.
                while (!isCancelled() && (len = inputStream.read(bts)) > 0) {
                    rFile.write(bts, 0, len);
                    downloaded += len;
                    received += len;
                    info.current = downloaded;
                    // This is the percent of the whole file: 5000 of 10000 gives 50. An event is
                    // posted only when this whole-number percent changes, not for every 10 KB
                    // chunk.
                    p = (int) (info.current * 100 / info.total);
                    if (info.progress != p) {
                        info.progress = p;
                        // The long division truncates to whole seconds, so speed is first set only
                        // after one full second. Speed counts only the bytes received in this
                        // session.
                        float spendTime = (System.currentTimeMillis() - info.startTime) / 1000;
                        if (spendTime > 0) {
                            info.speed = received / spendTime;
                        }
                        EventBus.getDefault().post(new DownloadEvent(info));
                    }
                }
                rFile.close();
                // The old target is deleted even after a cancel, while the temp file is kept so a
                // later start can resume from it.
                deleteFile(file);
                if (!isCancelled())
                    tempFile.renameTo(file);
                inputStream.close();
                if (!isCancelled()) {
                    info.state = DownloadInfo.STATE_UNZIP;
                    EventBus.getDefault().post(new DownloadEvent(info));
                    // The archive is extracted into the folder that holds it.
                    RJUtils.unzip(file, file.getParentFile(), true);
                    return true;
                }
            }
            if (response.body() != null) response.body().close();
        } catch (Exception e) {
            Logger.d("download:" + e.toString());
            deleteFile(file);
            e.printStackTrace();
        }
        return false;
    }

    private void deleteFile(File file) {
        if (file.exists())
            file.delete();
    }

    public void cancelDownload() {
        userCancelled = true;
        cancel(true);
    }

    @Override
    protected void onCancelled(Boolean result) {
        if (userCancelled) {
        }
        info.state = DownloadInfo.STATE_NONE;
        info.task = null;
        EventBus.getDefault().post(new DownloadEvent(info));
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Only a successful download leaves the manager's list. A failed one stays listed and
        // keeps its temp file, so it can be started again.
        if (result) {
            info.state = DownloadInfo.STATE_SUCCESS;
            DownloadManager.getInstance().removeFromList(info);
        } else
            info.state = DownloadInfo.STATE_ERROR;
        info.task = null;
        EventBus.getDefault().post(new DownloadEvent(info));
    }
}
