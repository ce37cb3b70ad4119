/*
 * Callbacks that each click mode of the book image view implements: entering the mode, page
 * changes, stepping through regions, redrawing region views, handling taps and clearing the
 * selection.
 */
package com.pelbelor.fep.aphone.ui.book;

import android.view.View;

public interface ClickState {
    void onEnter(BookImageClickView view, ClickState fromState, boolean needMoveToFirst);

    void onPageSelected(int position);

    void moveNext(BookImageClickView view);

    void refreshRegions(BookImageClickView view);

    void showCurrent(BookImageClickView view);

    void moveToFirst(BookImageClickView view);

    void onRegionClick(BookImageClickView view, View regionChild);

    void clearSelection(BookImageClickView view);
}
