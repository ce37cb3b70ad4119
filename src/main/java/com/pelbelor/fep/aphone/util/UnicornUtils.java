/*
 * Builds configuration objects for a customer-service chat SDK from the signed-in UserEntity, and
 * opens the phone dialer for the service line. A member type above 1 adds a status-bar
 * notification config, selects the VIP group, and marks the user as a member in the reported
 * profile. buildOptions keeps its last result in a static field and returns it when called without
 * usable member data. buildUserInfo and createConsultSource do not use that field.
 */
package com.pelbelor.fep.aphone.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.daasuu.ei.R;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.entity.UserEntity;


public class UnicornUtils {

    /**
     * Holds the last options built. It stays null until buildOptions receives a user with
     * memberInfo.
     */
    private static YSFOptions options;

    private static final String SERVICE_PHONE = "4001234567";

    private static final int NORMAL_GROUP_ID = 553573;

    private static final int VIP_GROUP_ID = 548754;


    public static YSFOptions buildOptions(UserEntity userEntity) {
        if (userEntity == null || userEntity.memberInfo == null) {
            // Returns the previously built options, or null, instead of building options without
            // member data.
            return options;
        }

        options = new YSFOptions();
        options.uiCustomization = buildUICustomization(userEntity);

        if (userEntity.memberInfo.member_type > 1) {
            options.statusBarNotificationConfig = buildNotificationConfig();
        }
        return options;
    }

    private static UICustomization buildUICustomization(UserEntity user) {
        UICustomization uiCustomization = new UICustomization();
        // The avatar URL goes through ImageLoader.toUri before being stored as a string.
        uiCustomization.rightAvatar = ImageLoader.toUri(user.avatar_url).toString();

        uiCustomization.titleCenter = true;

        if (user.memberInfo.member_type > 1) {
        }

        return uiCustomization;
    }

    private static StatusBarNotificationConfig buildNotificationConfig() {
        StatusBarNotificationConfig statusBarNotificationConfig = new StatusBarNotificationConfig();
        // The notification title is the service name followed by a fixed suffix.
        statusBarNotificationConfig.contentTitle = getServiceName() + "有新消息";
        // Tapping the notification opens FrameActivity.
        statusBarNotificationConfig.notificationEntrance = FrameActivity.class;
        return statusBarNotificationConfig;
    }

    public static String getServiceName() {
        return OwnApplicationLike.getOauthApplicationContext().getResources().getString(R.string.app_name) + "客服";
    }

    /**
     * Requires user.memberInfo to be non-null. The data field is a JSON array of key/value items
     * built by string concatenation, and gold is divided by 100 before it is inserted.
     */
    public static YSFUserInfo buildUserInfo(UserEntity user) {
        YSFUserInfo userInfo = new YSFUserInfo();
        userInfo.userId = String.valueOf(user.user_id);
        // is_vip reads as non-member only for member_type 1. Every other value, including 0, reads
        // as a member.
        userInfo.data = "[" +
                "{\"key\":\"real_name\", \"value\":\"" + user.real_name + "\"}," +
                "{\"key\":\"mobile_phone\", \"value\":\"" + user.phone + "\", \"hidden\":false}," +
                "{\"key\":\"avatar\", \"value\": \"" + user.avatar_url + "\"}," +
                "{\"key\":\"is_vip\", \"label\":\"是否为会员\", \"value\":" + (user.memberInfo.member_type == 1? "\"否\"" : "\"是\"")  + "}," +
                "{\"key\":\"vip_status\", \"label\":\"会员档位\", \"value\":\"" + getVipLevelName(user.memberInfo.member_type) + "\"}," +
                "{\"key\":\"gold\", \"label\":\"智慧币\", \"value\":\"" + user.memberInfo.gold/100 +"\"}" +
                "]";
        return userInfo;
    }

    private static String getVipLevelName(int vipLevel){
        String name = "非会员";
        // Types other than 2 and 3 keep the default name, the same one used for type 1.
        switch (vipLevel){
            case 1:
                name = "非会员";
                break;
            case 2:
                name = "普通会员";
                break;
            case 3:
                name = "金牌会员";
                break;
        }
        return name;
    }

    public static ConsultSource createConsultSource(Context context, int vipLevel) {
        // The class name of the calling context serves as the page title.
        String pageTitle = context.getClass().getName();
        String sourceTitle = UnicornUtils.getServiceName();

        ConsultSource consultSource = new ConsultSource(pageTitle, sourceTitle,
                "custom information string");

        // For example, vipLevel 3 gives the VIP group and SDK level 2, while vipLevel 1 gives the
        // normal group and level 0.
        consultSource.groupId = vipLevel > 1 ? VIP_GROUP_ID : NORMAL_GROUP_ID;

        consultSource.vipLevel = vipLevel - 1;
        Log.e("vipLevel","" + vipLevel);

        consultSource.robotFirst = false;
        return consultSource;
    }
    public static void callService(Context context) {
        // ACTION_DIAL only fills the number into the dialer. The user still places the call, so no
        // call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SERVICE_PHONE));
        context.startActivity(intent);
    }

}
