/*
 * Carries a period id, its new star count and a source type; OutwardLessonActivity matches on
 * periodId and stores star.
 */
package com.pelbelor.fep.aphone.event;

/**
 * 课外关卡得到了新的星数
 */
public class PeriodStarEvent {
    public int periodId;
    public int star;
    public int sourceType;

    public PeriodStarEvent(int periodId, int star, int sourceType) {
        this.periodId = periodId;
        this.star = star;
        this.sourceType = sourceType;
    }
}
