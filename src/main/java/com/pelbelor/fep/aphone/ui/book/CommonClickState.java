/*
 * Click mode in which tapping a recitable region plays it, unless setDisabled(true) has been
 * called. Entering resets the view and, when asked, selects the recitation region. refreshRegions
 * numbers the recitable regions in list order and gives the others a transparent background. Page
 * changes, stepping, moving to the first region and clearing are no-ops here.
 */
package com.pelbelor.fep.aphone.ui.book;

import android.view.View;
import android.widget.TextView;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.gjyy.aphone.R;

import java.util.HashMap;
import java.util.List;

public class CommonClickState implements ClickState {
    /**
     * When true, onRegionClick returns at once and ignores the tap. No other method reads this
     * flag.
     */
    private boolean disabled;
    private int regionSelector = R.drawable.read_common_region_selecter;


    @Override
    public void onRegionClick(BookImageClickView view, View regionChild) {
        if(disabled) return;
        if (view.isRecitable(view.findRegionByView(regionChild))) {
            view.playRegion(view.findRegionByView(regionChild));
        }
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void moveNext(BookImageClickView bookImageClickView) {

    }

    @Override
    public void onEnter(BookImageClickView view, ClickState lastState, boolean needResetPosition) {
        view.reset();
        if (needResetPosition) {
            view.selectRecitationRegion();
        }
    }

    @Override
    public void refreshRegions(BookImageClickView view) {
        List<BookPageDataEntity> regionDatas = view.getRegions();
        HashMap<BookPageDataEntity, TextView> regionViewMap = view.getRegionViewMap();
        // Numbering starts at 1 and advances only for recitable regions. For the list recitable,
        // non-recitable, recitable, the labels are 1 and 2.
        int textIndex = 1;
        for (BookPageDataEntity data : regionDatas) {
            TextView regionView = regionViewMap.get(data);
            int textColorId = com.velvalix.booksdk.R.color.transparent;
            // The transparent text colour is applied before the recitable check, so every region
            // gets it, including the ones that are skipped.
            regionView.setTextColor(OwnApplicationLike.getOauthApplicationContext().getResources().getColor(textColorId));
            if (!view.isRecitable(data)) {
                regionView.setBackgroundResource(com.velvalix.booksdk.R.color.transparent);
                // Skipped regions keep whatever text they already had, and textIndex does not
                // advance.
                continue;
            }
            regionView.setBackgroundResource(regionSelector);
            regionView.setText(String.valueOf(textIndex));
            textIndex++;
        }
    }

    @Override
    public void showCurrent(BookImageClickView view) {
        // Highlights the view's current entity without starting playback.
        view.selectRegion(view.getCurrentBoookEntity());
    }

    @Override
    public void moveToFirst(BookImageClickView view) {

    }

    @Override
    public void clearSelection(BookImageClickView view) {

    }
}
