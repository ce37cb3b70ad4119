/*
 * String constants naming the entries the app keeps in SharedPreferences, per the class
 * description, grouped with the PreferenceUtils helpers by extending that class. Entries are found
 * by exact, case-sensitive string match, so the values must stay stable. Changing a value leaves
 * data saved under the old string unreachable. The values mix lower-case and upper-case styles and
 * must be used exactly as written.
 */
package com.pelbelor.fep.aphone.util;

import zhl.common.utils.PreferenceUtils;

/**
 * Title: AppPrefKeys.java
 * Description: App使用的SharePreference Key值
 */
@SuppressWarnings("all")
public class AppPrefKeys extends PreferenceUtils
{

    /**
     * Each value must stay distinct from every other constant here, because two constants sharing
     * one string would read and overwrite the same stored entry.
     */
    public final static String afterRegisterKey = "KEY_AFTER_REGISTER";
    public final static String getVipKey = "KEY_GET_VIP";
    //RJ用户ID
    public final static String rjUserIdKey = "KEY_RJ_USER_ID";
    /**
     * 消息跳转时间
     */
    public final static String messageJumpTimeKey = "KEY_MESSAGE_JUMP_TIME";
    /**
     * 推送状态
     */
    public final static String pushStateKey = "KEY_PUSH_STATE";
    /**
     * 咪咕的海报显示悬浮
     */
    public final static String miGuShowKey = "KEY_MI_GU_SHOW";
    /**
     * 辅导班级条目名称
     */
    public final static String turtoringClassItemNameKey = "key_turtoring_class_item_name";
    /**
     * 是否接收消息推送
     */
    public final static String openMsgPushKey = "key_open_msg_push";
    /**
     * 首页网页用于展示的栏目
     */
    public final static String homePageWebTabKey = "home_page_web_tab";

    /**
     * 电子书分类
     */
    public final static String abcCatsKey = "abc_cats";

    /**
     * 最后选择的分类
     */
    public final static String abcLastCatKey = "abc_last_cat";

    /**
     * 电子书列表
     */
    public final static String abcBookListKey = "abc_book_list";
    /**
     * 录音是否读过提示语
     */
    public final static String abcReadSentenceKey = "ABC_READ_SENTENCE";

    /**
     * 评分是否读过提示语
     */
    public final static String abcReadScoreKey = "ABC_READ_SCORE";
    public final static String abcZipUrlKey = "ABC_ZIP_URL";
    /**
     * 是否读过用户须知
     */
    public final static String readUserNoticeKey = "READ_USER_NOTICE";
    /**
     * 电子书首次提示使用方法
     */
    public final static String abcFirstGuideKey = "ABC_FIRST_GUIDE";

    /**
     * 最后一次检查更新的时间
     */
    public final static String lastRequestApkUpdateKey = "KEY_LAST_REQUEST_APK_UPDATE";
    /**
     * Unlike most values, this one mixes letter case; since lookups are case-sensitive, callers
     * must go through the constant rather than retype the string.
     */
    public final static String jpushRegistrationIdKey = "KEY_JPUSH_Registration_Id";
    //分数校正
    public final static String scoreAdjustKey = "KEY_SCORE_ADJUST";
    //api时间
    public final static String apiTimestampKey = "KEY_API_TIMESTAMP";
    public final static String readPageKey = "KEY_READ_PAGE";
    /**
     * The value mirrors the constant's spelling exactly, so reads and writes must both use this
     * constant to reach the same entry.
     */
    public final static String woedUnitKey = "KEY_WOED_UNIT";
    //推送消息
    public final static String pushMessageKey = "KEY_88512559587847_P_M";

    /**
     * 如果不是在wifi环境，则提醒
     */
    public final static String ifWifiNotifyKey = "KEY_IF_WIFI_NOTIFY";
    /**
     * 是否已经提醒过WiFi网络
     */
    public static final String hasWifiNotifyKey = "KEY_HAS_WIFI_NOTIFY";


    /**
     * 是否已创建桌面快捷方式
     */
    public static final String hasDesktopShortcutKey = "KEY_HAS_DESTOP_SHORT_CUT";

    /**
     * 班级、消息
     */
    public final static String classMessageItemKey = "KEY_CLASS_MESSAGE_ITEM";

    /**
     * 用户、消息
     */
    public final static String meMessageInfoKey = "KEY_ME_MESSAGE_INFO";

    /**
     * 是否第一次选择学校
     */
    public final static String meFirstChooseSchoolKey = "KEY_ME_FIRST_CHOOSE_SCHOOL";

    /**
     * 优惠券数量
     */
    public final static String meCouponCountKey = "KEY_ME_COUPON_COUNT";

    /**
     * 星星数量
     */
    public final static String meStarCountKey = "KEY_ME_STAR_COUNT";

    /**
     * 配音数量
     */
    public final static String meDubCountKey = "KEY_ME_DUB_COUNT";


    /**
     * 接口地址配置
     */
    public final static String urlConfigKey = "KEY_URL_CONFIG";

    /**
     * URL配置版本
     */
    public final static String urlConfigVersionKey = "KEY_URL_CONFIG_VERISON";

    /**
     * 修复包版本
     */
    public final static String tinkerPackageVersionKey = "KEY_TINKER_PACKAGE_VERSION";

    /**
     * 修复包加载的错误
     */
    public final static String tinkerLoadErrorKey = "KEY_TINKER_LOAD_ERROR";


    /**
     * This value and the interval key below share the POLING spelling; any code storing or reading
     * these entries must use the constants, not hand-typed strings.
     */
    public final static String polingOkTimeKey = "KEY_POLING_OK_TIME";

    /**
     * 轮询间隔的时间
     */
    public final static String polingIntervalTimeKey = "KEY_POLING_INTERAVL_TIME";

    /**
     * AL推送设备ID
     */
    public final static String alpushDeviceIdKey = "KEY_ALPUSH_DEVICE_ID";

    /**
     * 开屏广告信息
     */
    public final static String openAdInfoKey = "KEY_OPEN_AD_INFO";


    public final static String lastSelectedUnitKey = "KEY_LAST_SELECTED_UNIT";


    /**
     * Unlike most of its neighbours, this value has no KEY_ prefix; it is still just an
     * exact-match name, so it must not be changed once data has been saved under it.
     */
    public final static String rjIsPayKey = "RJ_IS_PAY";
}
