/*
 * Handles broadcasts sent when a push notification is opened. It goes on only if push is switched
 * on and an alias is bound. It checks that the extra parses as a MessageEn, stores the raw JSON
 * under key_open_msg_push, and then brings FrameActivity to the front, which takes the message
 * from there.
 */
package com.pelbelor.fep.aphone.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelbelor.fep.aphone.activity.FrameActivity;
import com.pelbelor.fep.aphone.entity.MessageEn;
import com.pelbelor.fep.aphone.util.AppPrefKeys;

import zhl.common.utils.JsonHp;

/**
 * 推送消息（极光推送的广播）：用户点开通知时，把消息交给 FrameActivity 的跳转处理（key_open_msg_push）
 */
public class PushReceiver extends BroadcastReceiver {
    static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    static final String EXTRA_MESSAGE = "cn.jpush.android.EXTRA";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 推送打开且绑定了登录用户时才处理
        if (!ACTION_NOTIFICATION_OPENED.equals(intent.getAction())
                || !AppPrefKeys.getBoolean(context, BroadcastSender.PUSH_STATE_KEY, false)
                || TextUtils.isEmpty(AppPrefKeys.getString(context, BroadcastSender.PUSH_ALIAS_KEY))) {
            return;
        }
        String json = intent.getStringExtra(EXTRA_MESSAGE);
        // The parsed object is used only as a check; the raw JSON string is what gets stored.
        if (parseMessage(json) == null) {
            return;
        }
        // Stored before FrameActivity starts, so the message is already in preferences when
        // FrameActivity looks for it.
        AppPrefKeys.putString(context, "key_open_msg_push", json);
        Intent frame = new Intent(context, FrameActivity.class);
        // A receiver context needs NEW_TASK to start an activity. CLEAR_TOP with SINGLE_TOP reuses
        // an existing FrameActivity at the top of the stack instead of stacking a new one.
        frame.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(frame);
    }

    /**
     * 推送附带的消息（MessageEn 的 JSON），无法解析时为 null
     */
    public static MessageEn parseMessage(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Gson reports malformed JSON with a RuntimeException, which is turned into null here.
            return JsonHp.getGson().fromJson(json, MessageEn.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
