/*
 * Checks the login password format and supplies the matching rule text for prompts; a null
 * password fails.
 */
package com.pelbelor.fep.aphone.util;

/**
 * 登录密码规则：6-16位，只能是字母、数字或下划线
 */
public class PasswordUtils {

    public static boolean isValid(String password) {
        // matches needs the whole string to fit the pattern, so 5 or 17 characters, or any other
        // symbol, fail.
        return password != null && password.matches("[A-Za-z0-9_]{6,16}");
    }

    public static String getRule() {
        return "密码为6-16位字母、数字或下划线";
    }
}
