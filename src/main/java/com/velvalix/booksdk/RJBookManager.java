/*
 * Wraps a book SDK behind a lazily created singleton that stores the platform key and passes
 * download, delete, state and open calls to BookSdkManager. It also sends its own HTTP requests
 * for device authorization, the device list, device unbinding and single-book lookup. Results
 * reach callers through ReqCallBack via ApiRequester's postSuccess and postFailure, and transport
 * errors are reported as code 9999. A successful device-authorization response is written to a
 * cache file, and ensureAuthBooks reads that file back into bookPowerTimes, a map of book id to
 * expiry millis. That refresh happens before each non-platform-center open and each state query
 * for a non-empty id, and logout deletes the file and empties the map. init must run first so the
 * static key and the underlying manager are set.
 */
package com.velvalix.booksdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.iflytek.cloud.SpeechUtility;
import com.velvalix.booksdk.bean.AuthBookList;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.bean.DevList;
import com.velvalix.booksdk.bean.TokenBean;
import com.velvalix.booksdk.request.ApiRequester;
import com.velvalix.booksdk.request.BookListLoader;
import com.velvalix.booksdk.request.CatalogLoader;
import com.velvalix.booksdk.request.OrderBooksLoader;
import com.velvalix.booksdk.callback.ReqCallBack;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.tool.DeviceUuidFactory;
import com.velvalix.booksdk.tool.FileUtil;
import com.velvalix.booksdk.tool.Logger;
import com.velvalix.booksdk.tool.RJUtils;
import com.velvalix.booksdk.tool.TokenRequest;
import com.velvalix.booksdk.ui.Md5Utils;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RJBookManager {


    private Context appContext;
    /**
     * Static, so the key given to init is shared by every use of the class. getAllBookList and
     * getDeviceList read it, while syncOrder and removeDevice take their own key parameter, which
     * shadows it inside those methods.
     */
    public static String plantformKey = "";


    private static RJBookManager instance = null;
    /**
     * Maps a book id to its authorization expiry as a millisecond string. loadAuthBooks fills it
     * from the cached auth file, and both logout and a successful device-auth response empty it.
     */
    HashMap<String, String> bookPowerTimes = new HashMap<>();

    /**
     * Only stored and returned by setLogin and isLogin; nothing else here reads it.
     */
    private boolean login;


    /**
     * Creates the instance on the first call and re-checks for null under the class lock, so two
     * threads that both pass the first check do not each construct one.
     */
    public static RJBookManager getInstance() {
        if (instance == null) {
            synchronized (RJBookManager.class) {
                if (instance == null)
                    instance = new RJBookManager();
            }
        }
        return instance;
    }

    /**
     * 初始化方法
     *
     * @param context 上下文
     */
    public void init(Context context, String plantformKey, BookSdkConfig config) {
        this.appContext = context;
        // Assigns the static field through this, so the key becomes visible to every caller of the
        // class.
        this.plantformKey = plantformKey;
        // Sets up the speech utility with the application context before the book SDK manager
        // receives the context and config.
        SpeechUtility.createUtility(appContext, "appid=YOUR_APP_ID");
        BookSdkManager.getInstance().init(context, config);
    }


    /**
     * 根据book_id 打开book
     */
    public int openBook(Context context, BookList.Item bookItem, boolean fromPlatformUserCenter, boolean fromStudy) {
        // Resumes at the page stored by the last authorized open of this book, because
        // openBookInternal saves the page only when authorization is still valid.
        int lastRead = PreferenceUtil.getLastRead(context, bookItem.bookid);
        return openBookInternal(context, bookItem, fromPlatformUserCenter, fromStudy, lastRead);
    }

    /**
     * 根据book_id 打开book
     */
    public int openBook(Context context, BookList.Item bookItem, boolean fromPlatformUserCenter, boolean fromStudy, int page) {
        // Same as the overload above, but takes an explicit page instead of the stored last-read
        // one.
        return openBookInternal(context, bookItem, fromPlatformUserCenter, fromStudy, page);
    }



    /**
     * 查询教材的授权状态
     */
    public int getBookState(Context context, String bookId) {
        // Returns 0 for an empty or unauthorized id, 1 while the authorization is unexpired and 2
        // once it has expired, following the rules in queryBookState.
        return queryBookState(context, bookId);
    }


    /**
     * 下载教材
     */
    public void downloadBook(BookList.Item bookItem) {
        BookSdkManager.getInstance().startDownload(bookItem);
    }




    /**
     * 停止下载教材
     */
    public void stopDownload(BookList.Item bookItem) {
        BookSdkManager.getInstance().stopDownload(bookItem.bookid);
    }


    /**
     * 删除教材
     */
    public boolean deleteBook(BookList.Item bookItem) {
        return BookSdkManager.getInstance().deleteBook(bookItem.bookid);
    }



    /**
     * 删除教材临时文件
     */
    public boolean deleteBookTmp(BookList.Item bookItem) {
        return BookSdkManager.getInstance().deleteBookTmp(bookItem.bookid);

    }




    /**
     * 同步用户订购书籍
     */
    public void syncOrder(Context context, String plantformKey, ReqCallBack orderSyncCallBack) {
        //token为空或者过期时重新获取
        long current_time = System.currentTimeMillis();
        // A missing expiry defaults to -1, which any current time exceeds, so a key with no stored
        // token expiry always triggers a token request.
        long activeTime = PreferenceUtil.getSharePref(context, plantformKey + "active_token", -1L);
        String token = PreferenceUtil.getToken(context, plantformKey);
        if (TextUtils.isEmpty(token) || current_time > activeTime) {
            // The device-auth request runs from callBack once a fresh token is obtained, and
            // failBack turns the string error code into an int for the caller.
            new TokenRequest(context, plantformKey) {
                @Override
                public void callBack(TokenBean tokenBean) {
                    requestDeviceAuth(context, plantformKey, orderSyncCallBack);
                }

                @Override
                public void failBack(String errorcode, String err) {
                    orderSyncCallBack.onReqFailed(Integer.parseInt(errorcode), err);
                }
            };
        } else {
            requestDeviceAuth(context, plantformKey, orderSyncCallBack);
        }
    }


    /**
     * 获取缓存文件夹大小
     *
     * @param context 上下文
     * @return 大小 0为无缓存
     */
    public long getCacheDirSize(Context context) {
        File file = context.getCacheDir();
        return FileUtil.getDirSize(file);
    }

    /**
     * 删除缓存文件夹中的所有文件
     *
     * @param context 上下文
     * @return 是否删除成功
     */
    public boolean deleteCacheDir(Context context) {
        File cacheDir = context.getCacheDir();
        boolean delete = false;
        // Returns false without deleting anything when the cache directory is null or is not a
        // directory.
        if (cacheDir != null && cacheDir.isDirectory()) {
            delete = RJUtils.deleteDir(cacheDir);
        }
        return delete;
    }


    /**
     * 设置主题色
     *
     * @param context 上下文
     * @param color   颜色
     */
    public void setThemeColor(Context context, String color) {
        // Stores the colour string as given under the left_bottom_color preference, with no format
        // check here.
        PreferenceUtil.setSharePref(context, "left_bottom_color", color);
    }


    /**
     * 获取所有订购的书籍列表
     *
     * @param context
     * @param callBack 回调方法
     */
    public void getMyBookList(Context context, ReqCallBack callBack) {
        OrderBooksLoader.loadMyOrderBooks(context, callBack);

    }

    /**
     * 获取所有书籍列表
     *
     * @param context
     * @param callBack 回调方法
     */
    public void getAllBookList(Context context, ReqCallBack callBack) {
        // Uses the static key set by init rather than a parameter.
        BookListLoader.load(context, plantformKey, callBack);
    }


    /**
     * 获取订购书籍的目录
     *
     * @param context  上下文
     * @param bookItem 图书
     */
    public void getMyBookCatalog(Context context, BookList.Item bookItem, ReqCallBack callBack) {

        CatalogLoader.getInstance(context).loadBook(context, bookItem, callBack);

    }


    /**
     * 加载已经订购的书籍列表
     *
     * @param context 上下文
     */
    private void ensureAuthBooks(Context context) {
        // Rebuilds the map from the cached file on every call. loadAuthBooks only adds or
        // overwrites keys, so ids from an older file remain until the map is cleared.
        loadAuthBooks(context);
    }


    /**
     * 当用户登出时调用清除用户有权限的书籍列表
     *
     * @param context 上下文
     */
    public boolean logout(Context context) {
        File cacheDir = context.getCacheDir();

        // The file name is the MD5 of the fixed word authbook, the same name that
        // requestDeviceAuth writes and loadAuthBooks reads. Changing it in one place breaks the
        // other two.
        File authbook = new File(cacheDir, Md5Utils.md5("authbook"));
        if (bookPowerTimes != null) {
            bookPowerTimes.clear();
        }
        // Returns the result of deleting that file; the map is already empty whether or not the
        // deletion succeeds.
        return RJUtils.deleteDir(authbook);
    }






    /**
     * 获取账号下登录的设备列表
     *
     * @param context
     * @param callBack 回调方法
     */
    public void getDeviceList(Context context, ReqCallBack callBack) {
        HashMap<String, String> params = new HashMap<>();
        // Session and user ids come from preferences and fall back to empty strings when they are
        // absent.
        String  session_id =PreferenceUtil.getSharePref(context,
                "SESSION_ID","");
        String  userId =PreferenceUtil.getSharePref(context,
                "USER_ID","");
        params.put("plantform_key", plantformKey);
        params.put("session_id", session_id);
        params.put("user_id", userId);
        ApiRequester.getInstance(context).requestWithParams("/auth/plantform_dev_list", params, new ReqCallBack() {
            @Override
            public void onReqSuccess(Object result) {
                try {
                    String jsonString = (String) result;
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String errcode = jsonObject.getString("errcode");
                    String errmsg = jsonObject.getString("errmsg");
                    // This endpoint signals success with errcode 0, unlike the device-auth, unbind
                    // and book-info calls, which expect 110. The raw JSON string is passed on
                    // unchanged.
                    if (Integer.parseInt(errcode) == 0) {
                        ApiRequester.getInstance(context).postSuccess(jsonString, callBack);
                    } else {
                        ApiRequester.getInstance(context).postFailure(Integer.parseInt(errcode), errmsg, callBack);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReqFailed(int errcode, String errmsg) {
                // The transport error code and message are replaced by 9999 and a fixed
                // network-failure message.
                ApiRequester.getInstance(context).postFailure(9999, "网络请求失败", callBack);
            }
        });
    }


    /**
     * 删除指定登录设备
     *
     * @param context
     * @param plantformKey 用于申请授权出版社的钥匙
     * @param deviceIds    需要设删除的设备ID集合
     */
    public void removeDevice(final Context context, final String plantformKey, final List<String> deviceIds, final ReqCallBack callBack) {
        long current_time = System.currentTimeMillis();
        long activeTime = PreferenceUtil.getSharePref(context, plantformKey + "active_token", -1L);
        String token = PreferenceUtil.getToken(context, plantformKey);

        // Applies the same token freshness rule as syncOrder: fetch a new token when the stored
        // one is empty or the current time is past its stored expiry.
        if (token.isEmpty() || current_time > activeTime) {
            //token为空或者过期 重新获取
            new TokenRequest(context, plantformKey) {
                @Override
                public void callBack(TokenBean tokenBean) {
                    unbindDevices(context, plantformKey, deviceIds, callBack);
                }

                @Override
                public void failBack(String errorcode, String err) {
                    callBack.onReqFailed(Integer.parseInt(errorcode), err);
                }
            };
        } else {
            unbindDevices(context, plantformKey, deviceIds, callBack);
        }
    }

    private void unbindDevices(final Context context, final String plantformKey, List<String> deviceIds, final ReqCallBack callBack) {
        OkHttpClient okHttpClient = NetUtils.getOkHttpClient(context);
        StringBuffer deviceIdsBuffer = new StringBuffer();
        // Only a non-null, non-empty id list leads to a request.
        if (deviceIds != null && deviceIds.size() != 0) {
            String DEVICEAUTH_HEAD = NetUtils.getBaseRequestUrl(plantformKey);
            String DEVICEAUTH_REQUEST_URL = DEVICEAUTH_HEAD + "/unbind.json";
            FormBody.Builder builder = new FormBody.Builder()
                    .add("access_token",
                            PreferenceUtil.getToken(context, plantformKey));
            // The caller's own device id is sent along with the ids to unbind.
            builder.add("device_id", new DeviceUuidFactory(context).getDeviceUuid().toString());
            // Builds a comma-joined list. For ids 123 and 456 the buffer holds 123,456 plus a
            // trailing comma, and the substring below removes that comma.
            for (int i = 0; i < deviceIds.size(); i++) {
                deviceIdsBuffer.append(deviceIds.get(i) + ",");
            }
            String deviceIds_ = deviceIdsBuffer.toString();//用英文,隔开如：123,456
            builder.add("device_ids", deviceIds_.substring(0, deviceIds_.length() - 1));
            // FORCE_NETWORK makes OkHttp send the request to the server instead of answering it
            // from its cache.
            Request request = new Request.Builder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .url(DEVICEAUTH_REQUEST_URL)
                    .post(builder.build()).build();
            Call call = okHttpClient.newCall(request);
            // enqueue runs the call asynchronously, and both outcomes reach the caller through
            // ApiRequester's postSuccess or postFailure.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    ApiRequester.getInstance(context).postFailure(9999,
                            "网络请求失败",
                            callBack);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String jsonString = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonString);
                        String errcode = jsonObject.getString("errcode");
                        String errmsg = jsonObject.getString("errmsg");
                        // Success here is errcode 110, and the raw JSON is passed to the caller.
                        if (Integer.parseInt(errcode) == 110) {
                            ApiRequester.getInstance(context).postSuccess(
                                    jsonString, callBack);
                        } else {
                            ApiRequester.getInstance(context).postFailure(Integer.parseInt(errcode),
                                    errmsg,
                                    callBack);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }


    /**
     * 获取当前书籍的状态
     */
    public int getBookState(BookList.Item bookItem) {
        // Delegates to BookSdkManager and does not consult bookPowerTimes, so its values need not
        // match the 0, 1 and 2 authorization codes of the overload that takes a context.
        return BookSdkManager.getInstance().getBookState(bookItem.bookid);
    }


    /**
     * Fetches one book by id with a GET. On errcode 110 the caller receives a BookList.Item parsed
     * from the response's book field rather than the raw JSON.
     */
    public void getBookItemById(Context context, String bookId, ReqCallBack callBack) {
        OkHttpClient httpClient = NetUtils.getOkHttpClient(context);
        String urlStr = NetUtils.getBookInfoRequestUrl(bookId);
        Logger.e("tokenRequest", urlStr);
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(urlStr)
                .build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                ApiRequester.getInstance(context).postFailure(9999,
                        "网络请求失败", callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body().string();
                    Gson gson = new Gson();


                    JSONObject jsonObject = new JSONObject(json);

                    // optString returns an empty string when book is absent. The item is parsed
                    // before errcode is checked but is only passed on in the success branch.
                    String bookStr = jsonObject.optString("book");

                    BookList.Item item = gson.fromJson(bookStr, BookList.Item.class);


                    int errCode = jsonObject.getInt("errcode");
                    String errMsg = jsonObject.getString("errmsg");


                    if (errCode == 110) {
                        ApiRequester.getInstance(context).postSuccess(item, callBack);
                    } else {
                        ApiRequester.getInstance(context).postFailure(errCode, errMsg, callBack);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean isLogin() {
        return login;
    }


    /**
     * 请求用户的设备认证信息
     *
     * @param context
     * @param plantformKey 用于申请授权出版社的钥匙
     */
    private void requestDeviceAuth(final Context context, String plantformKey, final ReqCallBack callBack) {
        // Registers this device against the stored token and, on success, caches the raw response
        // as the authorization file that later state checks read.
        OkHttpClient okHttpClient = NetUtils.getOkHttpClient(context);
        String DEVICEAUTH_HEAD = NetUtils.getBaseRequestUrl(plantformKey);
        String DEVICEAUTH_REQUEST_URL = DEVICEAUTH_HEAD + "/auth.json";
        Logger.e("tokenRequest", DEVICEAUTH_REQUEST_URL);
        // Identifies this device by the UUID from DeviceUuidFactory and by Build.MODEL.
        String device_id=new DeviceUuidFactory(context).getDeviceUuid().toString();
        String device_name= Build.MODEL;
        FormBody formBody = new FormBody.Builder()
                .add("access_token", PreferenceUtil.getToken(context, plantformKey))
                .add("device_id",device_id)
                .add("device_name",device_name)
                .build();
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(DEVICEAUTH_REQUEST_URL)
                .post(formBody).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                ApiRequester.getInstance(context).postFailure(9999,
                        "网络请求失败",
                        callBack);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String jsonString = response.body().string();

                    JSONObject jsonObject = new JSONObject(jsonString);
                    String errcode = jsonObject.getString("errcode");
                    String errmsg = jsonObject.getString("errmsg");
                    Gson gson = new Gson();
                    // Gson re-serializes the response through DevList, so the caller receives only
                    // the fields DevList maps, while the file below keeps the full raw response.
                    DevList devList = gson.fromJson(jsonString, DevList.class);
                    String postStr = gson.toJson(devList);
                    if (Integer.parseInt(errcode) == 110) {
                        File cacheDir = context.getCacheDir();
                        // Writes the raw JSON rather than postStr, because loadAuthBooks parses
                        // this file as an AuthBookList to get its book list.
                        RJUtils.StringToFile(jsonString, new File(cacheDir, Md5Utils.md5("authbook")), "utf-8");
                        // Clearing the map drops ids from the previous file, and the next
                        // ensureAuthBooks refills it from the file just written.
                        bookPowerTimes.clear();
                        ApiRequester.getInstance(context).postSuccess(
                                postStr, callBack);
                    } else {
                        ApiRequester.getInstance(context).postFailure(Integer.parseInt(errcode),
                                errmsg, callBack);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * 使用HashMap 重新加载有权限的bookid
     *
     * @param context 上下文
     */
    private void loadAuthBooks(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            String authBooks = FileUtil.fileToString(new File(cacheDir, Md5Utils.md5("authbook")), "utf-8");
            AuthBookList al = RJUtils.parseJsonString(authBooks, AuthBookList.class);
            // A response without a books list leaves the map untouched.
            List<AuthBookList.BooksItem> books = al.getBooks();
            if (books != null) {
                for (AuthBookList.BooksItem booksItem : books) {
                    // A later duplicate of a book id overwrites the earlier one, so the last
                    // powertime in the list wins.
                    bookPowerTimes.put(booksItem.getBook_id(), booksItem.getPowertime());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    private int openBookInternal(Context context, BookList.Item bookItem, boolean fromPlatformUserCenter, boolean fromStudy, int page) {
        int ret = 0;

        // An open from the platform user center skips the authorization lookup, returns 0 and
        // passes the flag straight through to openClick.
        if (fromPlatformUserCenter) {
            BookSdkManager.getInstance().openClick(context, null, bookItem, fromPlatformUserCenter, true, false, fromStudy);
        } else {
            // Refreshes bookPowerTimes from the cached file before checking this book.
            ensureAuthBooks(context);
            long now = System.currentTimeMillis();
            String str_timeLimit = bookPowerTimes.get(bookItem.bookid);
            long timeLimit = 0;
            // An empty or missing powertime leaves the limit at 0, so a book that is listed but
            // has no expiry counts as expired (2), not unauthorized.
            if (!TextUtils.isEmpty(str_timeLimit))
                timeLimit = Long.parseLong(str_timeLimit);
            // Example: a stored powertime of 5000 and a current time of 4000 give 1 and an
            // openClick with false as its fourth argument. A current time of 6000 gives 2, and an
            // id absent from the map gives 0; both of those call openClick with true.
            if (bookPowerTimes.containsKey(bookItem.bookid)) {
                if (now < timeLimit) {
                    ret = 1;
                    // Only an authorized open records the page as last read, and the four-argument
                    // openBook later resumes from it.
                    PreferenceUtil.saveLastRead(context, bookItem.bookid, page);
                    BookSdkManager.getInstance().openClick(context, null, bookItem, false, true, false, fromStudy);
                } else {
                    ret = 2;
                    BookSdkManager.getInstance().openClick(context, null, bookItem, true, true, false, fromStudy);
                }
            } else {
                ret = 0;
                BookSdkManager.getInstance().openClick(context, null, bookItem, true, true, false, fromStudy);

            }
        }

        return ret;
    }

    private int queryBookState(Context context, String bookId) {
        int state = 0;
        // An empty id returns 0 without reading the cache file.
        if (TextUtils.isEmpty(bookId)) {
            state = 0;
        } else {
            ensureAuthBooks(context);
            long now = System.currentTimeMillis();
            String str_timeLimit = bookPowerTimes.get(bookId);
            long timeLimit = 0;
            if (!TextUtils.isEmpty(str_timeLimit))
                timeLimit = Long.parseLong(str_timeLimit);
            // Uses the same rules as openBookInternal, so for a book not opened from the platform
            // user center this state equals the code that opening it returns.
            if (bookPowerTimes.containsKey(bookId)) {
                if (now < timeLimit) {
                    state = 1;
                } else {
                    state = 2;
                }
            } else {
                state = 0;
            }
        }

        return state;
    }
}
