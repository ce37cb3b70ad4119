package com.e.oraleval.core.protocol;

/**
 * One attribute of a private-protocol request: its code and its text value.
 */
public class Attribute {
    public final int code;
    public final String value;

    public Attribute(int code, String value) {
        this.code = code;
        this.value = value;
    }
}
