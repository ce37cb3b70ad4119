/*
 * Both entry points call RequestSender.clearCache; clean first logs the owner it was given.
 */
package zhl.common.utils.cache;

import zhl.common.request.RequestSender;
import zhl.common.utils.Logger;

/**
 * 清除缓存的网络回复（退出登录、会员状态变化后）
 */
public class CacheCleaner {

	public static void clear() {
		RequestSender.clearCache();
	}

	/** 清除缓存，owner 为触发清除的用户（记入日志） */
	public static void clean(String owner) {
		Logger.log("CacheCleaner", "clean cache for " + owner);
		RequestSender.clearCache();
	}
}
