/*
 * Stores outward lessons for each user and source type, and replaces and reads them as a group
 * keyed by user_id and source_type.
 */
package com.pelbelor.fep.aphone.dao;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.outward.OutwardLessonEntity;

import java.util.List;

public class OutwardLessonDao extends BaseDao<OutwardLessonEntity> {
    private static OutwardLessonDao instance;

    private OutwardLessonDao() {
        super(OutwardLessonEntity.class);
    }

    public static OutwardLessonDao getInstance() {
        if (instance == null) {
            instance = new OutwardLessonDao();
        }
        return instance;
    }

    /**
     * Deletes only the current user's rows of this source type, then saves the list. Both calls
     * share one try, so if the delete throws, the save is skipped and the old rows stay.
     */
    public void replaceBySourceType(List<OutwardLessonEntity> lessonList, int source_type) {
        try {
            WhereBuilder wb = WhereBuilder.b("user_id", "=", OwnApplicationLike.getUserId());
            wb.and("source_type", "=", source_type);
            super.delete(wb);
            super.saveAll(lessonList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the rows that replaceBySourceType wrote for the same source type and user, or null
     * on a database error.
     */
    public List<OutwardLessonEntity> findBySourceType(int source_type) {
        List<OutwardLessonEntity> list = null;
        try {
            list = findAll(Selector.from(classT).where(WhereBuilder.b("source_type", "=", source_type).and("user_id", "=", OwnApplicationLike.getUserId())));
        } catch (DbException e) {
            e.printStackTrace();
        }

        return list;
    }
}
