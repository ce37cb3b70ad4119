/*
 * Carries an integer code, read only through getCode, and an optional message.
 */
package com.pelbelor.fep.aphone.event;

/**
 * 状态变更消息
 *
 */

public class StatusEvent {
    private int code;
    public String message;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;

    public StatusEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Leaves message null, so only the code has meaning.
     */
    public StatusEvent(int code) {
        this.code = code;
    }

    public int getCode() {

        return code;
    }

}
