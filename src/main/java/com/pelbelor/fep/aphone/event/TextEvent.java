/*
 * Carries a text span together with the project's own TextView, or acts as a bare custom marker;
 * the type field tells the two apart.
 */
package com.pelbelor.fep.aphone.event;

import com.pelbelor.fep.aphone.ui.normal.TextView;

/**
 * TextView 文字相关事件
 */
public class TextEvent {

    public String text;
    public TextView view;
    public int startIndex, endIndex;
    public int type;
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_CUSTOM = 1;

    /**
     * Sets TYPE_DEFAULT and stores startIndex and endIndex as given, with no check against text.
     */
    public TextEvent(String text, TextView view, int startIndex, int endIndex) {
        this.text = text;
        this.view = view;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.type = TYPE_DEFAULT;
    }

    /**
     * Sets TYPE_CUSTOM and leaves text and view null and both indices 0.
     */
    public TextEvent() {
        this.type = TYPE_CUSTOM;
    }

    public int getType() {
        return type;
    }
}
