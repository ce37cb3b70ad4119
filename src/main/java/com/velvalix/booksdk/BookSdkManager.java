/*
 * Singleton that must be given a Context through init before any other call, since each file and
 * client method reads the stored application context. It maps book ids and URLs to MD5-named
 * entries under the app cache directory, and hands downloads to DownloadManager together with the
 * target zip path. A book's state comes from DownloadManager's record if there is one, otherwise
 * from whether the extracted book.json exists. openClick builds the reading-page URL from the
 * server base, the saved last-read page and the flags.
 */
package com.velvalix.booksdk;

import android.content.Context;

import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.downloader.DownloadInfo;
import com.velvalix.booksdk.downloader.DownloadManager;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.RJUtils;
import com.velvalix.booksdk.ui.Md5Utils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * SDK 内部的管理: http 客户端、缓存文件、教材下载和打开。
 * 缓存都在 context.getCacheDir() 下; 每本下载的教材一个目录, 内有 book.zip 和解压出的文件(文件名为原名的 md5)。
 */
public class BookSdkManager {
    private static BookSdkManager instance;
    private Context appContext;

    /**
     * Created on the first call. The second null check inside the lock stops two threads that both
     * saw null from creating two instances.
     */
    public static BookSdkManager getInstance() {
        if (instance == null) {
            synchronized (BookSdkManager.class) {
                if (instance == null)
                    instance = new BookSdkManager();
            }
        }
        return instance;
    }

    public void init(Context context, BookSdkConfig config) {
        // The application context is stored rather than the caller's, so the singleton does not
        // keep an Activity alive.
        appContext = context.getApplicationContext();
        Logger.init(config.debug, config.logTag);
    }

    public OkHttpClient getOkHttpClient() {
        return NetUtils.getOkHttpClient(appContext);
    }

    /**
     * 下载用的客户端(读超时更长)
     */
    public OkHttpClient getNewOkHttpClient() {
        // Built from the shared client with newBuilder, so it keeps the same connect timeout but
        // has a 60s read timeout instead of 30s.
        return getOkHttpClient().newBuilder().readTimeout(60, TimeUnit.SECONDS).build();
    }

    /**
     * 网络资源在缓存目录中对应的文件
     */
    public File getCacheFile(String url) {
        // The same URL always maps to the same 32-character hex name, so repeated requests use one
        // file.
        return new File(appContext.getCacheDir(), Md5Utils.md5(url));
    }

    private File getBookDir(String bookId) {
        return new File(appContext.getCacheDir(), Md5Utils.md5(bookId));
    }

    private File getBookZip(String bookId) {
        return new File(getBookDir(bookId), "book.zip");
    }

    public void startDownload(BookList.Item item) {
        // The download target is book.zip inside the book's hashed directory.
        DownloadManager.getInstance().startDownload(item, getBookZip(item.bookid).getAbsolutePath());
    }

    public void stopDownload(String bookId) {
        DownloadManager.getInstance().cancel(bookId);
    }

    public boolean deleteBook(String bookId) {
        // The download record is dropped first. The result is true when the directory was already
        // absent or deleteDir succeeded.
        DownloadManager.getInstance().remove(bookId);
        File bookDir = getBookDir(bookId);
        return !bookDir.exists() || RJUtils.deleteDir(bookDir);
    }

    public boolean deleteBookTmp(String bookId) {
        // The temp file's path is the zip path plus ".tmp". A missing temp file counts as success.
        File tmp = new File(getBookZip(bookId).getAbsolutePath() + ".tmp");
        return !tmp.exists() || tmp.delete();
    }

    /**
     * 下载解压完成(目录中有 book.json)
     */
    public boolean isDownloaded(String bookId) {
        // Extracted files are named by the MD5 of their original names, so book.json is looked up
        // under its hashed name.
        return new File(getBookDir(bookId), Md5Utils.md5("book.json")).exists();
    }

    /**
     * 下载完成的时间, 未下载为 0
     */
    public long readBookModifyTime(String bookId) {
        // The zip is kept after extraction, and its modification time serves as the completion
        // time.
        return isDownloaded(bookId) ? getBookZip(bookId).lastModified() : 0;
    }

    /**
     * @return 下载中的状态, 否则 {@link DownloadInfo#STATE_SUCCESS} (已下载) 或 {@link DownloadInfo#STATE_NONE}
     */
    public int getBookState(String bookId) {
        DownloadInfo info = DownloadManager.getInstance().getDownloadInfo(bookId);
        // A download record wins over the disk, so a book that is being downloaded again reports
        // its download state even when extracted files exist.
        if (info != null) {
            return info.state;
        }
        return isDownloaded(bookId) ? DownloadInfo.STATE_SUCCESS : DownloadInfo.STATE_NONE;
    }

    /**
     * 下载完但解压未完成(如解压时被杀)的教材, 重新解压
     */
    public void checkUnzip(String bookId) {
        File zip = getBookZip(bookId);
        // Runs only when the zip exists, the book is not extracted and there is no download
        // record, so a zip that is still being written is left alone.
        if (zip.exists() && !isDownloaded(bookId) && DownloadManager.getInstance().getDownloadInfo(bookId) == null) {
            try {
                RJUtils.unzip(zip, zip.getParentFile(), true);
            } catch (Exception e) {
                // Errors are logged, not thrown, and the book then stays not downloaded.
                Logger.e("checkUnzip: " + e);
            }
        }
    }

    /**
     * 打开教材的阅读页
     *
     * @param from      打开它的页面名, 可为 null
     * @param trial     试读(未授权)
     * @param keepLight 阅读时保持屏幕常亮
     * @param catalog   先显示目录
     * @param fromStudy 从学习页打开
     */
    public void openClick(Context context, String from, BookList.Item item, boolean trial, boolean keepLight, boolean catalog, boolean fromStudy) {
        // Example: book b1, last read page 5, trial false, catalog true, fromStudy false gives
        // base + /book/read?book_id=b1&page=5&trial=0&catalog=1&from_study=0.
        String url = NetUtils.getBaseHttpsUrl(context) + "/book/read?book_id=" + item.bookid
                + "&page=" + PreferenceUtil.getLastRead(context, item.bookid)
                + "&trial=" + (trial ? 1 : 0)
                + "&catalog=" + (catalog ? 1 : 0)
                + "&from_study=" + (fromStudy ? 1 : 0);
        RJUtils.openView(context, url, null, 0f, item.bookname, from, keepLight ? 1 : 0, 0);
    }
}
