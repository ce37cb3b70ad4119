/*
 * ViewPager page transform driven by position, where 0 is the centred page and -1 or 1 is a page a
 * full width away.
 */
package com.pelbelor.fep.aphone.ui;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 翻页效果：向左移出的页正常平移，从右边进来的页由远及近（缩小、变淡）
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        // The page fully off to the left is hidden, and any page at 1 or beyond stays opaque.
        if (position <= -1 || position >= 1) {
            page.setAlpha(position <= -1 ? 0 : 1);
            return;
        }
        // The page leaving to the left keeps its normal slide, size and opacity.
        if (position <= 0) {
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else {
            page.setAlpha(1 - position);
            // Cancels the page's own slide so it stays in place while growing. For example, at 0.5
            // the alpha is 0.5 and the scale is 0.75 + 0.25 × 0.5 = 0.875.
            page.setTranslationX(page.getWidth() * -position);
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
