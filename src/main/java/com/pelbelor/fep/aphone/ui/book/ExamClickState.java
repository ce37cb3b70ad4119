/*
 * Singleton click mode for exam pages, in which taps, page changes and stepping do nothing.
 * Entering clears the highlight, translation, playback and current entity, then selects the
 * recitation region when asked. refreshRegions gives recitable regions black text and the exam
 * selector and numbers them. Consecutive entries with the same sort share one number, and
 * non-recitable regions become transparent.
 */
package com.pelbelor.fep.aphone.ui.book;

import android.view.View;
import android.widget.TextView;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.BookPageDataEntity;
import com.pelbelor.gjyy.aphone.R;

import java.util.HashMap;
import java.util.List;

public class ExamClickState implements ClickState {
    private int regionSelector = R.drawable.read_exam_region_selector;

    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static ExamClickState instance;

    private ExamClickState() {
    }

    public static ExamClickState getInstance() {
        if (instance == null) {
            instance = new ExamClickState();
        }
        return instance;
    }


    @Override
    public void onRegionClick(BookImageClickView view, View regionChild) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void moveNext(BookImageClickView view) {
    }

    @Override
    public void onEnter(BookImageClickView view, ClickState lastState, boolean needResetPosition) {
        view.deselectRegion();
        view.hideTranslate();
        view.stopPlayback();
        // The current entity is dropped before the optional reselect, so no region from before
        // entry stays current.
        view.setCurrentBookEntity(null);
        if (needResetPosition) {
            view.selectRecitationRegion();
        }
    }

    @Override
    public void refreshRegions(BookImageClickView view) {
        // Starts at 0 and is incremented before the first label is written, so labels begin at 1.
        // For recitable regions with sorts 3, 3, 5, the labels are 1, 1, 2.
        int textIndex = 0;
        List<BookPageDataEntity> regionDatas = view.getRegions();
        HashMap<BookPageDataEntity, TextView> regionViewMap = view.getRegionViewMap();
        for(int i = 0; i < regionDatas.size(); i++){
            BookPageDataEntity data = regionDatas.get(i);
            TextView regionView = regionViewMap.get(data);
            // Black text is set before the recitable check, so non-recitable regions get it as
            // well.
            regionView.setTextColor(OwnApplicationLike.getOauthApplicationContext().getResources().getColor(R.color.black));
            if(!view.isRecitable(data)){
                // Only the background changes here, so a non-recitable region keeps any earlier
                // text.
                regionView.setBackgroundResource(com.velvalix.booksdk.R.color.transparent);
            }else{
                regionView.setBackgroundResource(regionSelector);
                // consecutive regions with the same sort share one number
                if(i == 0 || data.sort != regionDatas.get(i-1).sort || i == 0){
                    textIndex ++;
                }
                regionView.setText(String.valueOf(textIndex));
            }
        }
    }

    @Override
    public void showCurrent(BookImageClickView view) {
        // Highlights the current entity without playing it.
        view.selectRegion(view.getCurrentBoookEntity());
    }

    @Override
    public void moveToFirst(BookImageClickView view) {

    }

    @Override
    public void clearSelection(BookImageClickView view) {

    }
}
