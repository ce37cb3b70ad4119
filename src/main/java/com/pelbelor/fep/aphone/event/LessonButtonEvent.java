/*
 * Event carrying a button type and a list position. The constructor sets both, and they stay
 * public and mutable.
 */
package com.pelbelor.fep.aphone.event;

/**
 * 关卡结果框里的按钮事件（type 2：从 position 处重读）
 */
public class LessonButtonEvent {
    public int type;
    public int position;

    public LessonButtonEvent(int type, int position) {
        this.type = type;
        this.position = position;
    }
}
