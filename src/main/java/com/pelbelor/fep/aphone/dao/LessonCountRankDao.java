/*
 * Reads and writes lesson count rank entities through one lazily created instance. Database
 * exceptions are printed, not thrown, so a failed write cannot be seen by callers. The overridden
 * findById goes through findEntityById, so either lookup returns null when the read fails.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.entity.spoken.LessonCountRankEntity;

import java.util.List;

public class LessonCountRankDao extends BaseDao<LessonCountRankEntity> {
    private static LessonCountRankDao instance;

    // Lookup errors are swallowed and yield null.
    @Override
    public LessonCountRankEntity findById(Object id) throws DbException {
        return findEntityById(id);
    }

    private LessonCountRankDao() {
        super(LessonCountRankEntity.class);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static LessonCountRankDao getInstance() {
        if (instance == null) {
            instance = new LessonCountRankDao();
        }
        return instance;
    }

    /**
     * Unlike the base method, this override declares no DbException, so the batch either succeeds
     * silently or prints its error.
     */
    @Override
    public void saveOrUpdateAll(List<LessonCountRankEntity> mclassList) {
        try {
            super.saveOrUpdateAll(mclassList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the entity with a matching id, or null when no row matches or the read throws.
     */
    public LessonCountRankEntity findEntityById(Object id) {
        LessonCountRankEntity LessonCountRankEntity = null;
        try {
            LessonCountRankEntity = super.findById(id);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return LessonCountRankEntity;
    }

}
