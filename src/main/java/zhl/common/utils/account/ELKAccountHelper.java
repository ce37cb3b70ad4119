/*
 * Writes the user's id and real name to the local log under one fixed tag.
 */
package zhl.common.utils.account;

import zhl.common.utils.Logger;

/**
 * 日志服务的用户信息（只记本地日志，不向任何服务上报）
 */
public class ELKAccountHelper {

	public static void cacheUserInfo(String realName, long userId) {
		Logger.log("ELKAccountHelper", "user " + userId + " " + realName);
	}
}
