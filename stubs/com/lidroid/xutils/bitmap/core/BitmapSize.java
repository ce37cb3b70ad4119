// Small replacement of xUtils 2 (not served by any registry here): the largest size a bitmap is decoded at (ZERO: no limit).
package com.lidroid.xutils.bitmap.core;

public class BitmapSize {
    public static final BitmapSize ZERO = new BitmapSize(0, 0);

    private final int width;
    private final int height;

    public BitmapSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public BitmapSize scaleDown(int sampleSize) {
        return new BitmapSize(width / sampleSize, height / sampleSize);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
