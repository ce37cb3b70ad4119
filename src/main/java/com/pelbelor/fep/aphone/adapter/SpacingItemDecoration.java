/*
 * RecyclerView decoration that reserves dividerWidth pixels to the right of every item and paints
 * a drawable into each gap between visible children. getItemOffsets makes the gaps, and onDraw
 * draws into them underneath the items.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelbelor.gjyy.aphone.R;

/**
 * 为水平方向的RecyclerView项目之间添加间隔
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int dividerWidth;

    //默认设置为透明
    public SpacingItemDecoration(Context context, int dividerWidth) {
        divider = ContextCompat.getDrawable(context, R.drawable.transparent_divider);
        this.dividerWidth = dividerWidth;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawDividers(c, parent);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item, including the last, gets the right-hand space; nothing else is offset.
        outRect.set(0,0, dividerWidth, 0);
    }

    private void drawDividers(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        // Stops one short of childCount, so no divider is drawn after the last visible child even
        // though its space is reserved.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For example, a child whose right edge is at 200, with margin 0 and dividerWidth 16,
            // gets a divider from 200 to 216. The divider spans the parent's height inside its
            // padding.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerWidth;
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
