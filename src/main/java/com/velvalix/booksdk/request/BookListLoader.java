/*
 * Fetches the book list from the URL NetUtils builds for this context. UrlRequest then hands the
 * parsed BookList, or an error, to the callback.
 */
package com.velvalix.booksdk.request;

import android.content.Context;

import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.net.NetUtils;

public class BookListLoader {
    public static void load(final Context context, String queryStr, final ReqCallBack callback) {
        String url = NetUtils.getBookListRequestUrl(context);
        UrlRequest request = new UrlRequest(context, url);
        request.execute(callback);
    }
}
