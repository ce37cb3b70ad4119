/*
 * Stateless static helpers for an Android app, each working only from its arguments and the
 * framework. Lenient conversion and formatting helpers catch their own exceptions and fall back to
 * 0, false or an empty string. Other groups convert between dp and pixels with the display
 * density, read files and assets into strings, build install intents for APK files and query
 * package, network and device details. The confirm-dialog overloads all end in either the two
 * AlertDialog builders or the ConfirmDialog variant. The month and weekday lookups map numeric
 * indexes to names.
 */
package com.pelbelor.fep.aphone.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelbelor.fep.aphone.entity.ApkVersionInfoEntity;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.gjyy.aphone.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import zhl.common.utils.HashUtils;

@SuppressWarnings("all")
public class CommonUtils
{

    private static String[] monthNames;
    private static String[] weekdayNames;

    /**
     * Parses the value's toString with Float.valueOf, so "1e3" gives 1000.0; null input or
     * unparsable text such as "abc" is caught and gives 0.
     */
    public static float toFloat(Object value)
    {
        float result = 0;
        try
        {
            result = Float.valueOf(value.toString());
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Drops everything from the first dot before parsing, so "12.7" gives 12 and "-3.9" gives -3
     * (truncation, not rounding); null or unparsable input gives 0.
     */
    public static int toInt(Object value)
    {
        int result = 0;
        try
        {
            String str = value.toString();
            // The index > 0 test leaves a string that starts with a dot, such as ".5", unchanged,
            // so Integer.valueOf fails on it and the method returns 0.
            if (str.contains(".") && str.indexOf(".") > 0)//包含点号
            {
                str = str.substring(0, str.indexOf("."));
            }
            result = Integer.valueOf(str);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * True for null, for text that is empty after trimming, and also when toString itself throws;
     * the result is a boxed Boolean, but it is never null.
     */
    public static Boolean isBlank(Object value)
    {
        boolean result = false;
        try
        {
            if (value == null || value.toString().trim().equals(""))
            {
                result = true;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            result = true;
        }
        return result;
    }

    /**
     * 去除字符串前后空白，并判断是否为null;如是null，转换为空串""
     *
     * @param value value
     * @return java.lang.String
     * @Title: toTrimmedString
     */
    public static String toTrimmedString(Object value)
    {
        // The literal string "null" is treated like a real null and gives "", which guards against
        // values that were stringified from null upstream.
        if (value == null || value.equals("null"))
        {
            return "";
        }
        return String.valueOf(value).trim();
    }

    /**
     * 保留0位~N位小数; 如果为空，则返回空字符串
     *
     * @param value 原数字
     * @param n     几位小数
     * @return java.lang.String
     * @Title: formatDecimal
     */
    public static String formatDecimal(Object value, int n)
    {
        String result = "";
        try
        {
            String zero = "";
            for (int i = 0; i < n; i++)
            {
                zero += "0";
            }
            // Builds a pattern of "#." plus n zeros, so n = 2 gives "#.00" and 3.14159 formats as
            // "3.14"; the "#" drops a zero integer part, so 0.5 formats as ".50".
            DecimalFormat format = new DecimalFormat("#." + zero);
            result = format.format(value);

            String[] resultArr = result.split("[.]");
            // An empty part before the dot means the integer zero was dropped, so "0" is put back
            // in front: ".50" becomes "0.50".
            if (resultArr[0].equals(""))
            {
                result = "0" + result;
            }
        } catch (Exception ex)
        {
            // DecimalFormat.format throws for null or for a value that is not a Number, and any
            // such failure produces the empty string.
            result = "";
        }
        return result;
    }

    /**
     * 保留两位小数; 如果为空，则返回空字符串
     *
     * @param value 原数字
     * @return java.lang.String
     * @Title: formatTwoDecimals
     */
    public static String formatTwoDecimals(Object value)
    {
        return formatDecimal(value, 2);
    }

    /**
     * 转换分元并保留两位小数,不包含¥符号; 如果为空，则返回空字符串
     *
     * @param value 原数字
     * @return java.lang.String
     * @Title: formatCents
     */
    public static String formatCents(Integer value)
    {
        String result = "";
        try
        {
            // Treats the value as an integer count of cents: 1234 becomes 12.34f and formats as
            // "12.34"; a null Integer fails on unboxing and is caught, leaving "".
            float cents = (float) value / 100;
            DecimalFormat format = new DecimalFormat("#.00");
            result = format.format(cents);
        } catch (Exception ex)
        {
        }
        return result;
    }

    public static String formatCentsWithSymbol(Integer value)
    {
        String result = "";
        try
        {
            float cents = (float) value / 100;
            DecimalFormat format = new DecimalFormat("#.00");
            // Zero is spelled out as "¥ 0.00" because the "#.00" pattern would render 0 as ".00";
            // any other value is prefixed, so 150 gives "¥ 1.50".
            result = value == 0 ? "¥ 0.00" : "¥ " + format.format(cents);
        } catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * 从id资源获取dimension
     *
     * @param resourceId id
     * @return int 资源在资源文件中的整型值
     * @Title: getDimensionPixels
     */
    public static int getDimensionPixels(Context ctx, int resourceId)
    {
        // getDimensionPixelSize converts the dimension to whole pixels for the current display,
        // rounding to a non-zero size.
        return ctx.getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * 字符串进行截断与截取
     *
     * @param value     原字符串
     * @param maxLength 最大长度
     * @return java.lang.String
     * @Title: truncate
     */
    public static String truncate(Object value, Integer maxLength)
    {
        String result = "";
        // Null and the literal "null" string give "", in the same way as toTrimmedString.
        if (value == null || value.equals("null"))
        {
            return "";
        }
        result = String.valueOf(value).trim();
        if (result.length() > maxLength)
        {
            result = result.substring(0, maxLength - 1);
        }
        return result;
    }

    /**
     * 读取文件的文本内容
     *
     * @param path 文件路径
     * @return java.lang.String 文本内容
     * @Title: readFileText
     */
    public static String readFileText(String path)
    {
        // Reads the whole file into memory in 1 KB chunks and decodes it as UTF-8; a missing file
        // or a read error gives "".
        File file = new File(path);
        if (file.exists())
        {
            try
            {
                FileInputStream stream = new FileInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] c = new byte[1024];

                int n = 0;
                while ((n = stream.read(c)) != -1)
                {
                    baos.write(c, 0, n);
                }
                byte[] out = baos.toByteArray();
                String outStr = new String(out, "utf-8");
                return outStr;
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        return "";
    }

    /**
     * 获取外部存储路径
     *
     * @Title: getExternalStoragePath
     */
    public static String getExternalStoragePath()
    {
        File externalStorageFile = null;
        // Returns "" unless external storage reports MEDIA_MOUNTED, so callers must check for an
        // empty path before building file paths on it.
        boolean isSDCardExist = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (isSDCardExist)
        {
            externalStorageFile = Environment.getExternalStorageDirectory();
        }
        return externalStorageFile != null ? externalStorageFile.toString() : "";
    }

    /**
     * 输入字符串以utf-8编码返回一个输入流
     *
     * @param stream 字符串
     * @return java.io.InputStream
     * @Title: toUtf8Stream
     */
    public static InputStream toUtf8Stream(String stream) throws UnsupportedEncodingException
    {
        // Encodes the string as UTF-8 bytes and wraps them in an in-memory stream; a null argument
        // throws before any stream is made.
        return new ByteArrayInputStream(stream.getBytes("utf-8"));
    }


    /**
     * base64编码
     *
     * @param text 编码文本
     * @return java.lang.String
     * @Title: base64Encode
     */
    public static String base64Encode(String text)
    {
        // Bytes come from the platform default charset; Base64.DEFAULT wraps output at 76
        // characters and ends with a newline, and trim removes only the leading and trailing
        // whitespace, so breaks inside long output remain.
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT).trim();

    }

    /**
     * base64解码
     *
     * @param text 编码文本
     * @return java.lang.String
     * @Title: base64Decode
     */
    public static String base64Decode(String text)
    {
        // The decoded bytes are turned into text with the platform default charset; malformed
        // Base64 makes Base64.decode throw IllegalArgumentException to the caller.
        return new String(Base64.decode(text, Base64.DEFAULT));
    }

    public static int dpToPx(Context context, float dpValue)
    {
        if (context == null)
        {
            return 0;
        }
        // Adding 0.5f before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28; a null context gives 0.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dimenIdToDp(Context context, int dimenResId)
    {
        // Divides the resource's pixel size by the density and rounds: a 48 px dimension at
        // density 3 gives 16.
        return (int) (context.getResources().getDimensionPixelSize(dimenResId) / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(Context context, float pxValue)
    {
        // Same rounding as dpToPx in reverse: 100 px at density 3 gives 33.33 + 0.5, truncated to
        // 33; there is no null-context guard here.
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context)
    {
        if (context == null)
        {
            return 0;
        }
        // Width in pixels from the context's display metrics; a null context gives 0.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context)
    {
        if (context == null)
        {
            return 0;
        }
        // Height in pixels from the context's display metrics; a null context gives 0, as in
        // getScreenWidth.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        // Drawables that are not opaque need an alpha channel and get ARGB_8888; opaque ones use
        // RGB_565, which takes half the memory. A drawable with no intrinsic size reports -1, and
        // createBitmap rejects that size.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the bitmap size before draw, otherwise the drawable renders into
        // its current bounds rather than filling the canvas.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable bitmapToDrawable(Bitmap bitmap)
    {
        return new BitmapDrawable(bitmap);
    }

    public static void installApk(String loadingPath, String fileName, Context context)
    {
        // Joins directory and file name; when nothing exists at that path, the method returns
        // without starting anything.
        File file = new File(loadingPath, fileName);
        //如果文件存在才进行安装操作
        if (!file.exists())
        {
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + file.toString()),
                "application/vnd.android.package-archive");
        // NEW_TASK lets this intent start from a context that is not an Activity, such as the
        // application context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * 安装应用
     *
     * @param fileName 传进来的文件名
     * @param context
     */
    public static void installApkFile(String fileName, Context context)
    {
        // Same intent as installApk, but the argument is already the complete file path.
        File file = new File(fileName);
        //如果文件存在才进行安装操作
        if (!file.exists())
        {
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + file.toString()),
                "application/vnd.android.package-archive");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

    }


    /**
     * 获得软件版本号
     *
     * @return
     */
    public static int getVersionCode(Context context)
    {
        // Reads versionCode for this app's own package; a NameNotFoundException leaves the result
        // at 0.
        int versionCode = 0;
        PackageManager manager = context.getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获得软件版本名称
     *
     * @return
     */
    public static String getVersionName(Context context)
    {
        // Returns "" if this app's own package lookup fails.
        String versionName = "";
        PackageManager manager = context.getPackageManager();
        try
        {

            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void ensureDirectory(String path)
    {
        // mkdir creates only the final path element; if a parent directory is missing, mkdir
        // returns false and nothing is created.
        File file = new File(path);
        if (!file.exists())
        {
            file.mkdir();
        }
    }

    /**
     * 获取本地IP函数
     */
    public static String getLocalIpAddress()
    {
        // Returns the first non-loopback address in interface enumeration order, which may be IPv4
        // or IPv6; no interfaces, or any exception, gives "".
        try
        {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); )
            {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); )
                {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress())
                    {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex)
        {
        }
        return "";

    }

    /**
     * 获取设备唯一标识
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context)
    {
        // getDeviceId can throw, for example a SecurityException without phone-state permission,
        // and that case is caught so "" is returned; the framework call can also return null.
        TelephonyManager manager = (TelephonyManager) (context
                .getSystemService(Context.TELEPHONY_SERVICE));
        String deviceId = "";
        try
        {
            deviceId = manager.getDeviceId();
        } catch (Exception ex)
        {
        }
        return deviceId;
    }

    /**
     * 判断App是否正在运行<Activity>
     *
     * @param context   ctx
     * @param className 包名
     * @return 是否运行
     */
    public static boolean isBaseActivityRunning(Context context,
                                                String className)
    {
        // Despite the parameter name, className is compared with the package name of each task's
        // base activity, across at most 100 tasks returned by getRunningTasks.
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(100);
        boolean isAppRunning = false;
        for (ActivityManager.RunningTaskInfo info : list)
        {
            if (info.baseActivity.getPackageName().equals(className))
            {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }

    /**
     * Same scan as isBaseActivityRunning, but it matches the package of each task's top activity
     * instead.
     */
    public static boolean isTopActivityRunning(Context context, String className)
    {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(100);
        boolean isAppRunning = false;
        for (ActivityManager.RunningTaskInfo info : list)
        {
            if (info.topActivity.getPackageName().equals(className))
            {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;

    }

    /**
     * Shows a short toast centred on screen; a null context is ignored.
     */
    public static void showToast(final Context context, final int resId)
    {

        if (context != null)
        {
            Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Blank messages, as isBlank defines them, are dropped before any toast is built.
     */
    public static void showToastMessage(final Context context, final String message)
    {
        if (isBlank(message))
        {
            return;
        }

        if (context != null)
        {

            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * 显示消息对话框
     * @param context
     * @param message
     * @param positiveClick
     * @param negativeClick
     * @param isCanBack
     */
    public static void showConfirmDialog(Context context, String message,
                                         DialogInterface.OnClickListener positiveClick,
                                         DialogInterface.OnClickListener negativeClick,
                                         Boolean isCanBack,
                                         String left, String right)
    {
        // left labels the positive button and right the negative one; the negative button is added
        // only when isCanBack is true, and a null isCanBack fails on unboxing.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.sys_dialog_tip).setMessage(message)
                .setPositiveButton(left, positiveClick);
        if (isCanBack)
        {
            builder.setNegativeButton(right, negativeClick);
        }
        AlertDialog dialog = builder.create();
        // Because the dialog cannot be cancelled, back presses and outside touches do not dismiss
        // it, so only a button can close it.
        dialog.setCancelable(false);
        dialog.show();
        // The window is resized to wrap its content once the dialog is showing.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * 显示消息对话框
     *
     * @param context
     * @param message
     * @param positiveClick
     * @param negativeClick
     * @param isCanBack
     */
    public static void showConfirmDialog(Context context, String message,
                                         DialogInterface.OnClickListener positiveClick,
                                         DialogInterface.OnClickListener negativeClick,
                                         Boolean isCanBack)
    {
        // Same flow as the labelled overload, with confirm and cancel labels taken from string
        // resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.sys_dialog_tip).setMessage(message)
                .setPositiveButton(R.string.sys_dialog_confirm, positiveClick);
        if (isCanBack)
        {
            builder.setNegativeButton(R.string.sys_dialog_cancle, negativeClick);
        }
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * 显示消息对话框
     *
     * @param context
     * @param message
     * @param positiveClick
     * @param negativeClick
     */
    public static void showConfirmDialog(Context context, String message,
                                         DialogInterface.OnClickListener positiveClick,
                                         DialogInterface.OnClickListener negativeClick)
    {
        // Defaults isCanBack to true, so the cancel button is always present.
        showConfirmDialog(context, message, positiveClick, negativeClick, true);

    }

    public static void showConfirmDialog(Context context, String message,
                                         DialogInterface.OnClickListener positiveClick, String left, String right)
    {
        // The negative listener does nothing, but the AlertDialog button still dismisses the
        // dialog after its listener returns.
        showConfirmDialog(context, message, positiveClick, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        }, true, left, right);

    }

    public static void showConfirmDialog(Context context, String message,
                                         DialogInterface.OnClickListener positiveClick)
    {
        // Shows confirm and cancel buttons; cancel simply dismisses the dialog.
        showConfirmDialog(context, message, positiveClick, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        }, true);

    }

    /**
     * Builds the custom ConfirmDialog with View listeners and returns it, so the caller keeps a
     * handle to close or update it.
     */
    public static ConfirmDialog showConfirmDialog(Context context, String message,
                                                  View.OnClickListener positiveClick,
                                                  View.OnClickListener navigateClick)
    {
        ConfirmDialog confirmDialog = new ConfirmDialog(context);
        confirmDialog.setTitle(R.string.sys_dialog_tip);
        confirmDialog.setMessage(message);
        confirmDialog.setPositiveButton(context.getString(R.string.sys_dialog_confirm), positiveClick);
        confirmDialog.setNegativeButton(context.getString(R.string.sys_dialog_cancle), navigateClick);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
        return confirmDialog;
    }

    /**
     * 从asset目录下读取文件文本
     * @param fileName
     * @param context
     * @return
     */
    public static String readAssetText(String fileName,Context context){
        // Reads the asset line by line with the default charset and joins the lines with no
        // separator, so "a\nb" becomes "ab"; a missing asset gives "".
        String result = "";
        try
        {
            InputStream in = context.getResources().getAssets().open(fileName);
            InputStreamReader ir = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(ir);
            String line = null;
            while ((line = br.readLine()) != null)
            {
                result += line;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            result = "";
        }

        return result;
    }

    /**
     * Upper-cases whatever HashUtils.md5 returns; any exception from hashing gives "".
     */
    public static String toMd5Upper(String s)
    {
        String result = "";
        try
        {
            result = HashUtils.md5(s).toUpperCase();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Takes 1-based months (1 is January), while Calendar.MONTH is 0-based, so callers add 1. The
     * Chinese form is only the numeral, and any index outside 1 to 12 gives "".
     */
    public static String getMonthName(int monthIndex, boolean isEnglish)
    {
        String result = "";
        switch (monthIndex)
        {
            case 1:
                result = isEnglish ? "January" : "一";
                break;
            case 2:
                result = isEnglish ? "February" : "二";
                break;
            case 3:
                result = isEnglish ? "March" : "三";
                break;
            case 4:
                result = isEnglish ? "April" : "四";
                break;
            case 5:
                result = isEnglish ? "May" : "五";
                break;
            case 6:
                result = isEnglish ? "June" : "六";
                break;
            case 7:
                result = isEnglish ? "July" : "七";
                break;
            case 8:
                result = isEnglish ? "August" : "八";
                break;
            case 9:
                result = isEnglish ? "September" : "九";
                break;
            case 10:
                result = isEnglish ? "October" : "十";
                break;
            case 11:
                result = isEnglish ? "November" : "十一";
                break;
            case 12:
                result = isEnglish ? "December" : "十二";
                break;
        }
        return result;
    }

    /**
     * Matches Calendar's DAY_OF_WEEK constants (SUNDAY is 1, SATURDAY is 7), so a Calendar field
     * can be passed directly; any other index gives "".
     */
    public static String getWeekdayName(int index, boolean isEnglish)
    {
        String result = "";
        switch (index)
        {
            case Calendar.SUNDAY:
                result = isEnglish ? "Sunday" : "日";
                break;
            case Calendar.MONDAY:
                result = isEnglish ? "Monday" : "一";
                break;
            case Calendar.TUESDAY:
                result = isEnglish ? "Tuesday" : "二";
                break;
            case Calendar.WEDNESDAY:
                result = isEnglish ? "Wednesday" : "三";
                break;
            case Calendar.THURSDAY:
                result = isEnglish ? "Thursday" : "四";
                break;
            case Calendar.FRIDAY:
                result = isEnglish ? "Friday" : "五";
                break;
            case Calendar.SATURDAY:
                result = isEnglish ? "Saturday" : "六";
                break;
        }
        return result;
    }

    /**
     * 获取显示名称
     *
     * @return java.lang.String
     * @Title: getDisplayName
     */
    public static String getDisplayName(UserEntity userEntity)
    {
        // Priority order: both names give "A(B)" with the real name first, then nickname alone,
        // then real name alone, then the phone field as stored; a null user throws.
        if (!TextUtils.isEmpty(userEntity.real_name) && !TextUtils.isEmpty(userEntity.nick_name))
        {
            return userEntity.real_name + "(" + userEntity.nick_name + ")";
        } else if (!TextUtils.isEmpty(userEntity.nick_name))
        {
            return userEntity.nick_name;
        } else if (!TextUtils.isEmpty(userEntity.real_name))
        {
            return userEntity.real_name;
        } else
        {
            return userEntity.phone;
        }
    }


    /**
     * 是否强更
     *
     * @param serverVersion
     * @return
     */
    public static boolean isForcedUpgrade(@NonNull ApkVersionInfoEntity serverVersion)
    {
        // Only a flag value of exactly 1 means forced; any other value is not.
        boolean isForcedUpgrade = serverVersion.if_forced_upgrade == 1;
        
        // On devices whose Build.MANUFACTURER matches one of these three values, ignoring case, a
        // forced upgrade is turned off whatever the server says.
        if("EEBBK".equalsIgnoreCase(Build.MANUFACTURER) 
        		|| "BBK".equalsIgnoreCase(Build.MANUFACTURER) 
        		|| "OKii".equalsIgnoreCase(Build.MANUFACTURER)){
        	isForcedUpgrade = false;
        }
        
        return isForcedUpgrade;
    }

    /**
     * 截掉最后一次出现的子串及其之后的字符
     *
     * @param value
     * @param substring
     * @return
     */
    public static String stripFromLast(String value, String substring)
    {
        // A null or empty value or substring returns value unchanged, so null stays null.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(substring))
        {
            return value;
        }

        // Cuts at the last match: "a/b/c" with "/" gives "a/b"; when there is no match, the value
        // is returned unchanged.
        int index = value.lastIndexOf(substring);
        if (index != -1)
        {
            value = value.substring(0, index);
        }
        return value;
    }
}
