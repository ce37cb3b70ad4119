/*
 * Navigation event whose two-argument constructor stores the id in catalogId only for type 0 and
 * in materialId otherwise. The id it does not set stays 0.
 */
package com.pelbelor.fep.aphone.event;

/**
 * 单词学习里的跳转事件：0 切换单元（catalogId），1 从头重做，2、4 关闭页面，3 翻到某个单词（materialId）
 */
public class NavigateEvent {
    private int type;
    public int catalogId;
    public int materialId;

    public NavigateEvent(int type) {
        this.type = type;
    }

    public NavigateEvent(int type, int id) {
        this.type = type;
        if (type == 0) {
            catalogId = id;
        } else {
            materialId = id;
        }
    }

    public int getType() {
        return type;
    }
}
