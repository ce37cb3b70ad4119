/*
 * Default click strategy, shared as one lazily created instance. A tap selects the tapped region
 * with its same-sort group and plays its audio, and when playback completes the selection and
 * translation are cleared. refreshRegions gives every overlay the common selector background and
 * empties its text. Page selection, showCurrent, clearSelection and moveToFirst do nothing in this
 * mode.
 */
package com.pelbelor.fep.aphone.ui.book;

import android.view.View;
import android.widget.TextView;

import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.gjyy.aphone.R;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 默认的图书点读策略
 */
public class DefaultBookClickStrategy implements ClickState {
    private static DefaultBookClickStrategy instance;

    private int backgroundRes = R.drawable.read_common_region_selecter;

    private DefaultBookClickStrategy() {

    }

    public static ClickState getInstance() {
        if (instance == null) {
            instance = new DefaultBookClickStrategy();
        }
        return instance;
    }

    @Override
    public void onEnter(BookImageClickView view, ClickState oldState, boolean active) {

        // Coming from the review state while audio is still playing, only the translation is
        // hidden and playback continues. Any other entry fully resets the view.
        if (oldState instanceof ReviewClickState && view.isPlaying()) {
            view.hideTranslate();
        } else {
            view.reset();
        }
    }

    @Override
    public void onRegionClick(BookImageClickView view, View regionView) {
        view.hideTranslate();
        view.deselectRegion();
        // If the clicked view is not a region overlay, region is null. selectRegion then finds no
        // view for it, the current entity becomes null and playCurrentRegion only logs a warning.
        BookPageDataEntity region = view.findRegionByView(regionView);
        view.selectRegion(region);
        view.setCurrentBookEntity(region);
        view.playCurrentRegion();
    }

    @Override
    public void onPageSelected(int lession) {
    }

    @Override
    public void moveNext(BookImageClickView view) {
        view.deselectRegion();
        view.hideTranslate();
    }

    @Override
    public void refreshRegions(BookImageClickView view) {
        HashMap<BookPageDataEntity, TextView> viewMap = view.getRegionViewMap();
        Iterator<BookPageDataEntity> it = viewMap.keySet().iterator();
        while (it.hasNext()) {
            BookPageDataEntity region = it.next();
            TextView regionView = viewMap.get(region);
            regionView.setBackgroundResource(backgroundRes);
            // Removes any text another strategy wrote on the overlays.
            regionView.setText("");
        }
    }

    @Override
    public void showCurrent(BookImageClickView view) {
    }

    @Override
    public void clearSelection(BookImageClickView view) {

    }

    @Override
    public void moveToFirst(BookImageClickView view) {

    }
}
