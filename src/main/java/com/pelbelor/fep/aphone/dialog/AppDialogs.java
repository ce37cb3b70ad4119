/*
 * Static helpers that build, show and return ConfirmDialog prompts: a mobile-data warning, two
 * notices about missing record permission, and a membership upsell whose text depends on the
 * current user's member type. Every dialog is made non-cancelable, so only its buttons close it.
 * The warning depends on two boolean preferences. "KEY_IF_WIFI_NOTIFY" is the user's on/off
 * switch, read and written by the first two methods. "KEY_HAS_WIFI_NOTIFY" records that the full
 * warning dialog was already acknowledged.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.config.CoursePurview;
import com.pelbelor.fep.aphone.config.UserSessionManager;
import com.pelbelor.fep.aphone.ui.ConfirmDialog;
import com.pelbelor.fep.aphone.util.AppPrefKeys;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.utils.NetworkUtils;

public class AppDialogs {

    /**
     * 设置是否提示非WIFI网络
     */
    public static void setWifiNotifyEnabled(Context context, boolean allowShowWifiNotifyDialog) {
        AppPrefKeys.putBoolean(context, "KEY_IF_WIFI_NOTIFY", allowShowWifiNotifyDialog);
    }

    /**
     * 是否提示非WIFI网络
     */
    public static boolean isWifiNotifyEnabled(Context context) {
        // Defaults to true, so the warning stays on until setWifiNotifyEnabled(context, false) has
        // been stored.
        boolean enabled = AppPrefKeys.getBoolean(context, "KEY_IF_WIFI_NOTIFY", true);
        return enabled;
    }

    /**
     * WIFI状态错误的对话框
     */
    public static ConfirmDialog showWifiNotifyDialog(Context context) {
        // Only mobile data without WiFi goes further. With WiFi, or with no mobile connection at
        // all, the method returns null and shows nothing.
        if (NetworkUtils.isWifiConnected(context) || !NetworkUtils.isMobileConnected(context)) {
            // 网络状态正常，无须处理
            return null;
        }
        if (!AppDialogs.isWifiNotifyEnabled(context)) {
            // 网络状态不正常，但是不需要提醒
            return null;
        }
        // Once the dialog's button has stored true here, later calls show only a short toast 30 px
        // above the bottom and return null instead of a dialog.
        Boolean showWarned = AppPrefKeys.getBoolean(context, "KEY_HAS_WIFI_NOTIFY", false);
        if (showWarned) {
            if(null != context){
                Toast toast = Toast.makeText(context, "当前使用的是数据流量(可以在“设置”中关闭提示)",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 30);
                toast.show();
            }
            return null;
        }
        // Back and outside touches are disabled, so pressing the button is the path that stores
        // the acknowledged flag read above.
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setMessage("建议切换到WIFI环境下使用，继续使用将会耗费流量哦！(可以在“设置”中关闭提示)");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setNegativeButton("知道了", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppPrefKeys.putBoolean(context, "KEY_HAS_WIFI_NOTIFY", true);
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * 不能录音状态对话框
     */
    public static ConfirmDialog showRecordPermissionDialog(final Context context) {

        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitle("没有录音权限");
        dialog.setMessage(R.string.record_permision_tip);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setNegativeButton("知道了", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * 不能录音状态对话框
     */
    public static ConfirmDialog showRecordPermissionDialogAndFinish(final Activity activity, final boolean finish) {

        // Same notice, but the button also finishes the given activity when finish is true.
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle("没有录音权限");
        dialog.setMessage(R.string.record_permision_tip);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("知道了", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (finish) {
                    activity.finish();
                }
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * 可提示不能使用的提示框
     */
    public static ConfirmDialog showMemberRequiredDialog(final Context context, final boolean needBack, String unEnableTag) {

        // member_type is read right after these two calls, from whatever user info
        // OwnApplicationLike holds at that point.
        UserSessionManager.refreshUserInfo();
        CoursePurview.fetchPurviews();
        int memberType = OwnApplicationLike.getUserInfo().memberInfo.member_type;

        final ConfirmDialog dialog = new ConfirmDialog(context);
        // Type 1 with the tag "ZHL_DIANDU_BOOK" gets its own text, and isBlank is checked before
        // equals. Otherwise types 1 and 2 each get their own text, and any other value gets the
        // generic text.
        if (memberType == 1 && !CommonUtils.isBlank(unEnableTag) &&  unEnableTag.equals("ZHL_DIANDU_BOOK")) {
            dialog.setTitle("免费用户还不能使用点读功能哦");
            dialog.setMessage("您还未开通会员，该功能需要开通会员才能使用哦，快去开通吧！");
        } else {
            if (memberType == 1) {
                dialog.setTitle("免费用户还不能使用该功能哦");
                dialog.setMessage("您还未开通会员，该功能需要开通金牌会员才能使用哦，快去开通吧！");
            } else if (memberType == 2) {
                dialog.setTitle("普通会员还不能使用该功能哦");
                dialog.setMessage("您目前是普通会员，该功能需要开通金牌会员才能使用哦，快去开通吧！");
            } else {
                dialog.setTitle("你还不能使用该功能哦");
                dialog.setMessage("该功能需要开通对应的会员权限才能使用哦，快去开通吧！");
            }
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setPositiveButton("去开通", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // needBack requires context to be an Activity, since it is cast before finish().
                // The web page is then opened with the same context.
                if (needBack) {
                    ((Activity) context).finish();
                }
                CommonWebViewActivity.start(context, "https://guardian.portal.example/paycenter/index.html", true);
            }
        });
        dialog.setNegativeButton("取消", new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
}
