/*
 * Loads the bookitem list of a book's Book.bookaudio for a BookList item, preferring a local copy.
 * It first asks BookSdkManager to unzip any downloaded copy, then reads the cached JSON file keyed
 * by the item's catalogueurl. Only when no usable file exists and the network is up does it fetch
 * a zip, extract book.json into that cache file and parse it. Results reach the callback on the
 * main thread through BaseRequest. The book field is shared by every call on this singleton and is
 * reset at the start of each call.
 */
package com.velvalix.booksdk.request;

import android.content.Context;
import android.text.TextUtils;

import com.velvalix.booksdk.BookSdkManager;
import com.velvalix.booksdk.bean.Book;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.RJUtils;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CatalogLoader extends BaseRequest {
    private static CatalogLoader instance;
    private Book book;

    private CatalogLoader(Context context) {
        super(context);
    }

    public static CatalogLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (CatalogLoader.class) {
                if (instance == null)
                    instance = new CatalogLoader(context);
            }
        }
        return instance;
    }

    public void loadBook(final Context context, final BookList.Item item, final ReqCallBack callback) {
        final String bookId = item.bookid;
        final String catUrl = item.catalogueurl;
        // Reset so that a book parsed in an earlier call is never delivered for this item.
        book = null;

        // 如果本地已经下载了这本书, 则从下载书本中读取书本
        BookSdkManager.getInstance().checkUnzip(bookId);
        // The cache file is looked up by catalogue URL and checked for null before use.
        File bookFile = BookSdkManager.getInstance().getCacheFile(catUrl);
        if (bookFile != null && bookFile.exists()) {
            Logger.i("read download book json file");
            book = RJUtils.parseJsonFile(bookFile, Book.class);
            // If parsing returns null, book stays null and the branches below are tried.
            if (book != null) postSuccess(book.bookaudio.bookitem, callback);
        }
        // 在线方式
        if (book == null && !TextUtils.isEmpty(catUrl)) {
            bookFile = BookSdkManager.getInstance().getCacheFile(catUrl);
            if (bookFile.exists()) {
                Logger.i("read book json cache file:" + bookFile);
                book = RJUtils.parseJsonFile(bookFile, Book.class);
                if (book != null)
                    postSuccess(book.bookaudio.bookitem, callback);
            }
            // The network fetch happens only when neither file read produced a book.
            if (book == null && RJUtils.isNetworkConnected(context)) {
                Logger.i("request book json: " + catUrl);
                final File finalFile = bookFile;
                Request request = new Request.Builder()
                        .cacheControl(CacheControl.FORCE_NETWORK).url(RJUtils.encodeString(catUrl)).build();
                BookSdkManager.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        postFailure(9999, "网络请求失败", callback);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The response is streamed to "<cache>_zip" and extracted into the
                        // "<cache>_tmp" folder. Its book.json is then moved onto the cache path,
                        // so later calls find it locally. Any failure in download, unzip, rename
                        // or parse, including a null book, reaches the catch and reports 9999.
                        try {
                            File tempFile = new File(finalFile.getAbsolutePath() + "_zip");
                            InputStream inputStream = response.body().byteStream();
                            RJUtils.inputStreamToFile(inputStream, tempFile);
                            inputStream.close();
                            File tempPath = new File(finalFile.getAbsolutePath() + "_tmp");
                            tempPath.mkdirs();
                            RJUtils.unzip(tempFile, tempPath, false);

                            File tempBookFile = new File(tempPath, "book.json");
                            RJUtils.renameFile(tempBookFile, finalFile);
                            tempFile.delete();

                            book = RJUtils.parseJsonFile(finalFile, Book.class);
                            CatalogLoader.this.postSuccess(book.bookaudio.bookitem, callback);
                        } catch (Exception e) {
                            e.printStackTrace();
                            postFailure(9999, "网络请求失败", callback);
                        }
                    }
                });
            }
        }
    }
}
