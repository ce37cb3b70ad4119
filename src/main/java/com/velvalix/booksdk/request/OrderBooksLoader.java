/*
 * Requests the my_orderbooks list from /api/app/my_orderbooks under the base HTTPS URL. UrlRequest
 * parses the reply as a BookList.
 */
package com.velvalix.booksdk.request;

import android.content.Context;

import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.net.NetUtils;

public class OrderBooksLoader {

    public static void loadMyOrderBooks(final Context context, final ReqCallBack callback) {
        String requestUrl = NetUtils.getBaseHttpsUrl(context) + "/api/app/my_orderbooks";
        UrlRequest request = new UrlRequest(context, requestUrl);
        request.execute(callback);
    }
}
