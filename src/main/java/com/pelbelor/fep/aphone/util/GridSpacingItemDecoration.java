/*
 * Adds a bottom gap under every RecyclerView item and, when a column count is given, splits
 * horizontal spacing by each item's column, taken as its layout position modulo that count.
 */
package com.pelbelor.fep.aphone.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {


    private int spanCount;

    private int spacing;



    /**
     * Leaves spanCount at 0, so only bottom spacing is applied.
     */
    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    public GridSpacingItemDecoration(int spacing,int spanCount) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        outRect.bottom = spacing;
        if (spanCount == 0) {
            return;
        }
        int mullNum = parent.getChildLayoutPosition(view);
        // With spanCount 3 and spacing 30, the first column gets right 20, the last column gets
        // left 20, and a middle column gets 10 on each side.
        if(mullNum%spanCount==0){
            outRect.right = (spanCount-1)*spacing/spanCount;
        }else if(mullNum%spanCount == spanCount-1){
            outRect.left = (spanCount-1)*spacing/spanCount;
        }else{
            outRect.left = spacing/spanCount;
            outRect.right = spacing/spanCount;
        }


    }
}
