/*
 * Holds one slice's icon and colour. PieLayout sets index when the button is added, and the index
 * fixes where the slice is drawn.
 */
package com.pelbelor.fep.aphone.ui.sectorbutton;

import android.graphics.drawable.Drawable;

/**
 * 圆盘菜单里的一块扇形按钮；index 为加入 PieLayout 的顺序（从 0 开始）
 */
public class PieButton {
    final Drawable icon;
    final int color;
    int index;

    PieButton(Drawable icon, int color) {
        this.icon = icon;
        this.color = color;
    }

    public int getIndex() {
        return index;
    }
}
