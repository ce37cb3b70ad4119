/*
 * Lays out children left to right and wraps them onto a new row when the next child, margins
 * included, would pass the available width. onMeasure runs the wrapping once to size the layout
 * from the widest row and the sum of row heights. onLayout repeats it against the final width,
 * filling the parallel rows and rowHeights lists before placing each child below the previous
 * rows. Both passes cast the children's params to MarginLayoutParams, which the
 * generateLayoutParams overrides provide.
 */
package com.pelbelor.fep.aphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    /**
     * Rebuilt on every onLayout; entry i of rows pairs with entry i of rowHeights, the tallest
     * child of that row plus its vertical margins.
     */
    private List<List<View>> rows = new ArrayList<List<View>>();
    private List<Integer> rowHeights = new ArrayList<Integer>();

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Wrapping any incoming params keeps the MarginLayoutParams casts in onMeasure and
        // onLayout valid for views added with plain params.
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // 保存该layout中最大的宽与高
        int mWidth = 0;
        int mHeight = 0;

        // 每行的实时宽与最大高
        int lineWidth = 0;
        int lineHeight = 0;

        int cCount = getChildCount();
        // 遍历所有的子视图
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            // 测量子视图
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // 获得该子视图的layoutParams
            MarginLayoutParams lc = (MarginLayoutParams) child.getLayoutParams();
            // 子视图占据实际的宽区域 (包括两侧的margin)
            int childWidth = child.getMeasuredWidth() + lc.leftMargin + lc.rightMargin;
            // 子视图占据的实际高区域
            int childHeight = child.getMeasuredHeight() + lc.topMargin + lc.bottomMargin;

            // 如果目前的宽像素大于最大宽像素，换行
            if (lineWidth + childWidth > sizeWidth) {
                // 取已完成的行宽与目前最大宽的较大值
                mWidth = Math.max(mWidth, lineWidth);
                // 累加实际最大的高，不是实时累加
                mHeight += lineHeight;
                // 将实时行重置为下一行
                lineHeight = childHeight;
                lineWidth = childWidth;
            } else { // 未大于，累加宽与高的大小即可
                lineWidth += childWidth;
                // 将当前行的高与widget最大的高比较
                lineHeight = Math.max(lineHeight, childHeight);
            }

            // 最后一个子视图时, 把当前行计入宽与高
            if (i == cCount - 1) {
                mWidth = Math.max(mWidth, lineWidth);
                mHeight += lineHeight;
            }
        }

        // EXACTLY 模式时直接使用父视图给定的尺寸, 否则使用计算出的尺寸
        setMeasuredDimension(
                modeWidth == MeasureSpec.EXACTLY ? sizeWidth : mWidth,// 1073741824 = MeasureSpec.EXACTLY
                modeHeight == MeasureSpec.EXACTLY ? sizeHeight : mHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        rows.clear();
        rowHeights.clear();

        int width = getWidth();
        int lineWidth = 0;
        int lineHeight = 0;
        List<View> lineViews = new ArrayList<View>();
        int cCount = getChildCount();
        // 遍历所有的子视图
        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            MarginLayoutParams cParams = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // 组件本身本身所占据的粒度为其本身与左右的margin
            if (lineWidth + cParams.leftMargin + cParams.rightMargin + childWidth > width) {
                rowHeights.add(lineHeight);
                // 记录这一行所有的View以及最大高度
                rows.add(lineViews);
                // 重置行宽
                lineWidth = 0;
                lineHeight = 0;
                // 重置行
                lineViews = new ArrayList<View>();
            }
            // 累加行宽, 并更新该行View的最大高度
            lineWidth += childWidth + cParams.leftMargin + cParams.rightMargin;
            lineHeight = Math.max(lineHeight, childHeight + cParams.topMargin + cParams.bottomMargin);
            // 讲对应的childView加入到本行
            lineViews.add(child);
        }
        // Closes the final row, so rows always has at least one entry, which is empty when there
        // are no children.
        rowHeights.add(lineHeight);
        rows.add(lineViews);
        // 设置子view的位置
        int lineCount = rows.size();
        int left = 0;
        int top = 0;
        for (int i = 0; i < lineCount; i++) {
            lineViews = rows.get(i);
            lineHeight = rowHeights.get(i);

            //设置每一个子View
            for (int j = 0; j < lineViews.size(); j++) {
                View child = lineViews.get(j);
                // GONE children are skipped only here; they still took their measured width in the
                // row building above.
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                // 当前子view的左上角
                int lc = left + lp.leftMargin;
                int tc = top + lp.topMargin;
                // 当前子View的又下角
                int rc = lc + child.getMeasuredWidth();
                int bc = tc + child.getMeasuredHeight();
                // layout此子View
                child.layout(lc, tc, rc, bc);
                left += child.getMeasuredWidth() + lp.leftMargin  + lp.rightMargin;
            }
            // Each row starts back at the left edge and the next row begins below this row's full
            // height, so rows never overlap.
            left = 0;
            top += lineHeight;
        }
    }
}
