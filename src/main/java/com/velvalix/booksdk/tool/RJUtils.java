/*
 * Static helpers for the book SDK. They convert units, percent-encode strings, check the network,
 * format and parse times in the yyyyMMddHHmmss pattern, copy streams and files, extract zips
 * safely, parse JSON with Gson, read theme values, and start the web view activity for learning
 * pages. Several helpers catch exceptions and return a default such as 100, 0, null or "", while
 * the stream and zip helpers throw. hasUpdate compares the book time stored by BookSdkManager with
 * a server time read through parseTimeString. makeTimeString reuses one static formatter across
 * calls.
 */
package com.velvalix.booksdk.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.velvalix.booksdk.BookSdkManager;
import com.velvalix.booksdk.PreferenceUtil;
import com.velvalix.booksdk.R;
import com.velvalix.booksdk.bean.BookList;
import com.velvalix.booksdk.net.NetUtils;
import com.velvalix.booksdk.ui.Md5Utils;
import com.velvalix.booksdk.ui.RJBaseWebViewActivity;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RJUtils {
    private static final String TAG = "NetUtils";

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604800000 ms, the age limit used by isFileExpired.
     */
    private static final long SEVEN_DAYS_MILLIS = 604800000;

    /**
     * A shared buffer behind sFormatter. makeTimeString clears it with setLength(0) first; without
     * that, the text of earlier calls would come before the new result.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());

    //获取版本号
    public static int getVersionCode(Context mContext) {
        // This value is returned when the package lookup throws.
        int versionCode = 100;
        try {
            String pkName = mContext.getPackageName();
            versionCode = mContext.getPackageManager().getPackageInfo(
                    pkName, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * dp转为px
     */
    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero. For example, 25dp at density 2.75 gives 68.75, which
        // becomes 68.
        return (int) (dpValue * scale);
    }

    /**
     * sp转成px
     */
    public static float sp2px(Context context, float spValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return spValue * fontScale;
    }

    /**
     * Spaces become "%20". Characters 0x01 to 0x7E are kept as they are, including reserved ones
     * such as "&" and "?". Every other character is UTF-8 encoded and each byte is written as %XX.
     * For example, "é" gives the bytes C3 A9 and so "%C3%A9". Null or empty input returns "".
     */
    public static String encodeString(String src) {
        if (TextUtils.isEmpty(src)) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == ' ') {
                result.append("%20");
            } else if (c > 0x00 && c <= 0x7E) { // 编码范围
                result.append(c);
            } else {
                byte[] bb = new byte[0];
                try {
                    bb = String.valueOf(c).getBytes("UTF-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                for (byte b : bb) {
                    int k = b;
                    // Java bytes are signed. Adding 256 maps -61 to 195, so toHexString gives "c3"
                    // (uppercased to "C3") instead of "ffffffc3".
                    if (k < 0) {
                        k += 256;
                    }
                    result.append("%").append(Integer.toHexString(k).toUpperCase());
                }
            }
        }
        return result.toString();
    }

    //判断网络
    public static boolean isNetworkConnected(Context context) {
        // A null context gives false instead of throwing.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }

    public static boolean isWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        // Only the active network is checked. If there is no active network, the result is false.
        return (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static String formatCurrentTime() {
        // Uses the same pattern and locale that parseTimeString reads, so the output parses back
        // to the current time to the second.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return dataFormat.format(new Date());
    }

    /**
     * Null, empty or unparsable input returns 0. hasUpdate compares against this value.
     */
    public static long parseTimeString(String timeStr) {
        try {
            if (!TextUtils.isEmpty(timeStr)) {
                SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                return dataFormat.parse(timeStr).getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static boolean deleteDir(File dir) {
        // Deletes depth first, because File.delete fails on a directory that is not empty. It
        // stops at the first child that can't be deleted and returns false, leaving the remaining
        // entries in place. A plain file goes straight to delete.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!deleteDir(file)) {
                        return false;
                    }
                }
            }
        }

        return dir.delete();
    }

    public static void StringToFile(String dataStr, File dataFile, String encoding) throws IOException {
        // The whole string is encoded into memory first. The output file is overwritten.
        InputStream is = new ByteArrayInputStream(dataStr.getBytes(encoding));
        inputStreamToFile(is, dataFile);

        is.close();
    }

    /**
     * Reads the whole stream in 8 KB chunks and decodes it once at the end, so a multibyte
     * character that spans two chunks is still decoded correctly. The caller closes in.
     */
    public static String inputStreamToString(InputStream in, final String encoding)
            throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[8 * 1024];
        int len = 0;
        while ((len = in.read(buf, 0, buf.length)) != -1) {
            outputStream.write(buf, 0, len);
        }

        String ret = new String(outputStream.toByteArray(), encoding);

        outputStream.close();
        return ret;
    }

    /**
     * Extracts every entry under target. With encrypt set, each file's name is replaced by its
     * Md5Utils.md5 hash, while directory names are kept. The zip file is closed in the outer
     * finally even when an entry fails.
     */
    public static void unzip(File source, File target, boolean encrypt) throws Exception {
        ZipFile zipFile = new ZipFile(source);
        try {
            String targetPath = target.getCanonicalPath();
            if (!targetPath.endsWith(File.separator)) {
                targetPath = targetPath + File.separator;
            }
            Enumeration<?> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) e.nextElement();
                File f = new File(target, ze.getName());
                String entryPath = f.getCanonicalPath();
                // The separator is added to both paths so that a sibling directory sharing the
                // prefix can't pass. For example, with target /a/b/, the entry "../bc/x" resolves
                // to /a/bc/x/, which does not start with /a/b/, so an IOException is thrown.
                if (!(entryPath + File.separator).startsWith(targetPath)) {
                    throw new IOException("Zip entry outside target directory: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    f.mkdirs();
                } else {
                    // Entries can be listed without their directory entries, so parent folders are
                    // created as needed.
                    if (!f.getParentFile().exists()) {
                        f.getParentFile().mkdirs();
                    }
                    //解压文件名做MD5处理
                    File saveFile;
                    if (encrypt) {
                        saveFile = new File(f.getParentFile(), Md5Utils.md5(f.getName()));
                    } else {
                        saveFile = f;
                    }
                    BufferedOutputStream bos = null;
                    InputStream is = null;
                    try {
                        is = zipFile.getInputStream(ze);
                        bos = new BufferedOutputStream(new FileOutputStream(saveFile));
                        RJUtils.inputStreamToOutputStream(is, bos);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // The exception is rethrown after the finally block closes both streams.
                        // This stops extraction at that entry, and files already written stay on
                        // disk.
                        throw e1;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }


    /**
     * rename。如果新文件存在则删除后再rename
     */
    public static boolean renameFile(File oldFile, File newFile) {
        // An existing destination is deleted first so that the rename replaces it. A null or
        // missing source, a null destination, identical paths, or a destination that can't be
        // deleted each log an error and return false.
        if (oldFile == null || !oldFile.exists()) {
            Log.e(TAG, "rename fail, file not exists: " + oldFile);
            return false;
        }

        if (newFile == null) {
            Log.e(TAG, "rename fail, new file is null");
            return false;
        }

        if (oldFile.equals(newFile)) {
            Log.e(TAG, "rename fail, same file needn't rename: " + oldFile);
            return false;
        }

        if (newFile.exists()) {
            if (!newFile.delete()) {
                Log.e(TAG, "rename fail, new file exists and can't delete: " + newFile);
                return false;
            }
        }

        return oldFile.renameTo(newFile);
    }

    public static void inputStreamToOutputStream(final InputStream inputStream,
                                                 final OutputStream outputStream) throws IOException {
        byte buffer[] = new byte[4096];
        int count = 0;
        // Copies until read returns 0 or -1. Neither stream is closed here; closing them is up to
        // the caller.
        while ((count = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, count);
        }
    }

    public static void inputStreamToFile(final InputStream inputStream,
                                         final File outputFile) throws IOException {
        // The parent directory must already exist. FileOutputStream truncates an existing file, so
        // old content is replaced.
        if (!outputFile.exists()) {
            outputFile.createNewFile();
        }

        FileOutputStream outputStream = new FileOutputStream(outputFile);
        inputStreamToOutputStream(inputStream, outputStream);

        outputStream.close();
    }

    /**
     * Reads the file as UTF-8. Any failure, such as a missing file or malformed JSON, is printed
     * and gives null. The reader is closed in finally.
     */
    public static <T> T parseJsonFile(File jsonFile, Class<T> cls) {
        T ret = null;
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader
                    = new InputStreamReader(new FileInputStream(jsonFile), "utf-8");
            Gson gson = new Gson();
            ret = gson.fromJson(inputStreamReader, cls);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    public static <T> T parseJsonString(String data, Class<T> cls) {
        T ret = null;
        // Null or empty data returns null without calling Gson. Parse errors also give null.
        if (!TextUtils.isEmpty(data)) {
            try {
                Gson gson = new Gson();
                ret = gson.fromJson(data, cls);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public static int getActionBarHeight(Context context) {
        TypedValue typedValue = new TypedValue();
        // Resolves this module's actionBarSize attribute from the context's theme and converts the
        // dimension to whole pixels for the current display.
        context.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
        return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
    }

    public static Drawable getDrawableTint(Drawable sourceDrawable, int tintColor) {
        Drawable destDrawable = DrawableCompat.wrap(sourceDrawable);
        DrawableCompat.setTint(destDrawable, tintColor);
        DrawableCompat.setTintMode(destDrawable, PorterDuff.Mode.SRC_IN);
        return destDrawable;
    }

    public static void compressBmpToFile(Bitmap bmp, int quality, File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Always writes JPEG, whatever the file's name. quality is passed to Bitmap.compress,
            // which takes values from 0 to 100. Errors are printed and ignored.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * duration is in milliseconds. Under one hour the result is m:ss, otherwise h:mm:ss. For
     * example, 65000 gives "1:05" and 3725000 gives 3725 s, which is "1:02:05".
     */
    public static String makeTimeString(int duration) {
        sFormatBuilder.setLength(0);

        final int totalSeconds = duration / 1000;

        if (totalSeconds < 3600) {
            int minutes = totalSeconds / 60;
            final int seconds = totalSeconds % 60;
            return sFormatter.format("%1$d:%2$02d", minutes,
                    seconds).toString();
        } else {
            final int hours = totalSeconds / 3600;
            int minutes = (totalSeconds / 60) % 60;
            final int seconds = totalSeconds % 60;
            return sFormatter.format("%1$d:%2$02d:%3$02d", hours,
                    minutes, seconds).toString();
        }
    }

    /**
     * @return true, 文件超过一周未更新，已过期
     */
    public static boolean isFileExpired(File file) {
        long now = System.currentTimeMillis();
        long modifyTime = file.lastModified();
        // A file that does not exist reports lastModified 0, so its interval is the whole epoch
        // time and it counts as expired. An age of exactly seven days is not yet expired.
        long intervals = now - modifyTime;

        return (intervals > SEVEN_DAYS_MILLIS);
    }

    public static String getDeviceId(Context context) {
        String deviceId;

        try {
            // Any exception, such as a missing phone permission, yields "".
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = mTelephonyMgr.getDeviceId();
        } catch (Exception e) {
            deviceId = "";
            e.printStackTrace();
        }

        return deviceId;
    }

    public static int getThemeColor(Context context, int defaultColorId) {
        // A stored "theme_color" string such as "#FF8800" goes to Color.parseColor, which throws
        // IllegalArgumentException on an invalid value. When no value is stored or it is empty,
        // the default color resource is used.
        String configColor = PreferenceUtil.getSharePref(context, "theme_color", null);
        if (TextUtils.isEmpty(configColor)) {
            return ContextCompat.getColor(context, defaultColorId);
        } else {
            return Color.parseColor(configColor);
        }
    }

    public static String getUserAgent(Context context) {
        // Appends " rjdd/Android/" and the app version name to the platform's default user agent.
        return NetUtils.getDefaultUserAgent(context)
                + " rjdd/Android/" + NetUtils.getVersionName(context);
    }

    public static void openEnWord(Context context, String book_id) {
        // An empty or null book_id opens the general selection page with a view name. Otherwise
        // the single-book page opens for that book.
        if (book_id == null || book_id.equalsIgnoreCase("")) {
            RJUtils.openView(context, NetUtils.getBaseHttpsUrl(context) + "/learn/editionSelect", "单词练");
        } else {
            RJUtils.openView(context, NetUtils.getBaseHttpsUrl(context) + "/learn/enWordBookSingle?book_id=" + book_id);
        }
    }

    public static void openChWord(Context context, String book_id) {
        if (book_id == null || book_id.equalsIgnoreCase("")) {
            RJUtils.openView(context, NetUtils.getBaseHttpsUrl(context) + "/learn/chNewWord","生字练");
        } else {
            RJUtils.openView(context, NetUtils.getBaseHttpsUrl(context) + "/learn/chNewWordDk?book_id=" + book_id);
        }
    }

    public static void openChWord(Context context, String book_id, String gradeId, String termId) {
        // When both book_id and gradeId are empty, nothing is opened. termId is added to the URL
        // without a check.
        if (book_id == null || book_id.equalsIgnoreCase("")) {
            if (gradeId != null && !gradeId.equalsIgnoreCase("")) {
                RJUtils.openView(context, NetUtils.getBaseHttpsUrl(context) + "/learn/chNewWord?grade=" + gradeId + "&term=" + termId + "$chiword","生字练");
            }
        } else {
            RJUtils.openView(context, NetUtils.getBaseHttpsUrl(context) + "/learn/chNewWordDk?book_id=" + book_id);
        }
    }

    public static void openView(Context context, String urls) {
        openView(context, urls, null, 0f, null, null, 0, 0);
    }

    public static void openView(Context context, String urls, String viewName) {
        openView(context, urls, null, 0f, viewName, null, 0, 0);
    }

    public static void openView(Context context, String urls, String param, float px, String viewName, String parentViewName, int keepLight, int lightness) {
        // Starts RJBaseWebViewActivity and passes the URL under "uploadUrl", along with the view
        // name, the parent view name, keep_light and lightness. The short overloads pass null
        // names and zeros.
        Intent intent = new Intent(context,RJBaseWebViewActivity.class);
        intent.putExtra("uploadUrl",urls);
        intent.putExtra("view_name",viewName);
        intent.putExtra("parent_view_name",parentViewName);
        intent.putExtra("keep_light",keepLight);
        intent.putExtra("lightness",lightness);
        context.startActivity(intent);


    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;

        // get status bar height
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = context.getResources().getDimensionPixelSize(resId);
        }

        // 如果获取不到statusbar高度则设置一个默认值
        if (result == 0) {
            result = dp2px(context, 25);
        }

        return result;
    }

    public static boolean isDownloaded(BookList.Item item) {
        return BookSdkManager.getInstance().isDownloaded(item.bookid);
    }

    public static boolean hasUpdate(BookList.Item item) {
        // The flag is recomputed only when a local modify time exists. For example, a local time
        // of 1000 against a server time parsed to 2000 gives true. With no local record, the
        // item's current hasUpdate is returned unchanged.
        long modifyTime = BookSdkManager.getInstance().readBookModifyTime(item.bookid);
        if (modifyTime != 0) {
            // 本地记录的修改时间早于服务器的modifytime则有更新
            item.hasUpdate = modifyTime < RJUtils.parseTimeString(item.modifytime);
        }
        return item.hasUpdate;
    }

}
