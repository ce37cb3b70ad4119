/*
 * Stores outward period entities for each lesson of the current user, identified by lesson_id,
 * period_id and the uid column. All periods of a lesson are replaced together. updateStar merges a
 * new star value into the stored row by keeping the higher one.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.outward.OutwardPeriodEntity;

import java.util.List;

public class OutwardPeriodDao extends BaseDao<OutwardPeriodEntity> {
    private static OutwardPeriodDao instance;

    private OutwardPeriodDao() {
        super(OutwardPeriodEntity.class);
    }

    public static OutwardPeriodDao getInstance() {
        if (instance == null) {
            instance = new OutwardPeriodDao();
        }
        return instance;
    }

    /**
     * Matches the uid column against the current user id, together with the lesson.
     */
    public List<OutwardPeriodEntity> findByLessonId(int lesson_id) {
        List<OutwardPeriodEntity> list = null;
        try {
            list = findAll(Selector.from(OutwardPeriodEntity.class)
                    .where(WhereBuilder.b("lesson_id", "=", lesson_id).and("uid", "=", OwnApplicationLike.getUserId())));

        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * replaceByLessonId calls this too. It prints its own errors, so the save there runs even when
     * this delete fails.
     */
    public void deleteByLessonId(int lesson_id) {
        try {
            super.delete(WhereBuilder.b("lesson_id", "=", lesson_id).and("uid", "=", OwnApplicationLike.getUserId()));

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row for this lesson, period and user, or null when none exists or the
     * query throws.
     */
    public OutwardPeriodEntity findByLessonAndPeriod(int lesson_id, int period_id) {
        OutwardPeriodEntity period = null;

        try {
            period = findFirst(Selector.from(OutwardPeriodEntity.class)
                    .where(WhereBuilder.b("lesson_id", "=", lesson_id).and("period_id", "=", period_id).and("uid", "=", OwnApplicationLike.getUserId())));

        } catch (DbException e) {
            e.printStackTrace();
        }

        return period;
    }

    /**
     * Deletes the lesson's periods for the current user before saving, so the lesson ends up with
     * only the given list.
     */
    public void replaceByLessonId(List<OutwardPeriodEntity> periodList, int lesson_id) {
        try {
            deleteByLessonId(lesson_id);
            super.saveAll(periodList);

        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the higher star: stored 2 and new 3 gives 3, while stored 3 and new 1 keeps 3. Nothing
     * is written when no stored row exists, and the update runs even when the value is unchanged.
     */
    public void updateStar(OutwardPeriodEntity lesson){
        try {
            OutwardPeriodEntity old = findByLessonAndPeriod(lesson.lesson_id, lesson.period_id);
            if (old == null) {
                return;
            }
            if (lesson.star > old.star){
                old.star = lesson.star;
            }
            update(old);

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
