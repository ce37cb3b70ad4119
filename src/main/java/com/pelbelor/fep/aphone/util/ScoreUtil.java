/*
 * Maps scores to levels using thresholds per module, with one private instance for each ScoreType.
 * ensureLoaded builds the map on first use from the list stored under KEY_SCORE_ADJUST, keeps
 * default thresholds where the list sets none, and reads the oral test ratio. requestScoreRatios
 * fetches a new list, stores it and clears the map, so the next lookup reloads it. getScoreLevel
 * gives 0 to 3 against all three thresholds, and getLenientScoreLevel gives 0 to 2 on a 0 to 10
 * scale.
 */
package com.pelbelor.fep.aphone.util;

import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.ScoreRatioEntity;
import com.pelbelor.fep.aphone.spoken.request.ScoreRatioRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestSender;
import zhl.common.request.Response;
import zhl.common.utils.Logger;

/**
 * 用于得分标准的判断
 */
public class ScoreUtil {
    /**
     * 从高到低其中level 分别为 3,2,1,0
     *
     * @param score     分数
     * @param scoreType 得分类型
     * @return
     */
    public static int getScoreLevel(float score, ScoreType scoreType) {
        ensureLoaded();
        // After ensureLoaded all four ScoreType values have entries, so only a null scoreType
        // makes this get return null and throw NullPointerException.
        return moduleThresholds.get(scoreType).toLevel(score);
    }

    /**
     * 为较宽松的判断，其中level 分别为 2,1,0
     *
     * @param score
     * @param scoreType
     * @return
     */
    public static int getLenientScoreLevel(float score, ScoreType scoreType) {
        ensureLoaded();
        return moduleThresholds.get(scoreType).toLenientLevel(score);
    }

    /**
     * 获取口语测试的权重
     *
     * @return
     */
    public static float getOralTestRatio() {
        ensureLoaded();
        return oralTestRatio;
    }

    public static enum ScoreType {
        Emigrated, PracticeSentence, PracticeWord, Recite
    }

    // 加上服务器获取的权重
    private static float oralTestRatio = 1.0f;
    private static final String ORAL_TEST_RATIO_KEY = "oral_test_ratio";
    private static final String BAD_KEY = "bad";
    private static final String PASS_KEY = "pass";
    private static final String GOOD_KEY = "good";
    private static final String GREAT_KEY = "great";
    /**
     * Null means not loaded, and requestScoreRatios sets it back to null to force a reload.
     */
    private static Map<ScoreType, ScoreUtil> moduleThresholds = null;
    // 默认闲值及权重
    private float passThreshold = 60;
    private float goodThreshold = 75;
    private float greatThreshold = 85;

    private ScoreUtil() {

    }

    // 当没有值时，为空
    private static void ensureLoaded() {
        // On first use all four types get default instances, and only then are the stored entries
        // applied, so a missing or null list still leaves every type usable.
        if (null == moduleThresholds) {

            moduleThresholds = new HashMap<ScoreUtil.ScoreType, ScoreUtil>();
            long time = System.currentTimeMillis();
            List<ScoreRatioEntity> list = (List<ScoreRatioEntity>) AppPrefKeys.getObject(OwnApplicationLike.getOauthApplicationContext(),
                    "KEY_SCORE_ADJUST");

            moduleThresholds.put(ScoreType.Emigrated, new ScoreUtil());
            moduleThresholds.put(ScoreType.PracticeSentence, new ScoreUtil());
            moduleThresholds.put(ScoreType.Recite, new ScoreUtil());
            moduleThresholds.put(ScoreType.PracticeWord, new ScoreUtil());

            if (null != list) {
                for (ScoreRatioEntity entity : list) {
                    // The first oral_test_ratio entry with a non-zero min_value wins; for example,
                    // a min_value of 80 gives 0.8.
                    if (ORAL_TEST_RATIO_KEY.equals(entity.key_name) && entity.min_value != 0) {
                        oralTestRatio = (float) entity.min_value / 100;
                        break;
                    }
                }
                ScoreUtil item;
                for (ScoreRatioEntity ratioEntity : list) {
                    item = findByModuleId(ratioEntity.module_id);
                    // Module ids 1, 2, 3 and 5 map to types. Entries with other ids, and bad
                    // entries, are ignored.
                    if (item == null || BAD_KEY.equals(ratioEntity.key_name)) {
                        continue;
                    }
                    if (PASS_KEY.equals(ratioEntity.key_name)) {
                        item.passThreshold = (float) ratioEntity.min_value / 100;
                    }
                    else if (GOOD_KEY.equals(ratioEntity.key_name)) {
                        item.goodThreshold = (float) ratioEntity.min_value / 100;
                    }
                    else if (GREAT_KEY.equals(ratioEntity.key_name)) {
                        // great reads max_value while pass and good read min_value, and each is
                        // divided by 100.
                        item.greatThreshold = (float) ratioEntity.max_value / 100;
                    }
                }
            }
            Logger.error("k_u", "ScoreAdjustUtil init time = " + (System.currentTimeMillis() - time));
        }
    }

    private static ScoreUtil findByModuleId(int moduleId) {
        ScoreUtil result = null;
        switch (moduleId) {
            case 1:
                result = moduleThresholds.get(ScoreType.Emigrated);
                break;
            case 2:
                result = moduleThresholds.get(ScoreType.PracticeSentence);
                break;
            case 3:
                result = moduleThresholds.get(ScoreType.Recite);
                break;
            case 5:
                result = moduleThresholds.get(ScoreType.PracticeWord);
                break;
            default:
                break;
        }
        return result;
    }

    public static void requestScoreRatios() {
        RequestSender.send(ScoreRatioRequest.getScoreRatioConfig(), new RequestCallback() {
            @Override
            public void onSuccess(Request request, Response response) {
                if (response.isSuccess()) {
                    List<ScoreRatioEntity> list = (List<ScoreRatioEntity>) response.getData();
                    if (null != list && list.size() > 0) {
                        long time = System.currentTimeMillis();
                        AppPrefKeys.putObject(OwnApplicationLike.getOauthApplicationContext(), "KEY_SCORE_ADJUST", list);
                        Logger.error("k_u", "saveObje KEY_SCORE_ADJUST time = " + (System.currentTimeMillis() - time));
                        // Only a non-empty list replaces the stored one. oralTestRatio is not
                        // reset, so it keeps its previous value if the new list has no usable
                        // entry.
                        moduleThresholds = null;
                    }
                }
            }

            @Override
            public void onFailure(Request request, String message) {

            }
        });
    }

    /**
     * Example with the defaults: a score of 80 gives 2, 85 gives 3 and 59.9 gives 0.
     */
    private int toLevel(float score) {
        // 3等级评分标准
        return score >= greatThreshold ? 3 : score >= goodThreshold ? 2 : score >= passThreshold ? 1 : 0;
    }

    private int toLenientLevel(float score) {
        // 2等级评分标准
        float good = goodThreshold;
        float pass = passThreshold;
        // The lenient levels expect thresholds on a 0 to 10 scale. If either stored threshold is 0
        // or is 10 or above, as the defaults are, 8 and 6 are used instead; with those, a score of
        // 7 gives 1.
        if (good >= 10 || good == 0 || pass >= 10 || pass == 0) {
            good = 8;
            pass = 6;
        }
        return score >= good ? 2 : score >= pass ? 1 : 0;
    }
}
