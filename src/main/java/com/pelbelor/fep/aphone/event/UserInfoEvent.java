/*
 * Carries which profile field changed, with optional untyped data about it.
 */
package com.pelbelor.fep.aphone.event;

/**
 * 个人信息修改消息
 *
 */
public class UserInfoEvent {
    public UserInfoEventType type;
    public Object data;

    public enum UserInfoEventType {
        UPDATE_PHONE_SUCCESS, UPDATE_SEX, UPDATE_GRADE, UPDATE_CLASS, JOIN_CLASS, UPDATE_BIRTHDAY, UPDATE_NAME
    }

    /**
     * Leaves data null, so a receiver must not assume a payload.
     */
    public UserInfoEvent(UserInfoEventType type) {
        this.type = type;
    }

    public UserInfoEvent(UserInfoEventType type, Object data) {
        this.type = type;
        this.data = data;
    }
}
