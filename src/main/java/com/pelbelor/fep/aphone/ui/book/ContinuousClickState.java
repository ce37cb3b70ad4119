/*
 * Click mode that plays regions one after another. A tap stops the running animation, translation
 * and playback, then selects and plays the tapped region. moveNext animates to the next region, or
 * wraps to the first when loop is set. When no next region exists and loop is off, the mode clears
 * the selection and posts an ExitEvent on the default EventBus. autoPlay adds the translation
 * whenever a region is tapped or shown. Every region view is drawn with the common selector and no
 * text.
 */
package com.pelbelor.fep.aphone.ui.book;

import android.view.View;
import android.widget.TextView;

import com.pelbelor.fep.aphone.event.ExitEvent;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.gjyy.aphone.R;

import java.util.HashMap;

public class ContinuousClickState implements ClickState {
    /**
     * When true, the translation appears for a tapped region, in showCurrent, and on re-entry from
     * a continuous state that asks for a position reset.
     */
    private boolean autoPlay;
    private boolean loop;
    private int regionSelector = R.drawable.read_common_region_selecter;

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    public void onRegionClick(BookImageClickView view, View regionChild) {
        // The previous region's animation, translation, highlight and playback are torn down
        // first, so a tap during playback does not overlap the old region.
        view.stopAnimation();
        view.hideTranslate();
        view.deselectRegion();
        view.stopPlayback();
        BookPageDataEntity region = view.findRegionByView(regionChild);
        view.selectRegion(region);
        view.setCurrentBookEntity(region);
        if (autoPlay) {
            view.showTranslate(region);
        }
        view.playCurrentRegion();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void moveNext(BookImageClickView view) {
        BookPageDataEntity nextRegion = view.getNextRegion();
        if (nextRegion != null) {
            // The animation is skipped while no entity is current, so moveNext does nothing until
            // a region has been selected.
            if (view.getCurrentBoookEntity() != null)
                view.animateToRegion(nextRegion);
        } else {
            // With no next region, loop wraps to the first region; without loop, the sequence ends
            // and an ExitEvent is posted.
            if (loop) {
                BookPageDataEntity fristRegion = view.getFristRegion();
                if (fristRegion != null && view.getCurrentBoookEntity() != null) {
                    view.animateToRegion(fristRegion);
                }
            } else {
                view.deselectRegion();
                view.hideTranslate();
                de.greenrobot.event.EventBus.getDefault().post(new ExitEvent());
            }
        }
    }

    @Override
    public void onEnter(BookImageClickView view, ClickState lastState, boolean needResetPosition) {
        // Re-entering from any ContinuousClickState keeps the current region and its playback.
        // Only the visibility of the translation changes.
        if (lastState instanceof ContinuousClickState) {
            if (autoPlay && needResetPosition)
                view.showTranslate(view.getCurrentBoookEntity());
            else
                view.hideTranslate();
        } else {
            view.hideTranslate();
            view.deselectRegion();
            view.stopPlayback();
            if (needResetPosition) {
                BookPageDataEntity fristRegion = view.getFristRegion();
                // If there is no first region and loop is off, an ExitEvent is posted. With loop
                // on, the view is simply left cleared.
                if (fristRegion != null)
                    view.showRegion(fristRegion);
                else if (!loop) {
                    de.greenrobot.event.EventBus.getDefault().post(new ExitEvent());
                }
            }
        }
    }

    @Override
    public void refreshRegions(BookImageClickView view) {
        HashMap<BookPageDataEntity, TextView> regionViewMap = view.getRegionViewMap();
        // Iterating the map keys styles every mapped view, whether or not its region is recitable.
        for (BookPageDataEntity data : regionViewMap.keySet()) {
            TextView regionChild = regionViewMap.get(data);
                regionChild.setBackgroundResource(regionSelector);
            regionChild.setText("");
        }
    }

    @Override
    public void showCurrent(BookImageClickView view) {
        view.selectRegion(view.getCurrentBoookEntity());
        if (autoPlay) {
            view.showTranslate(view.getCurrentBoookEntity());
        }
        view.playCurrentRegion();
    }

    @Override
    public void moveToFirst(BookImageClickView view) {
        BookPageDataEntity nextPartToFrist = view.getFristRegion();
        if (nextPartToFrist != null) {
            view.showRegion(nextPartToFrist);
        } else if (!loop) {
            de.greenrobot.event.EventBus.getDefault().post(new ExitEvent());
        }
    }

    @Override
    public void clearSelection(BookImageClickView view) {
        // Performs the same teardown as entering from another state, without the jump to the first
        // region.
        view.hideTranslate();
        view.deselectRegion();
        view.stopPlayback();
    }
}
