/*
 * Carries an integer type code plus any number of untyped arguments.
 */
package com.pelbelor.fep.aphone.event;

public class ArgsEvent {
    private int type;
    private Object[] args;

    /**
     * With no extra arguments, args is an empty array, so getArgs() returns length zero rather
     * than null.
     */
    public ArgsEvent(int type, Object... args) {
        this.type = type;
        this.args = args;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static final int TYPE_ZERO = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
}
