/*
 * Singleton click mode that hides all regions. Entering resets the view, refreshRegions gives
 * every mapped region view a transparent background and empty text, and all other callbacks are
 * no-ops, so taps and stepping have no effect.
 */
package com.pelbelor.fep.aphone.ui.book;

import android.view.View;
import android.widget.TextView;

import com.velvalix.booksdk.R;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;

import java.util.HashMap;

public class HiddenClickState implements ClickState {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static HiddenClickState instance;

    private HiddenClickState() {
    }

    public static HiddenClickState getInstance() {
        if (instance == null) {
            instance = new HiddenClickState();
        }
        return instance;
    }

    @Override
    public void onEnter(BookImageClickView view, ClickState fromState, boolean needMoveToFirst) {
        // fromState and needMoveToFirst are ignored, so reset runs on every entry.
        view.reset();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void moveNext(BookImageClickView view) {

    }

    @Override
    public void refreshRegions(BookImageClickView view) {
        HashMap<BookPageDataEntity, TextView> regionViewMap = view.getRegionViewMap();
        // Walks the map keys rather than getRegions, so every view in the map is blanked
        // regardless of whether its region is recitable.
        for (BookPageDataEntity data : regionViewMap.keySet()) {
            TextView regionChild = regionViewMap.get(data);
            regionChild.setBackgroundResource(R.color.transparent);
            regionChild.setText("");
        }
    }

    @Override
    public void showCurrent(BookImageClickView view) {

    }

    @Override
    public void moveToFirst(BookImageClickView view) {

    }

    @Override
    public void onRegionClick(BookImageClickView view, View regionChild) {

    }

    @Override
    public void clearSelection(BookImageClickView view) {

    }
}
