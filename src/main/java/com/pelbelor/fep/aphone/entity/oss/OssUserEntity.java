/*
 * Takes a one-time snapshot of the signed-in user, the app, the device and the network into string
 * fields for analytics, then serializes it to JSON with enCode. The constructor reads the
 * application context and OwnApplicationLike.getUserInfo() directly, so both must be ready before
 * an instance is built. The private helpers getABCTimeLevel, getNetworkType and getIP work out the
 * derived fields during construction. Values that are missing or that cannot be read are stored as
 * the text "null", not as Java null. The result holds no live state and does not change after
 * construction.
 */
package com.pelbelor.fep.aphone.entity.oss;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.UserEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookLevelEntity;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import zhl.common.utils.DisplayUtils;
import zhl.common.utils.JsonHp;
import zhl.common.utils.UtdidHelper;

public class OssUserEntity implements Serializable {
    public String uid;
    public String utdid;
    public String app_id;
    public String app_version;
    public String channel;
    public String imei;
    public String imsi;
    public String brand;
    public String device_model;
    public String resolution;
    public String os;
    public String os_version;
    public String carrier;
    public String network_type;
    public String access_subtype;
    public String school_net;
    public String client_ip;
    public String longitute;
    public String latitude;
    public String reach_time;
    public String local_time;
    public String local_timestamp;
    public String country;
    public String province;
    public String city;
    public String district;
    public String school_id;
    public String school_name;
    public String grade;
    public String age;
    public String gender;
    public String Interest;
    public String is_member;
    public String is_bookReading_member;
    public String is_abctime_member;
    public String abctime_level;
    public String real_name;
    public String city_code;
    public String province_code;
    public String area_code;
    public String access;
    public String session_id;
    public String theme_name;
    public String level_id;
    public String level_name;

