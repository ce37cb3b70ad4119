/*
 * Coordinates a chain of SelectActivity screens as a process-wide singleton. It records every
 * registered screen, the items chosen so far in order, and a counter that numbers each screen it
 * launches. A choice either asks the listener for the next level and launches it, or, on the last
 * level, reports the path and closes every screen. Without a listener, choices are still recorded,
 * but nothing opens or is reported.
 */
package com.pelbelor.fep.aphone.util.select;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectManager {

    private List<Activity> activities;
    /**
     * Starts at -1 so the first startSelect numbers its screen 0.
     */
    private int activityIndex = -1;
    private List<SelectEntity> selectedEntities;
    private SelectListener listener;

    private static SelectManager instance;

    private SelectManager() {
        activities = new ArrayList<>();
        selectedEntities = new ArrayList<>();
    }

    public static SelectManager getInstance() {
        if (instance == null) {
            instance = new SelectManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void startSelect(Activity currentActivity, SelectConfig config) {
        activityIndex++;
        Intent intent = new Intent();
        intent.setClass(currentActivity, SelectActivity.class);
        intent.putExtra("list", (Serializable) config.getEntities());
        intent.putExtra("title", config.getTitle());
        intent.putExtra("indexAcitvity", activityIndex);
        intent.putExtra("isSelectingSchool", config.selectingSchool);
        currentActivity.startActivity(intent);
    }

    public void onEntityChosen(Activity currentActivity, SelectEntity entity) {
        // Appended before the branch, so the list grows by one per choice even when no next level
        // opens.
        selectedEntities.add(entity);
        if (entity.isLastLevel()) {
            if (listener != null) {
                List<SelectEntity> entities = new ArrayList<SelectEntity>();
                // The listener gets a copy, so later changes to selectedEntities do not reach it.
                entities.addAll(selectedEntities);
                listener.onSelectionFinished(entities);
            }
            //所有界面都关闭
            finishAll();
        } else {
            if(listener != null){
                SelectConfig config = listener.onEntitySelected(entity);
                // A null config opens nothing and leaves the user on the current level.
                if(config != null){
                    this.startSelect(currentActivity, config);
                }
            }
        }
    }

    public void onActivityClosed(Activity activity, int activityIndex) {
        if (instance == null) {
            return;
        }

        // Index 0 is the first screen, so leaving it ends the whole chain.
        if (activityIndex == 0) {
            //如果要关闭第一个Activity,那么所有均要关闭
            finishAll();
        } else if (selectedEntities.size() > 0 && activityIndex > 0) {
            // Removes only when the closing screen is at or past the latest choice. For example,
            // with two choices, closing index 2 removes entry 1 and moves the counter from 2 to 1;
            // closing index 1 removes nothing, because 0 is below 1.
            if (activityIndex - 1 >= selectedEntities.size() - 1) {
                selectedEntities.remove(activityIndex - 1);
                this.activityIndex--;
            }
        }
    }

    /**
     * Finishes each registered screen, absorbing failures one screen at a time. It then drops the
     * singleton, so the next getInstance starts with empty state and no listener.
     */
    private void finishAll() {
        for (Activity activity : activities) {
            if (activity != null) {
                try {
                    activity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        instance = null;
    }

    public void setListener(SelectListener listener) {
        this.listener = listener;
    }
}
