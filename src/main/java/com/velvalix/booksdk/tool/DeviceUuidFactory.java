/*
 * Works out one device UUID per process and keeps it in a static field, so later instances reuse
 * it. A saved preference value is used first, then a name-based UUID from ANDROID_ID, then a
 * random one. A newly made value is saved, so later launches read the same one back.
 */
package com.velvalix.booksdk.tool;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.velvalix.booksdk.PreferenceUtil;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * 设备唯一标识: 由 ANDROID_ID 生成, 取不到时随机生成, 保存后保持不变
 */
public class DeviceUuidFactory {
    private static final String PREF_DEVICE_ID = "device_id";
    private static UUID uuid;

    public DeviceUuidFactory(Context context) {
        if (uuid == null) {
            synchronized (DeviceUuidFactory.class) {
                if (uuid == null) {
                    String saved = PreferenceUtil.getSharePref(context, PREF_DEVICE_ID, null);
                    if (!TextUtils.isEmpty(saved)) {
                        // UUID.fromString throws IllegalArgumentException if the saved text is not
                        // a valid UUID.
                        uuid = UUID.fromString(saved);
                    } else {
                        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // The same ANDROID_ID always gives the same UUID through
                        // nameUUIDFromBytes. An empty ANDROID_ID, or one equal to the excluded
                        // constant, gets a random UUID instead.
                        if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                            uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
                        } else {
                            uuid = UUID.randomUUID();
                        }
                        PreferenceUtil.setSharePref(context, PREF_DEVICE_ID, uuid.toString());
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }
}