    /**
     * Every field is filled here, in one pass. The session id and the level and theme details come
     * from the caller, and the rest come from the current user record and from Android system
     * services.
     */
    public OssUserEntity(long sessionId, String levelId, String levelName, String themeName) {
        Context mContext = OwnApplicationLike.getOauthApplicationContext();
        UserEntity userEntity = OwnApplicationLike.getUserInfo();
        // String.valueOf turns a null levelId, levelName or themeName into the text "null".
        session_id = String.valueOf(sessionId);
        level_id = String.valueOf(levelId);
        level_name = String.valueOf(levelName);
        theme_name = String.valueOf(themeName);
        uid = String.valueOf(userEntity.user_id);
        real_name = String.valueOf(userEntity.real_name);
        utdid = UtdidHelper.getUtdid(mContext);
        app_id = String.valueOf(12);
        try {
            PackageManager manager = mContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            // Stores the integer versionCode of the installed package as text, for example 57
            // becomes "57".
            app_version = String.valueOf(info.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the version becomes "null" and
            // construction goes on.
            app_version = "null";
            e.printStackTrace();
        }
        channel = "Android";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        imei = String.valueOf(tm.getDeviceId());
        imsi = String.valueOf(tm.getSubscriberId());
        brand = String.valueOf(android.os.Build.BRAND);
        device_model = String.valueOf(android.os.Build.MODEL);
        // Joins width and height with an asterisk; a 1080 by 1920 screen gives "1080*1920".
        resolution = String.valueOf(DisplayUtils.getScreenWidth(mContext)) + "*" + String.valueOf(DisplayUtils.getScreenHeight(mContext));
        os = "Android";
        os_version = String.valueOf(Build.VERSION.SDK_INT);
        carrier = tm.getSimOperatorName();
        network_type = String.valueOf(tm.getNetworkType());
        // The label from getNetworkType replaces the raw telephony code stored on the line above,
        // so the raw code is never kept.
        network_type = getNetworkType(mContext, tm);
        access_subtype = "null";
        school_net = "null";
        // Stores the first non-loopback IPv4 address found, or "null".
        client_ip = getIP();
        longitute = "null";
        latitude = "null";
        reach_time = "null";
        // The readable time and the millisecond timestamp on the next line come from two separate
        // clock reads, so they can differ slightly.
        local_time = DisplayUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        local_timestamp = String.valueOf(System.currentTimeMillis());
        country = "China";
        province = String.valueOf(userEntity.province_name);
        city = String.valueOf(userEntity.city_name);
        district = String.valueOf(userEntity.area_name);
        school_id = String.valueOf(userEntity.school_id);
        school_name = String.valueOf(userEntity.school_name);
        grade = String.valueOf(userEntity.grade_id);
        age = String.valueOf(userEntity.age);
        gender = String.valueOf(userEntity.sex);
        Interest = "null";

        // Gives "是" only when memberInfo exists and its member_type is 3. A missing memberInfo or
        // any other type gives "不是".
        is_member = userEntity.memberInfo == null ? "不是" : userEntity.memberInfo.member_type == 3 ? "是" : "不是";
        is_bookReading_member = "null";
        // Gives "是" only when the abcMemberInfo list is present and has at least one entry.
        is_abctime_member = userEntity.abcMemberInfo == null ? "不是" : userEntity.abcMemberInfo.isEmpty() ? "不是" : "是";
        abctime_level = getABCTimeLevel(userEntity);
        city_code = String.valueOf(userEntity.city_code);
        province_code = String.valueOf(userEntity.province_code);
        area_code = String.valueOf(userEntity.area_code);
    }

    /**
     * Serializes all the fields through the shared Gson instance from JsonHp.
     */
    public String enCode() {
        return JsonHp.getGson().toJson(this, OssUserEntity.class);
    }

    /**
     * Joins each entry's cat_name with commas and then cuts the final comma. Entries named A and B
     * give "A,B," and then "A,B". A null or empty list returns "null". A null cat_name is added as
     * the text "null".
     */
    private String getABCTimeLevel(UserEntity userEntity) {
        String bookLevel = "null";
        if (userEntity.abcMemberInfo != null && !userEntity.abcMemberInfo.isEmpty()) {
            String tempLevel = "";
            for (ABCTimeBookLevelEntity abcTimeBookLevelEntity : userEntity.abcMemberInfo) {
                tempLevel += abcTimeBookLevelEntity.cat_name + ",";
            }
            // The list is known to be non-empty here, so tempLevel ends with a comma and cutting
            // one character is always in range.
            bookLevel = tempLevel.substring(0, tempLevel.length() - 1);
        }
        return bookLevel;
    }

    /**
     * Returns one of "无网络", "Wi-Fi", "2G", "3G", "4G" or "null". Wi-Fi is checked before the
     * cellular type, so a device connected to both reports "Wi-Fi".
     */
    private String getNetworkType(Context mContext, TelephonyManager tm) {
        String strNetworkType;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            strNetworkType = "无网络";
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A missing active network, or one marked unavailable, counts the same as having no
            // connectivity manager.
            if (networkInfo == null || !networkInfo.isAvailable()) {
                strNetworkType = "无网络";
            } else {
                // The Wi-Fi state is read separately from the active network. A connection that is
                // still in CONNECTING also counts as Wi-Fi.
                networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null && networkInfo.getState() != null && (networkInfo.getState() == NetworkInfo.State.CONNECTED || networkInfo.getState() == NetworkInfo.State.CONNECTING)) {
                    strNetworkType = "Wi-Fi";
                } else {
                    // Only reached when Wi-Fi is neither connected nor connecting. The telephony
                    // network type code is sorted into 2G, 3G or 4G groups.
                    switch (tm.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            strNetworkType = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            strNetworkType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            strNetworkType = "4G";
                            break;
                        // 未知
                        default:
                            // Any code not listed above, including newer radio types, falls
                            // through to "null".
                            strNetworkType = "null";
                            break;
                    }
                }
            }
        }
        return strNetworkType;
    }


    /**
     * Walks the interfaces and their addresses in the order the platform returns them and stops at
     * the first IPv4 address that is not loopback. IPv6 addresses are skipped.
     */
    private String getIP() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return String.valueOf(inetAddress.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        // Reached when no interface has a non-loopback IPv4 address or when listing the interfaces
        // throws.
        return "null";
    }

}
