/*
 * One selectable item in a multi-level picker. id, text and level are fixed at construction;
 * selected and lastLevel are set afterwards. It is Serializable, so it can be put into an Intent
 * or Bundle.
 */
package com.pelbelor.fep.aphone.util.select;

import java.io.Serializable;

/**
 * 逐级选择（省、市、区县、学校）里的一项；level 从 0 开始
 */
public class SelectEntity implements Serializable {
    private long id;
    private String text;
    private int level;
    private boolean selected;
    private boolean lastLevel;

    public SelectEntity(long id, String text, int level) {
        this.id = id;
        this.text = text;
        this.level = level;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getLevel() {
        return level;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only this flag and lastLevel can change after construction.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** 最后一级，选中后整个选择结束 */
    public boolean isLastLevel() {
        return lastLevel;
    }

    public void setLastLevel(boolean lastLevel) {
        this.lastLevel = lastLevel;
    }
}
