/*
 * Singleton click mode for review. Each tap clears the old translation and highlight, makes the
 * tapped region current, shows its translation and plays it. Entering from a
 * DefaultBookClickStrategy keeps the current region and shows its translation; entering from any
 * other state resets the view. Every region view gets the common selector and empty text.
 * clearSelection hides the translation and highlight without stopping playback.
 */
package com.pelbelor.fep.aphone.ui.book;

import android.view.View;
import android.widget.TextView;

import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.gjyy.aphone.R;

import java.util.HashMap;

public class ReviewClickState implements ClickState {
    private int regionSelector = R.drawable.read_common_region_selecter;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ReviewClickState instance;

    private ReviewClickState() {
    }

    public static ReviewClickState getInstance(){
        if(instance == null){
            instance = new ReviewClickState();
        }
        return instance;
    }

    @Override
    public void onRegionClick(BookImageClickView view, View regionChild) {
        // Unlike the continuous mode, this handler does not call stopPlayback before
        // playCurrentRegion.
        view.hideTranslate();
        view.deselectRegion();
        BookPageDataEntity region = view.findRegionByView(regionChild);
        view.selectRegion(region);
        view.setCurrentBookEntity(region);
        view.showTranslate(view.getCurrentBoookEntity());
        view.playCurrentRegion();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void moveNext(BookImageClickView view) {

    }

    @Override
    public void onEnter(BookImageClickView view, ClickState lastState, boolean needResetPosition) {
        // When coming from a DefaultBookClickStrategy, the view is not reset, so the existing
        // current entity is the one whose translation is shown.
        if (lastState instanceof DefaultBookClickStrategy) {
            view.showTranslate(view.getCurrentBoookEntity());
        }else{
            view.reset();
        }
    }

    @Override
    public void refreshRegions(BookImageClickView view) {
        HashMap<BookPageDataEntity, TextView> regionViewMap = view.getRegionViewMap();
        // Iterates the map keys, so every mapped view is styled whether or not its region is
        // recitable.
        for(BookPageDataEntity data :regionViewMap.keySet()){
            TextView regionChild = regionViewMap.get(data);
            regionChild.setBackgroundResource(regionSelector);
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
    public void clearSelection(BookImageClickView view) {
        view.hideTranslate();
        view.deselectRegion();
    }
}
