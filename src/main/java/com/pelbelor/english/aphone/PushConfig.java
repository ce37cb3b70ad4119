/*
 * Holds the push permission name as a constant nested in PushPermission.
 */
package com.pelbelor.english.aphone;

public final class PushConfig {
  /**
   * 权限申明
   */
  public static final class PushPermission {
    public static final String PUSH_PERMISSION = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.zhl.gjyy.aphone";
  }
}
