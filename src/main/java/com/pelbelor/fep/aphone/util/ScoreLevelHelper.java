/*
 * Turns an exercise score into a level from 0 to 4, using thresholds held per exercise type in a
 * lazily built static map. levelFor and getOralTestRatio build the map on first use.
 * fetchScoreAdjust asks the server for adjustment data, stores a non-empty result in preferences
 * and clears the map so the next call rebuilds it. Each instance keeps the default thresholds 60,
 * 70, 80 and 90.
 */
package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.spoken.request.ScoreRatioRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.Logger;

public class ScoreLevelHelper {


    private static final String ORAL_TEST_RATIO_KEY = "oral_test_ratio";
    private static final String GREET_KEY = "greet";
    private static final String GOOD_KEY = "good";
    private static final String PERFECT_KEY = "perferct";
    private static final String BAD_KEY = "bad";

    public enum ExerciseType {
        Emigrated, PracticeSentence, PracticeWord, Recite
    }

    /**
     * Returned by getOralTestRatio; no shown code changes it from 0.8.
     */
    private static float oralTestRatio = 0.8f;
    /**
     * Null means not built yet; fetchScoreAdjust sets it back to null to force a rebuild.
     */
    private static Map<ExerciseType, ScoreLevelHelper> levelsByType = null;

    /**
     * Each threshold is an inclusive lower bound for its level.
     */
    private float level1Threshold = 60;
    private float level2Threshold = 70;
    private float level3Threshold = 80;
    private float level4Threshold = 90;


    private ScoreLevelHelper() {
    }

    /**
     * Builds one instance for each of the four ExerciseType values, so levelFor finds an entry for
     * any non-null type.
     */
    private static void ensureInitialized(){
        if(null == levelsByType){
            levelsByType = new HashMap<>();

            System.currentTimeMillis();
            // The stored adjustment list is read but not applied; default thresholds are used for every type
            List scoreAdjustList = (List) AppPrefKeys.getObject(OwnApplicationLike.getOauthApplicationContext(), "KEY_SCORE_ADJUST");

            ScoreLevelHelper emigratedLevel = new ScoreLevelHelper();
            levelsByType.put(ExerciseType.Emigrated, emigratedLevel);
            levelsByType.put(ExerciseType.PracticeSentence, new ScoreLevelHelper());
            levelsByType.put(ExerciseType.Recite, new ScoreLevelHelper());
            levelsByType.put(ExerciseType.PracticeWord, new ScoreLevelHelper());
        }
    }

    /**
     * Expects the map to be built already; codes 1, 2, 3 and 5 map to a type, and any other code,
     * such as 4, returns null.
     */
    private static ScoreLevelHelper instanceForCode(int code){
        ScoreLevelHelper ret = null;
        switch (code){
            case 1:
                ret = levelsByType.get(ExerciseType.Emigrated);
                break;
            case 2:
                ret = levelsByType.get(ExerciseType.PracticeSentence);
                break;
            case 3:
                ret = levelsByType.get(ExerciseType.Recite);
                break;
            case 5:
                ret = levelsByType.get(ExerciseType.PracticeWord);
                break;
        }
        return ret;
    }

    public static void fetchScoreAdjust() {
        Request request = ScoreRatioRequest.getScoreRatioConfig();
        // The result arrives through the callback below; a failed request leaves the stored data
        // and the map unchanged.
        RequestSender.send(request, new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                if (response.isSuccess()) {
                    List scoreAdjust = (List) response.getData();
                    // An empty or missing list changes nothing, so the previously stored data
                    // stays in effect.
                    if (null != scoreAdjust && scoreAdjust.size() > 0) {
                        long s = System.currentTimeMillis();
                        AppPrefKeys.putObject(OwnApplicationLike.getOauthApplicationContext(), "KEY_SCORE_ADJUST", scoreAdjust);
                        // Logs how long the preference write took.
                        Logger.error("k_u", "saveObje KEY_SCORE_ADJUST time = " + (System.currentTimeMillis() - s));
                        // Cleared only after the new data is saved, so the next levelFor or
                        // getOralTestRatio call rebuilds the map.
                        levelsByType = null;
                    }
                }
            }

            @Override
            public void onFailure(Request request, String errorInfo) {
            }
        });
    }

    public static int levelFor(float score, ExerciseType type) {
        ensureInitialized();
        ScoreLevelHelper scoreLevel = levelsByType.get(type);
        return  scoreLevel.levelFor(score);
    }

    public static float getOralTestRatio(){
        ensureInitialized();
        return oralTestRatio;
    }

    /**
     * Checks from the highest threshold down, so the first bound reached wins; for example 75
     * fails 90 and 80 but passes 70, giving level 2, while 59.9 gives level 0 and exactly 90 gives
     * level 4.
     */
    private int levelFor(float score) {
        int level = 0;
        if (score >= level4Threshold) {
            level = 4;
        } else if (score >= level3Threshold) {
            level = 3;
        } else if (score >= level2Threshold) {
            level = 2;
        } else if (score >= level1Threshold) {
            level = 1;
        }
        return level;
    }
}
